/*
 * Reports a password change outcome. Success is an explicit flag rather than derived from the
 * error, so the one-argument form holds a null error even when success is false.
 */
package com.elletor.android.api.event;

import retrofit.RetrofitError;

public class ChangePasswordEvent {

    private boolean success;
    private RetrofitError error;

    public ChangePasswordEvent (boolean success, RetrofitError error) {
        this.error = error;
        this.success = success;
    }

    public ChangePasswordEvent (boolean success){
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public RetrofitError getError() {
        return error;
    }
}
