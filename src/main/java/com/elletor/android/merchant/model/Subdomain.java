/*
 * A Parcelable wrapper around a single subdomain string, which can be built empty, from a value or
 * from a Parcel. Only that string is written and read.
 */
package com.elletor.android.merchant.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Subdomain implements Parcelable {
    private String subdomain;

    public Subdomain() {

    }

    public Subdomain(String subdomain) {
        this.subdomain = subdomain;
    }

    /**
     * Delegates to readFromParcel, which reads the one string writeToParcel wrote.
     */
    public Subdomain(Parcel in) {
        readFromParcel(in);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(subdomain);
    }

    protected void readFromParcel(Parcel in) {
        subdomain = in.readString();
    }

    public static final Creator CREATOR = new Creator() {
        public Subdomain createFromParcel(Parcel in) {
            return new Subdomain(in);
        }

        public Subdomain[] newArray(int size) {
            return new Subdomain[size];
        }
    };
}
