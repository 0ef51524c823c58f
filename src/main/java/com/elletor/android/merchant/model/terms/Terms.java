/*
 * Describes one set of terms: locale, region and version strings plus the chosen Option. The set
 * is passed between components as a Parcelable. The Parcel constructor reads the fields in exactly
 * the order writeToParcel writes them. The title shown for the terms comes from the option.
 */
package com.elletor.android.merchant.model.terms;

import android.os.Parcel;
import android.os.Parcelable;

public class Terms implements Parcelable {
    public static final Parcelable.Creator<Terms> CREATOR = new Parcelable.Creator<Terms>() {
        @Override
        public Terms createFromParcel(Parcel in) {
            return new Terms(in);
        }

        @Override
        public Terms[] newArray(int size) {
            return new Terms[size];
        }
    };
    private String locale;
    private String region;
    private String version;
    private Option option;

    public Terms() {
    }

    /**
     * Only the option is set here, so locale, region and version stay null until a Parcel supplies
     * them.
     */
    public Terms(Option option) {
        this.option = option;
    }

    protected Terms(Parcel in) {
        locale = in.readString();
        region = in.readString();
        version = in.readString();
        // Option's class loader is passed so its CREATOR can be found. A null option round-trips
        // as null.
        option = in.readParcelable(Option.class.getClassLoader());
    }

    public String getLocale() {
        return locale;
    }

    public String getRegion() {
        return region;
    }

    public String getVersion() {
        return version;
    }

    public Option getOption() {
        return option;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(locale);
        dest.writeString(region);
        dest.writeString(version);
        dest.writeParcelable(option, flags);
    }

    public String getTitleDisplayString() {
        // Returns null when no option is set instead of throwing.
        return option == null ? null : option.getTitle();
    }
}
