/*
 * Delivers search suggestions for a query, or a failure with a flag and a Retrofit error. It is
 * Parcelable, so the items, the query and the flag can be written into a Parcel and rebuilt
 * through CREATOR.
 */
package com.elletor.android.api.event;

import android.os.Parcel;
import android.os.Parcelable;

import com.elletor.android.discover.model.SearchSuggestItem;

import java.util.ArrayList;

import retrofit.RetrofitError;

public class SearchAutoSuggestEvent implements Parcelable {

    private ArrayList<SearchSuggestItem> items;
    private String query;
    private boolean success;
    private RetrofitError error;

    public SearchAutoSuggestEvent(String query, ArrayList<SearchSuggestItem> items) {
        success = true;
        this.query = query;
        this.items = items;
    }

    /**
     * Items stay null in this form, and success comes from the argument, not from whether error is
     * null.
     */
    public SearchAutoSuggestEvent(String query, boolean success, RetrofitError error) {
        this.success = success;
        this.query = query;
        this.error = error;
    }

    public ArrayList<SearchSuggestItem> getItems() {
        return items;
    }

    public String getQuery() {
        return query;
    }

    public boolean isSuccess() {
        return success;
    }

    public RetrofitError getError() {
        return error;
    }

    /**
     * Reads in the same order writeToParcel writes: the typed list through
     * SearchSuggestItem.CREATOR, then the query, then one byte for success. The error is not part
     * of the parcel, so a restored event's getError returns null.
     */
    protected SearchAutoSuggestEvent(Parcel in) {
        items = in.createTypedArrayList(SearchSuggestItem.CREATOR);
        query = in.readString();
        success = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(items);
        dest.writeString(query);
        // The boolean is written as a byte, 1 for true and 0 for false, matching the != 0 test in
        // the Parcel constructor.
        dest.writeByte((byte)(success?1:0));
    }

    public static final Creator<SearchAutoSuggestEvent> CREATOR = new Creator<SearchAutoSuggestEvent>() {
        @Override
        public SearchAutoSuggestEvent createFromParcel(Parcel in) {
            return new SearchAutoSuggestEvent(in);
        }

        @Override
        public SearchAutoSuggestEvent[] newArray(int size) {
            return new SearchAutoSuggestEvent[size];
        }
    };
}
