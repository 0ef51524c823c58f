/*
 * Checked exception built from a Message and a RetrofitError; its text joins a fixed prefix, the
 * message's toString and ApiUtil's string form of the error.
 */
package com.elletor.android.inbox.exception;

import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.inbox.model.Message;

import retrofit.RetrofitError;

public class InboxPostMessageException extends Exception {

  public InboxPostMessageException(Message message, RetrofitError retrofitError) {
    super("SendMessageException: "
        + "Message = "
        + message
        + ",  "
        + "RetrofitError "
        + ApiUtil.getErrorResponseAsString(retrofitError));
  }
}
