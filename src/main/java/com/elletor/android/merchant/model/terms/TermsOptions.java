/*
 * Holds the terms choices offered for one locale, region and version as a list of Option objects.
 * Callers use it to find the selected choice or to test whether a type is offered. The Parcel
 * constructor reads fields in the order writeToParcel writes them, with the list carried through
 * Option's CREATOR.
 */
package com.elletor.android.merchant.model.terms;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

public class TermsOptions implements Parcelable {
    public static final Parcelable.Creator<TermsOptions> CREATOR = new Parcelable.Creator<TermsOptions>() {
        @Override
        public TermsOptions createFromParcel(Parcel in) {
            return new TermsOptions(in);
        }

        @Override
        public TermsOptions[] newArray(int size) {
            return new TermsOptions[size];
        }
    };
    private String locale;
    private String region;
    private String version;
    private ArrayList<Option> options;

    public TermsOptions() {
    }

    protected TermsOptions(Parcel in) {
        locale = in.readString();
        region = in.readString();
        version = in.readString();
        // Each item is built with Option.CREATOR. A list written as null by writeTypedList comes
        // back as null, not empty.
        options = in.createTypedArrayList(Option.CREATOR);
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

    public ArrayList<Option> getOptions() {
        return options;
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
        dest.writeTypedList(options);
    }

    public boolean containsOption(String optionType) {
        if (options != null && !options.isEmpty()) {
            for (Option option : options) {
                // Matches by type with TextUtils.equals, so a null type matches a null optionType.
                if (TextUtils.equals(option.getType(), optionType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks the list in order and returns the first option flagged selected, ignoring any later
     * ones. Returns null for a null or empty list, or when none is selected.
     */
    public Option getSelected() {
        if (options != null && !options.isEmpty()) {
            for (Option option : options) {
                if (option.isSelected()) {
                    return option;
                }
            }
        }
        return null;
    }

    public boolean isSelected(String option) {
        Option selected = getSelected();
        // False when nothing is selected. Otherwise the given string is compared with the selected
        // option's type, so null only matches a selected option whose type is null.
        return selected == null ? false : TextUtils.equals(option, selected.getType());
    }
}
