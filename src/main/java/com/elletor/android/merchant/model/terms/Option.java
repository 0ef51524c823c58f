/*
 * Models one terms option: its type, texts and selected flag, filled from JSON by Gson and passed
 * between components as a Parcelable. isCustom and isSameType compare the type string without
 * failing when the type is null.
 */
package com.elletor.android.merchant.model.terms;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * One terms-and-conditions choice of a store, with its terms and return policy texts.
 */
public class Option implements Parcelable {
    public static final Parcelable.Creator<Option> CREATOR = new Parcelable.Creator<Option>() {
        @Override
        public Option createFromParcel(Parcel in) {
            return new Option(in);
        }

        @Override
        public Option[] newArray(int size) {
            return new Option[size];
        }
    };
    /**
     * The type value that isCustom tests for.
     */
    private static final String TYPE_CUSTOM = "custom";

    private String type;
    private String title;
    private String description;
    private String terms;
    /**
     * Gson fills this field from the JSON key return_policy.
     */
    @SerializedName("return_policy")
    private String returnPolicy;
    private boolean selected;

    public Option() {
    }

    /**
     * Reads the fields in writeToParcel's order; selected travels as one byte, 1 for true and 0
     * for false.
     */
    protected Option(Parcel in) {
        type = in.readString();
        title = in.readString();
        description = in.readString();
        terms = in.readString();
        returnPolicy = in.readString();
        selected = in.readByte() != 0;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getTerms() {
        return terms;
    }

    public String getReturnPolicy() {
        return returnPolicy;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isCustom() {
        // Calls equals on the constant, so a null type gives false instead of an exception.
        return TYPE_CUSTOM.equals(type);
    }

    public boolean isSameType(String type) {
        // TextUtils.equals also treats two nulls as equal, so isSameType(null) is true for an
        // option with no type.
        return TextUtils.equals(this.type, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(terms);
        dest.writeString(returnPolicy);
        dest.writeByte((byte) (selected ? 1 : 0));
    }
}
