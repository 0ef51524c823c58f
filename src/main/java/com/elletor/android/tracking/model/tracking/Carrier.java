/*
 * Holds a shipment carrier's name and carries it across a Parcel. The Parcel constructor reads the
 * single string that writeToParcel writes, and CREATOR rebuilds instances from it.
 */
package com.elletor.android.tracking.model.tracking;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The carrier handling a shipment.
 */
public class Carrier implements Parcelable {

    private String name;

    public Carrier() {
    }

    protected Carrier(Parcel in) {
        // A null name written by writeString comes back as null here.
        name = in.readString();
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    public static final Creator<Carrier> CREATOR = new Creator<Carrier>() {
        @Override
        public Carrier createFromParcel(Parcel in) {
            return new Carrier(in);
        }

        @Override
        public Carrier[] newArray(int size) {
            return new Carrier[size];
        }
    };
}
