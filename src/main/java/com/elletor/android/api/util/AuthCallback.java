/*
 * Wraps a Retrofit callback to react to authorization failures before passing every result on
 * unchanged. Successes go straight through. On a 403 the error body is parsed as a StandardError
 * and its id decides the action: an invalid token signs the user out, and scope or authorization
 * ids, an empty id or an unreadable body are logged. The wrapped callback's failure runs
 * afterwards in every case.
 */
package com.elletor.android.api.util;

import android.content.Context;
import android.text.TextUtils;

import com.elletor.android.helper.LogHelper;
import com.elletor.android.manager.UserManager;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class AuthCallback<T> implements retrofit.Callback<T> {

    protected Context applicationContext;
    protected retrofit.Callback<T> callback;

    public AuthCallback(Context applicationContext, retrofit.Callback<T> callback) {
        // Keeps only the application context, so a shorter-lived context passed in is not held by
        // a pending request.
        this.applicationContext = applicationContext.getApplicationContext();
        this.callback = callback;
    }

    @Override
    public void success(T t, Response response) {
        this.callback.success(t, response);
    }

    @Override
    public void failure(RetrofitError error) {
        if (error != null && error.getResponse() != null) {

            if (error.getResponse().getStatus() == 403) {
                try {
                    StandardError standardError = (StandardError) error.getBodyAs(StandardError.class);

                    // getId returns "" for a missing id, so this check catches it, and the switch
                    // below then matches no case instead of failing on null.
                    if (TextUtils.isEmpty(standardError.getId())) {
                        LogHelper.logExceptionToFabric(new UnexpectedAuthError("Failure response to " + error.getUrl() + " with no error id", error));
                    }

                    // Ids not listed here, such as unauthorized_for_store, take no action in this
                    // class.
                    switch (standardError.getId()) {
                        case StandardError.INVALID_TOKEN:
                            // Signs the user out using the stored application context.
                            UserManager.signout(applicationContext);
                            break;
                        case StandardError.INSUFFICIENT_SCOPE:
                        case StandardError.UNAUTHORIZE_FOR_APP:
                        case StandardError.UNAUTHORIZE_FOR_USER:
                            LogHelper.logExceptionToFabric(new UnexpectedAuthError("Failure response to " + error.getUrl() + " with id " + standardError.getId(), error));
                            break;
                    }
                } catch (Exception exception) {
                    // issue reading body, only logged
                    LogHelper.logExceptionToFabric(new UnexpectedAuthError("Failure response to " + error.getUrl() + " couldn't parse body", error));
                }
            }
        }

        // Reached for every failure, the empty-id case above included.
        this.callback.failure(error);
    }

    /**
     * Keeps the Retrofit error as the cause, so the logged exception carries the request details
     * along with the message.
     */
    private static class UnexpectedAuthError extends IllegalStateException {
        UnexpectedAuthError(String message, Throwable cause) {
            super(message, cause);

        }
    }
}
