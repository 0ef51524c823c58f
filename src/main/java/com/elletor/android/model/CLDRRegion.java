/*
 * Describes one region whose type is one of the world, continent, region, country or state
 * constants. Gson fills it from the cldr_code and part_of keys, and it is passed between
 * components as a Parcel. Identity rests on the code alone, because equals and hashCode ignore the
 * name, type and partOf list. isPartOf tells whether a given code appears in that list.
 */
package com.elletor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Country/Region model
 */
public class CLDRRegion implements Parcelable {
    public static final String TYPE_REGION = "region";
    public static final String TYPE_CONTINENT = "continent";
    public static final String TYPE_COUNTRY = "country";
    public static final String TYPE_STATE = "state";
    public static final String TYPE_WORLD = "world";

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public CLDRRegion createFromParcel(Parcel in) {
            return new CLDRRegion(in);
        }

        public CLDRRegion[] newArray(int size) {
            return new CLDRRegion[size];
        }
    };

    private String code;
    private String name;
    private String type;
    @SerializedName("cldr_code") private String cldr;
    @SerializedName("part_of") private ArrayList<String> partOf = null;

    public CLDRRegion(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads code, name, type, cldr and then the list, in the same order writeToParcel writes them.
     */
    private void readFromParcel(Parcel in) {
        code = in.readString();
        name = in.readString();
        type = in.readString();
        cldr = in.readString();
        partOf = in.readArrayList(String.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(code);
        parcel.writeString(name);
        parcel.writeString(type);
        parcel.writeString(cldr);
        parcel.writeList(partOf);
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getCldr() {
        return cldr;
    }

    public ArrayList<String> getPartOf() {
        return partOf;
    }

    /**
     * Changing the code changes equals and hashCode, so a region must not be changed while it is
     * held in a HashSet or used as a HashMap key.
     */
    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CLDRRegion that = (CLDRRegion) o;
        // Equal when both codes are null or both hold the same text.
        return !(code != null ? !code.equals(that.code) : that.code != null);
    }

    @Override
    public int hashCode() {
        return code != null ? code.hashCode() : 0;
    }

    @Override public String toString() {
        return code + " " + name + " " + cldr + " " + type + " " + partOf;
    }

    /**
     * Scans the list for an exact, case-sensitive match; with no partOf list the answer is false.
     */
    public boolean isPartOf(String iso) {
        if (partOf  == null) return false;

        for (String region : partOf) {
            if (region.equals(iso)) return true;
        }

        return false;
    }
}
