/*
 * Wraps the list of search suggestion items and carries it across a Parcel by writing and reading
 * the list through SearchSuggestItem's CREATOR.
 */
package com.elletor.android.discover.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SearchAutoSuggest implements Parcelable {
    private ArrayList<SearchSuggestItem> items;

    public ArrayList<SearchSuggestItem> getItems() {
        return items;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(items);
    }

    /**
     * This is the only constructor, so instances come from CREATOR. items holds whatever the
     * parcel contained, which may be null.
     */
    protected SearchAutoSuggest(Parcel in) {
        this.items = in.createTypedArrayList(SearchSuggestItem.CREATOR);
    }

    public static final Parcelable.Creator<SearchAutoSuggest> CREATOR = new Parcelable.Creator<SearchAutoSuggest>() {
        @Override
        public SearchAutoSuggest createFromParcel(Parcel source) {
            return new SearchAutoSuggest(source);
        }

        @Override
        public SearchAutoSuggest[] newArray(int size) {
            return new SearchAutoSuggest[size];
        }
    };
}
