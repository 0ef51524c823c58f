/*
 * Reports the stores a user follows, or a failure for that user id with an optional Retrofit
 * error.
 */
package com.elletor.android.api.event;

import com.elletor.android.model.Store;

import java.util.ArrayList;

import retrofit.RetrofitError;

public class FollowsEvent {

    private RetrofitError error = null;
    private boolean success;
    private ArrayList<Store> follows;
    private String userId;

    public FollowsEvent(String userId, ArrayList<Store> follows) {
        this.userId = userId;
        this.follows = follows;
        this.success = true;
    }

    /**
     * Leaves follows and error null. The three-argument constructor chains here and then attaches
     * the error, so success always comes from the flag, not from whether an error exists.
     */
    public FollowsEvent(String userId, boolean success) {
        this.userId = userId;
        this.success = success;
    }

    public FollowsEvent(String userId, boolean success, RetrofitError error) {
        this(userId, success);
        this.error = error;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getUserId() {
        return userId;
    }

    public ArrayList<Store> getFollows() {
        return follows;
    }

    public RetrofitError getError() {
        return error;
    }
}
