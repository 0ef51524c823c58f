package com.elletor.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Login response: the access token with the signed-in user and the stores they can access.
 */
public class Token {

    /**
     * Maps the JSON field "access_token".
     */
    @SerializedName("access_token")
    private String accessToken;

    /**
     * The user and stores are preview objects, not full User or store models.
     */
    private Me.UserPreview user;

    private ArrayList<Me.StorePreview> stores;

    public String getAccessToken() {
        return accessToken;
    }

    public Me.UserPreview getUser() {
        return user;
    }

    public ArrayList<Me.StorePreview> getStores() {
        return stores;
    }
}
