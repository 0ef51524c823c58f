/*
 * Represents a country as a code and a name. It is built from a CLDRRegion or restored from a
 * Parcel, and compareTo sorts countries by display name.
 */
package com.elletor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A country code with its localized name; the natural order is by name.
 */
public class Country implements Parcelable, Comparable<Country> {

    private String code;

    private String name;

    public Country() {
    }

    /**
     * Takes the region's code and name once, at construction.
     */
    public Country(CLDRRegion region) {
        this.code = region.getCode();
        this.name = region.getName();
    }

    /**
     * Reads code then name, the order writeToParcel writes them.
     */
    protected Country(Parcel in) {
        code = in.readString();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Falls back to the code when no name is known.
     */
    public String getDisplayName() {
        return name != null ? name : code;
    }

    @Override
    public int compareTo(Country another) {
        // String.compareTo orders by UTF-16 char values and is case-sensitive; a country with a
        // null name sorts by its code, e.g. code "SE" sorts as "SE".
        return getDisplayName().compareTo(another.getDisplayName());
    }
}
