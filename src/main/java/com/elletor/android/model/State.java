package com.elletor.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.elletor.android.manager.LocaleManager;
import com.elletor.android.util.DataNotLoadedException;

/**
 * A state or province of a country, identified by its region code.
 */
public class State implements Parcelable {

    private String countryCode;

    private String code;

    private String name;

    /**
     * Keeps the region's name as the fallback used by getDisplayName.
     */
    public State(String countryCode, CLDRRegion region) {
        this.countryCode = countryCode;
        this.code = region.getCode();
        this.name = region.getName();
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected State(Parcel in) {
        countryCode = in.readString();
        code = in.readString();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(countryCode);
        dest.writeString(code);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<State> CREATOR = new Parcelable.Creator<State>() {
        @Override
        public State createFromParcel(Parcel in) {
            return new State(in);
        }

        @Override
        public State[] newArray(int size) {
            return new State[size];
        }
    };

    public String getCode() {
        return code;
    }

    /**
     * The name in the current locale's region data; the name kept from creation is used while
     * that data is not loaded.
     */
    public String getDisplayName(Context context) {
        try {
            // The lookup uses the code alone; countryCode is not passed. Only
            // DataNotLoadedException is caught, so any other exception propagates.
            return LocaleManager.getInstance().getStateName(context, code);
        } catch (DataNotLoadedException e) {
            return name;
        }
    }
}
