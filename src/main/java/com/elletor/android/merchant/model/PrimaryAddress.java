/*
 * A plain address record that Gson can fill from JSON and Android can pass between components as a
 * Parcelable. Each field is a nullable String with a getter and a setter. hasState and hasZipCode
 * turn the raw values into presence checks. The copy constructor and the Parcel constructor
 * rebuild an instance field by field, and the Parcel constructor must read in exactly the order
 * that writeToParcel writes.
 */
package com.elletor.android.merchant.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class PrimaryAddress implements Parcelable {
    private String city;
    /**
     * Filled from the JSON key "store_id"; every other field uses its own name as the key.
     */
    @SerializedName("store_id") private String storeId;
    private String zip;
    private String country;
    private String line2;
    private String line1;
    private String state;
    private String id;
    private String type;

    public String getCity() {
        return city;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getZip() {
        return zip;
    }

    public String getCountry() {
        return country;
    }

    public String getLine2() {
        return line2;
    }

    public String getLine1() {
        return line1;
    }

    public String getState() {
        return state;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public PrimaryAddress() {

    }

    /**
     * TextUtils.isEmpty treats both null and "" as missing, so an address whose state was never
     * set and one with an empty state both return false.
     */
    public boolean hasState() {
        return !TextUtils.isEmpty(getState());
    }

    public boolean hasZipCode() {
        return !TextUtils.isEmpty(getZip());
    }

    /**
     * Copies every field from the source, so the new address can be edited without changing the
     * source. The fields are immutable Strings, so sharing the references is enough. A null source
     * throws here.
     */
    public PrimaryAddress(PrimaryAddress address) {
        city = address.getCity();
        storeId = address.getStoreId();
        zip = address.getZip();
        country = address.getCountry();
        line2 = address.getLine2();
        line1 = address.getLine1();
        state = address.getState();
        id = address.getId();
        type = address.getType();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.city);
        dest.writeString(this.storeId);
        dest.writeString(this.zip);
        dest.writeString(this.country);
        dest.writeString(this.line2);
        dest.writeString(this.line1);
        dest.writeString(this.state);
        dest.writeString(this.id);
        dest.writeString(this.type);
    }

    /**
     * Reads positionally in the same order writeToParcel wrote. A null string written there comes
     * back as null here.
     */
    protected PrimaryAddress(Parcel in) {
        this.city = in.readString();
        this.storeId = in.readString();
        this.zip = in.readString();
        this.country = in.readString();
        this.line2 = in.readString();
        this.line1 = in.readString();
        this.state = in.readString();
        this.id = in.readString();
        this.type = in.readString();
    }

    /**
     * Used by Android to rebuild addresses, and arrays of them, from a Parcel. It delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<PrimaryAddress> CREATOR = new Parcelable
            .Creator<PrimaryAddress>() {
        public PrimaryAddress createFromParcel(Parcel source) {
            return new PrimaryAddress(source);
        }

        public PrimaryAddress[] newArray(int size) {
            return new PrimaryAddress[size];
        }
    };
}
