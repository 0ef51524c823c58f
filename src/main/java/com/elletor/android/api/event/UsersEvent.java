/*
 * Carries a list of users, or the Retrofit error from fetching it, tagged with which kind of list
 * was asked for and the id it was asked for. Listeners compare getType with the constants and
 * getParamater with their own id to pick out their result.
 */
package com.elletor.android.api.event;

import com.elletor.android.model.User;

import java.util.ArrayList;

import retrofit.RetrofitError;

public class UsersEvent {

    /**
     * Identify which kind of user list an event belongs to; each constant has a distinct value.
     */
    public static final int FOLLOWERS = 4875;
    public static final int SEARCH = 4758;
    public static final int FOLLOWING = 9584;
    public static final int STORE_FOLLOWERS = 9586;
    public static final int PRODUCT_LIKES = 9587;

    private ArrayList<User> users;
    private RetrofitError error = null;
    private int type = -1;
    /**
     * Holds the baseId or userId given to the constructor.
     */
    private String paramater;

    public UsersEvent(int type, String baseId, ArrayList<User> users) {
        this.type = type;
        this.paramater = baseId;
        this.users = users;
    }

    public UsersEvent(int type, String userId, RetrofitError error) {
        this.type = type;
        this.paramater = userId;
        this.error = error;
    }

    public ArrayList<User> getUsers() {
        return this.users;
    }

    public int getType() {
        return this.type;
    }

    public String getParamater() {
        return this.paramater;
    }

    /**
     * True when no error was given, so an event built with a null error counts as a success.
     */
    public boolean succeed() {
        return this.error == null;
    }

    public RetrofitError getError() {
        return this.error;
    }
}
