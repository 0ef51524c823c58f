/*
 * Holds one postal address that Gson fills from snake_case JSON keys via @SerializedName, carries
 * it between Android components as a Parcelable, and turns it into multi-line display text. The
 * Parcel constructor and writeToParcel move the same thirteen strings in the same order.
 * getDisplayString first resolves the stored country and state values to display names through
 * LocaleManager, falling back to the stored values when its data is not loaded. It then joins
 * name, street lines, zip, city, state and country with the inner Builder.
 */
package com.elletor.android.tracking.model.order;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.util.DataNotLoadedException;

public class Address implements Parcelable {

    private String id;
    private String city;
    private String name;
    private String zip;
    private String country;
    private String company;
    @SerializedName("modified_at")
    private String modifiedAt;
    @SerializedName("created_at")
    private String createdAt;
    private String line1;
    private String line2;
    @SerializedName("care_of")
    private String careOf;
    private String phone;
    private String state;

    public Address() {
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them; changing one side alone
     * shifts every later value into the wrong field.
     */
    protected Address(Parcel in) {
        id = in.readString();
        city = in.readString();
        name = in.readString();
        zip = in.readString();
        country = in.readString();
        company = in.readString();
        modifiedAt = in.readString();
        createdAt = in.readString();
        line1 = in.readString();
        line2 = in.readString();
        careOf = in.readString();
        phone = in.readString();
        state = in.readString();
    }

    public String getId() {
        return id;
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

    public String getCompany() {
        return company;
    }

    public String getModifiedAt() {
        return modifiedAt;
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

    public String getCareOf() {
        return careOf;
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
        dest.writeString(city);
        dest.writeString(name);
        dest.writeString(zip);
        dest.writeString(country);
        dest.writeString(company);
        dest.writeString(modifiedAt);
        dest.writeString(createdAt);
        dest.writeString(line1);
        dest.writeString(line2);
        dest.writeString(careOf);
        dest.writeString(phone);
        dest.writeString(state);
    }

    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
        public Address createFromParcel(Parcel source) {
            return new Address(source);
        }

        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    /**
     * Empty or null parts are skipped, but the bare appendLine() always starts zip and city on a
     * new line. Example: name "A", line1 "1 Main", empty line2 and state, zip "123", city "X" and
     * a country resolving to "C" give "A \n1 Main\n123 X \nC", keeping the trailing spaces that
     * appendValue adds.
     */
    public String getDisplayString(Context context) {
        String countryName = getCountryName(context);
        // This local shadows the state field; getStateName reads the field itself.
        String state = getStateName(context);
        String addressDisplayString = new Builder()
                .appendValue(name)
                .appendLine(line1)
                .appendLine(line2)
                .appendLine()
                .appendValue(zip)
                .appendValue(city)
                .appendLine(state)
                .appendLine(countryName)
                .getString();
        return addressDisplayString;
    }

    /**
     * Returns null for a null or empty country so the Builder drops that line; if LocaleManager
     * throws DataNotLoadedException, the stored value is shown unchanged.
     */
    private String getCountryName(Context context) {
        String countryName;
        if (TextUtils.isEmpty(country)) {
            countryName = null;
        } else {
            try {
                countryName = LocaleManager.getInstance().getCountry(context, country).getDisplayName();
            } catch (DataNotLoadedException e) {
                countryName = country;
            }
        }
        return countryName;
    }

    /**
     * Same fallback as getCountryName; it uses this.state because the local variable hides the
     * field.
     */
    private String getStateName(Context context) {
        String state;
        if (TextUtils.isEmpty(this.state)) {
            state = null;
        } else {
            try {
                state = LocaleManager.getInstance().getStateName(context, this.state);
            } catch (DataNotLoadedException e) {
                state = this.state;
            }
        }
        return state;
    }

    /**
     * Builds by string concatenation: appendValue puts a space after each value,
     * appendLine(String) puts a newline before it, and both ignore null or empty input.
     */
    private class Builder {
        String string = "";

        private Builder appendValue(String value) {
            if (!TextUtils.isEmpty(value)) {
                string += value + " ";
            }
            return this;
        }

        private Builder appendLine() {
            string += "\n";
            return this;
        }

        private Builder appendLine(String value) {
            if (!TextUtils.isEmpty(value)) {
                string += "\n" + value;
            }
            return this;
        }

        private String getString() {
            return string;
        }
    }
}
