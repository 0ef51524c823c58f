package com.elletor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * User with account extras. The parcel constructor defers to User, so hasPassword and country are
 * not restored from a parcel here.
 */
public class PrivateUser extends User implements Parcelable {

    @SerializedName("has_password")
    private boolean hasPassword;

    private String country;

    public PrivateUser() {
        super();
    }

    public PrivateUser(Parcel parcel) {
        super(parcel);
    }

    public boolean hasPassword() {
        return hasPassword;
    }

}
