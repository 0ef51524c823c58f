/*
 * Records whether a store's hint card has been dismissed. The card's texts pass between components
 * as a Parcelable. setDone writes a true flag to the default shared preferences under a key built
 * from the hint's key and store id, and isDone reads that flag back.
 */
package com.elletor.android.merchant.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

/**
 * A dismissable hint card for one store. Once dismissed it is marked done in the preferences,
 * under its key and store id, and not shown again.
 */
public class Hint implements Parcelable {

    /**
     * Keeps these flags apart from the app's other entries in the default preferences.
     */
    private static final String PREF_PREFIX = "HINT_DONE:";

    private String key;
    private String storeId;
    private String title;
    private String body;
    private String buttonText;

    public Hint(String key, String storeId, String title, String body, String buttonText) {
        this.key = key;
        this.storeId = storeId;
        this.title = title;
        this.body = body;
        this.buttonText = buttonText;
    }

    /**
     * Reads the five strings in the order writeToParcel writes them; reordering either side would
     * swap fields when a Hint is restored.
     */
    protected Hint(Parcel in) {
        key = in.readString();
        storeId = in.readString();
        title = in.readString();
        body = in.readString();
        buttonText = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(storeId);
        dest.writeString(title);
        dest.writeString(body);
        dest.writeString(buttonText);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Hint> CREATOR = new Parcelable.Creator<Hint>() {
        @Override
        public Hint createFromParcel(Parcel in) {
            return new Hint(in);
        }

        @Override
        public Hint[] newArray(int size) {
            return new Hint[size];
        }
    };

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getButtonText() {
        return buttonText;
    }

    /**
     * Static, so a caller can check before building a Hint; a missing flag reads as false, so a
     * hint never dismissed counts as not done.
     */
    public static boolean isDone(Context context, String key, String storeId) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(getPreferenceKey(key, storeId), false);
    }

    public static void setDone(Context context, Hint hint) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an isDone call made right after already sees true.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(getPreferenceKey(hint.key, hint.storeId), true).apply();
    }

    private static String getPreferenceKey(String key, String storeId) {
        // E.g. key "intro" and store "42" give "HINT_DONE:intro:42", so the same hint key under
        // another store keeps its own flag.
        return PREF_PREFIX + key + ":" + storeId;
    }
}
