/*
 * Checked exception built from a Message and a RetrofitError; its text joins the
 * InboxUploadImageException prefix, the message's toString and ApiUtil's string form of the error.
 */
package com.elletor.android.inbox.exception;

import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.inbox.model.Message;

import retrofit.RetrofitError;

public class InboxUploadImageException extends Exception {

  public InboxUploadImageException(Message message, RetrofitError retrofitError) {
    super("InboxUploadImageException: "
        + "Message = "
        + message
        + ",  "
        + "RetrofitError "
        + ApiUtil.getErrorResponseAsString(retrofitError));
  }
}
