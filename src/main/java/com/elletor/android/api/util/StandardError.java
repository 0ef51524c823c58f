/*
 * Models an API error body with an id, a message and two string maps, params and data, and can be
 * passed between Android components as a Parcelable. writeToParcel and readFromParcel must keep
 * the same order: message, id, then a Bundle holding both maps. The id constants are the values
 * AuthCallback and MerchantAuthCallback compare against.
 */
package com.elletor.android.api.util;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class StandardError implements Parcelable {
    public static final String INVALID_TOKEN = "invalid_token";
    public static final String INSUFFICIENT_SCOPE = "insufficient_scope";
    public static final String UNAUTHORIZE_FOR_APP = "unauthorized_for_app";
    public static final String UNAUTHORIZE_FOR_USER = "unauthorized_for_user";
    public static final String UNAUTHORIZE_FOR_STORE = "unauthorized_for_store";

    protected HashMap<String, String> params;
    protected HashMap<String, String> data;
    protected String message;
    protected String id;

    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {

        @Override
        public StandardError createFromParcel(Parcel parcel) {
            return new StandardError(parcel);
        }
        @Override
        public StandardError[] newArray(int i) {
            return new StandardError[i];
        }
    };

    public StandardError(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Leaves id null, which getId turns into "".
     */
    public StandardError(String defaultMessage) {
        this.params = new HashMap<String, String>();
        this.data = new HashMap<String, String>();
        this.message = defaultMessage;
    }

    private void readFromParcel(Parcel parcel) {
        this.message = parcel.readString();
        this.id = parcel.readString();
        // The read order matches writeToParcel; any other order would assign values to the wrong
        // fields.
        Bundle bundle = parcel.readBundle();
        this.params = (HashMap<String, String>) bundle.getSerializable("params");
        this.data = (HashMap<String, String>) bundle.getSerializable("data");
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.message);
        parcel.writeString(this.id);
        Bundle bundle = new Bundle();
        bundle.putSerializable("params", this.params);
        bundle.putSerializable("data", this.data);
        parcel.writeBundle(bundle);
    }

    public boolean hasParam(String key) {
        // Returns false when params was never set instead of throwing.
        return this.params != null && this.params.containsKey(key);
    }

    public String getParam(String key) {
        return this.params.get(key);
    }

    public String getData(String key) {
        // Returns null when data is null or the key is missing.
        return this.data == null ? null : this.data.get(key);
    }

    public String getMessage() {
        return this.message;
    }

    public String getId() {
        // Never returns null, so callers can switch on or compare the id directly.
        return this.id == null ? "" : this.id;
    }
}
