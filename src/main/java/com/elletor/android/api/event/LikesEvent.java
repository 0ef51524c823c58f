/*
 * Reports the products a user likes, or a failure for that user id with an optional Retrofit
 * error.
 */
package com.elletor.android.api.event;

import com.elletor.android.model.Product;

import java.util.ArrayList;

import retrofit.RetrofitError;

public class LikesEvent {

    private RetrofitError error = null;
    private boolean success;
    private ArrayList<Product> likes;
    private String userId;

    public LikesEvent(String userId, ArrayList<Product> likes) {
        this.userId = userId;
        this.likes = likes;
        this.success = true;
    }

    /**
     * Leaves likes and error null. The three-argument constructor chains here and then attaches
     * the error, so success always comes from the flag rather than from the error.
     */
    public LikesEvent(String userId, boolean success) {
        this.userId = userId;
        this.success = success;
    }

    public LikesEvent(String userId, boolean success, RetrofitError error) {
        this(userId, success);
        this.error = error;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getUserId() {
        return userId;
    }

    public ArrayList<Product> getLikes() {
        return likes;
    }

    public RetrofitError getError() {
        return error;
    }
}
