/*
 * Holds a postal address belonging to a user, filled by Gson from JSON, copied from an Address
 * read on the device, or passed through a Parcel in the same field order it is written. New
 * instances get a fresh id from ApiUtil.createUUID. update overwrites only the postal and phone
 * fields, so an existing id, user id and creation time survive. The display methods assemble text
 * through the private Builder, which skips empty values. Country and state codes become names
 * through LocaleManager, falling back to the raw code when locale data is not loaded.
 */
package com.elletor.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.util.DataNotLoadedException;

public class UserAddress implements Parcelable {

    private String id;

    @SerializedName("user_id")
    private String userId;

    private String city;

    private String name;

    private String zip;

    private String country;

    @SerializedName("created_at")
    private String createdAt;

    private String line1;

    private String line2;

    private String phone;

    private String state;

    public UserAddress() {
        // Gives each address made this way its own id; Gson overwrites it when the JSON carries
        // one.
        id = ApiUtil.createUUID();
    }

    /**
     * Reads in the order writeToParcel writes; both must change together.
     */
    public UserAddress(Parcel in) {
        id = in.readString();
        userId = in.readString();
        city = in.readString();
        name = in.readString();
        zip = in.readString();
        country = in.readString();
        createdAt = in.readString();
        line1 = in.readString();
        line2 = in.readString();
        phone = in.readString();
        state = in.readString();
    }

    /**
     * Craft a user address based on given address on user's phone.
     * @param userId id of user
     * @param addressOnPhone address information retrieved from device
     */
    public UserAddress(String userId, Address addressOnPhone) {
        // The id is new and createdAt stays null, so the result is not tied to any saved address.
        id = ApiUtil.createUUID();
        this.userId = userId;
        this.city = addressOnPhone.getCity();
        this.name = addressOnPhone.getName();
        this.zip = addressOnPhone.getZip();
        this.country = addressOnPhone.getCountryCode();
        this.line1 = addressOnPhone.getAddress();
        this.line2 = addressOnPhone.getAddressLineTwo();
        this.phone = addressOnPhone.getPhone();
        this.state = addressOnPhone.getStateCode();
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getCity() {
        return city;
    }

    public String getName() {
        return name;
    }

    public String getZip() {
        return zip;
    }

    public String getCountry() {
        return country;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getLine1() {
        return line1;
    }

    public String getLine2() {
        return line2;
    }

    public String getPhone() {
        return phone;
    }

    public String getState() {
        return state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(userId);
        dest.writeString(city);
        dest.writeString(name);
        dest.writeString(zip);
        dest.writeString(country);
        dest.writeString(createdAt);
        dest.writeString(line1);
        dest.writeString(line2);
        dest.writeString(phone);
        dest.writeString(state);
    }

    public static final Creator<UserAddress> CREATOR = new Creator<UserAddress>() {
        @Override
        public UserAddress createFromParcel(Parcel in) {
            return new UserAddress(in);
        }

        @Override
        public UserAddress[] newArray(int size) {
            return new UserAddress[size];
        }
    };

    public String getSingleLine() {
        // Each appended value is followed by a space, so name "Ann" and line1 "1 Road" give "Ann ,
        // 1 Road ", while an empty name gives ", 1 Road ".
        return new Builder()
                .appendValue(name)
                .appendValue(", ")
                .appendValue(line1)
                .getString();
    }

    public String getDisplayString(Context context) {
        // Worked example: name "Ann", line1 "1 Road", zip "123", city "Town", and no line2, state,
        // country or phone give "Ann \n1 Road\n123 Town ". Empty values add nothing, but the bare
        // appendLine always adds its newline, so zip and city always start a new line.
        String countryName = getCountryName(context);
        String stateName = getStateName(context);
        return new Builder()
                .appendValue(name)
                .appendLine(line1)
                .appendLine(line2)
                .appendLine()
                .appendValue(zip).appendValue(city)
                .appendLine(stateName)
                .appendLine(countryName)
                .appendLine(phone)
                .getString();
    }

    private String getCountryName(Context context) {
        String countryName;
        // An empty code gives null, which the Builder then skips.
        if (TextUtils.isEmpty(country)) {
            countryName = null;
        } else {
            try {
                countryName = LocaleManager.getInstance().getCountry(context, country).getDisplayName();
            } catch (DataNotLoadedException e) {
                // When locale data is not loaded, the raw country code is shown instead of a name.
                countryName = country;
            }
        }
        return countryName;
    }

    private String getStateName(Context context) {
        String stateName;
        if (TextUtils.isEmpty(state)) {
            stateName = null;
        } else {
            try {
                stateName = LocaleManager.getInstance().getStateName(context, state);
            } catch (DataNotLoadedException e) {
                // Same fallback as for the country: the raw state code is shown when locale data
                // is missing.
                stateName = state;
            }
        }
        return stateName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Update address data with data from address from phone.
     * @param phoneAddress address on user's phone
     */
    public void update(Address phoneAddress) {
        // Keeps id, userId and createdAt, so the address stays the same record while its content
        // is replaced.
        this.city = phoneAddress.getCity();
        this.name = phoneAddress.getName();
        this.zip = phoneAddress.getZip();
        this.country = phoneAddress.getCountryCode();
        this.line1 = phoneAddress.getAddress();
        this.line2 = phoneAddress.getAddressLineTwo();
        this.phone = phoneAddress.getPhone();
        this.state = phoneAddress.getStateCode();
    }

    @Override
    public boolean equals(Object o) {
        // The comparison ignores id, userId, phone and createdAt, so the same postal address saved
        // twice counts as equal. hashCode uses the same fields to match.
        boolean isEqual = false;
        if (o instanceof UserAddress) {
            UserAddress userAddress = (UserAddress) o;
            // The name uses strict null-aware equality, so null and "" differ for it, while the
            // other fields go through areEqualNonNullSensitive.
            if (TextUtils.equals(name, userAddress.getName())
                    && areEqualNonNullSensitive(line1, userAddress.getLine1())
                    && areEqualNonNullSensitive(line2, userAddress.getLine2())
                    && areEqualNonNullSensitive(city, userAddress.getCity())
                    && areEqualNonNullSensitive(country, userAddress.getCountry())
                    && areEqualNonNullSensitive(state, userAddress.getState())
                    && areEqualNonNullSensitive(zip, userAddress.getZip())
            ) {
                isEqual = true;
            }
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Null and "" both hash to 0, in line with how equals treats them.
        int result = 0;
        for (String value : new String[]{name, line1, line2, city, country, state, zip}) {
            result = 31 * result + (value == null ? 0 : value.hashCode());
        }
        return result;
    }

    private boolean areEqualNonNullSensitive(String aThis, String aThat) {
        // A null on this side matches null or "" on the other side; a non-null value needs an
        // exact match, so "" here against null there is not equal.
        return aThis == null ? TextUtils.isEmpty(aThat) : aThis.equals(aThat);
    }

    /**
     * Accumulates text by string concatenation, and each append returns the Builder for chaining.
     */
    private class Builder {

        String text = "";

        public Builder() {
            text = "";
        }

        private Builder appendValue(String value) {
            if (!TextUtils.isEmpty(value)) {
                // Adds the value plus a trailing space, so consecutive values on one line are
                // separated by spaces.
                text += value + " ";
            }
            return this;
        }

        private Builder appendLine() {
            // Always adds a newline, even when nothing follows it.
            text += "\n";
            return this;
        }

        private Builder appendLine(String value) {
            // Puts the newline before the value and adds nothing for an empty value, so skipped
            // fields leave no blank line.
            if (!TextUtils.isEmpty(value)) {
                text += "\n" + value;
            }
            return this;
        }

        private String getString() {
            return text;
        }

    }
}
