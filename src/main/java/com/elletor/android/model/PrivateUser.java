/*
 * Extends User with whether the account has a password and its country, and carries both through
 * parcels.
 */
package com.elletor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * User with account extras, which a parcel carries after User's fields.
 */
public class PrivateUser extends User implements Parcelable {

    @SerializedName("has_password")
    private boolean hasPassword;

    private String country;

    public PrivateUser() {
        super();
    }

    /**
     * User's constructor consumes its fields first. The two extras are then read in the order
     * writeToParcel writes them: the flag as one byte, nonzero meaning true, then country.
     */
    public PrivateUser(Parcel parcel) {
        super(parcel);
        hasPassword = parcel.readByte() != 0;
        country = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (hasPassword ? 1 : 0));
        dest.writeString(country);
    }

    public static final Parcelable.Creator<PrivateUser> CREATOR = new Parcelable.Creator<PrivateUser>() {
        @Override
        public PrivateUser createFromParcel(Parcel in) {
            return new PrivateUser(in);
        }

        @Override
        public PrivateUser[] newArray(int size) {
            return new PrivateUser[size];
        }
    };

    public boolean hasPassword() {
        return hasPassword;
    }

}
