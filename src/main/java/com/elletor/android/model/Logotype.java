/*
 * Gives a store logo its own Parcelable type on top of ElletorImage, whose Parcel constructor does
 * all the reading. The CREATOR here makes unparceling produce a Logotype instead of a plain
 * ElletorImage.
 */
package com.elletor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A store logo image.
 */
public class Logotype extends ElletorImage implements Parcelable {

    public Logotype() {
        super();
    }

    public Logotype(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Logotype> CREATOR = new Parcelable.Creator<Logotype>() {
        @Override
        public Logotype createFromParcel(Parcel in) {
            return new Logotype(in);
        }

        @Override
        public Logotype[] newArray(int size) {
            return new Logotype[size];
        }
    };
}
