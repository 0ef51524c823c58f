/*
 * Keeps an address with a cart, built from a UserAddress or restored from a Parcel, then checked
 * for completeness and sent as a JSON object whose keys match the Gson names. The constructor
 * splits the single name into first and last name. isValid combines the required-field check with
 * the phone and state rules that checkPhone and checkState also apply on their own. equals
 * compares all nine fields, matching nulls safely.
 */
package com.elletor.android.consumer.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.elletor.android.model.UserAddress;

public class CartAddress implements Parcelable {
    @SerializedName("first_name")
    String firstName;
    @SerializedName("last_name")
    String lastName;
    String line1;
    String line2;
    String city;
    String phone;
    String country;
    String state;
    String zip;


    public CartAddress(UserAddress address) {
        // A null name becomes empty strings rather than nulls, so the first name fails isValid's
        // empty check just as a blank name would.
        if (address.getName() == null) {
            firstName = "";
            lastName = "";
        } else {
            // Splits at the first space only, so "Jo Ann Lee" gives first name "Jo" and last name
            // "Ann Lee", and a leading space leaves an empty first name.
            if (address.getName().contains(" ")) {
                firstName = address.getName().substring(0, address.getName().indexOf(" "));
                lastName = address.getName().substring(address.getName().indexOf(" ") + 1);
            } else {
                // With no space, the whole name becomes the first name and the last name is empty.
                firstName = address.getName();
                lastName = "";
            }
        }
        line1 = address.getLine1();
        line2 = address.getLine2();
        city = address.getCity();
        phone = address.getPhone();
        country = address.getCountry();
        state = address.getState();
        zip = address.getZip();
    }

    public CartAddress(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Values are read back by position, so this order must match readFromParcel field for
        // field.
        parcel.writeString(firstName);
        parcel.writeString(lastName);
        parcel.writeString(line1);
        parcel.writeString(line2);
        parcel.writeString(city);
        parcel.writeString(phone);
        parcel.writeString(country);
        parcel.writeString(state);
        parcel.writeString(zip);
    }

    protected void readFromParcel(Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
        line1 = in.readString();
        line2 = in.readString();
        city = in.readString();
        phone = in.readString();
        country = in.readString();
        state = in.readString();
        zip = in.readString();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public CartAddress createFromParcel(Parcel in) {
            return new CartAddress(in);
        }

        @Override
        public CartAddress[] newArray(int size) {
            return new CartAddress[size];
        }

    };

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLine1() {
        return line1;
    }

    public String getLine2() {
        return line2;
    }

    public String getCity() {
        return city;
    }

    public String getPhone() {
        return phone;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }

    /**
     * Every rule is checked with no early return, and the result is false if any of them fails.
     * Phone is required only when usingPaypal and state only when needState, so an address with an
     * empty phone and a set state is valid for (false, true) but invalid for (true, false).
     */
    public boolean isValid(boolean usingPaypal, boolean needState) {
        boolean ret = true;

        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(line1) || TextUtils.isEmpty(city)
                || TextUtils.isEmpty(country) || TextUtils.isEmpty(zip)) {
            ret = false;
        }

        if (usingPaypal && TextUtils.isEmpty(phone)) {
            ret = false;
        }

        if (needState && TextUtils.isEmpty(state)) {
            ret = false;
        }

        return ret;
    }

    public String getSingleLine() {
        // First name "Jo", last name "Lee" and line1 "1 Main St" give "Jo Lee, 1 Main St"; an
        // empty last name adds no trailing space.
        return getFullName() + ", " + line1;
    }

    private String getFullName() {
        return firstName + ((TextUtils.isEmpty(lastName) ? "" : " " + lastName));
    }

    public JsonElement getJsonElement() {
        // The keys repeat the serialized names, so this object has the same shape Gson would
        // produce; a null field is added as JSON null.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("first_name", firstName);
        jsonObject.addProperty("last_name", lastName);
        jsonObject.addProperty("line1", line1);
        jsonObject.addProperty("line2", line2);
        jsonObject.addProperty("city", city);
        jsonObject.addProperty("phone", phone);
        jsonObject.addProperty("country", country);
        jsonObject.addProperty("state", state);
        jsonObject.addProperty("zip", zip);
        return jsonObject;
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if (o instanceof CartAddress) {
            CartAddress item = (CartAddress) o;
            if (areEqual(firstName, item.getFirstName())
                    && areEqual(lastName, item.getLastName())
                    && areEqual(line1, item.getLine1())
                    && areEqual(line2, item.getLine2())
                    && areEqual(city, item.getCity())
                    && areEqual(phone, item.getPhone())
                    && areEqual(country, item.getCountry())
                    && areEqual(state, item.getState())
                    && areEqual(zip, item.getZip())) {
                ret = true;
            }
        }
        return ret;
    }

    private boolean areEqual(String aThis, String aThat) {
        // Two nulls count as equal, but a null against a non-null value does not.
        return aThis == null ? aThat == null : aThis.equals(aThat);
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Applies the same phone rule as isValid, on its own, for example after setPhone has changed
     * the number.
     */
    public boolean checkPhone(boolean usingPaypal) {
        boolean ret = true;

        if (usingPaypal && TextUtils.isEmpty(phone)) {
            ret = false;
        }

        return ret;
    }

    /**
     * Applies the same state rule as isValid, on its own.
     */
    public boolean checkState(boolean needState) {
        boolean ret = true;

        if (needState && TextUtils.isEmpty(state)) {
            ret = false;
        }

        return ret;
    }
}
