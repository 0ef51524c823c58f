/*
 * Stores which child category was picked under a parent and passes it between components as a
 * Parcelable, writing and reading both ids in the same order.
 */
package com.elletor.android.merchant.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One category pick: the parent id and the child chosen under it. Equality covers the parent id
 * only, so a history holds at most one pick per parent.
 */
public class HistoryItem implements Parcelable {

    private String parentId;

    /**
     * Left out of equals and hashCode, so two items with the same parent but different picks
     * compare equal, and a HashSet keeps only the first one added.
     */
    private String selectedCategoryId;

    public HistoryItem(String parentId, String selectedCategoryId) {
        this.parentId = parentId;
        this.selectedCategoryId = selectedCategoryId;
    }

    /**
     * Reads the parent id and then the selected id, matching writeToParcel.
     */
    protected HistoryItem(Parcel in) {
        this.parentId = in.readString();
        this.selectedCategoryId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.parentId);
        dest.writeString(this.selectedCategoryId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HistoryItem that = (HistoryItem) o;

        // True when both parent ids are null or both are equal strings; e.g. ("a", "x") equals
        // ("a", "y").
        return !(parentId != null ? !parentId.equals(that.parentId) : that.parentId != null);
    }

    @Override
    public int hashCode() {
        // Hashes only the parent id to stay consistent with equals; a null parent hashes to 0.
        return parentId != null ? parentId.hashCode() : 0;
    }

    public static final Parcelable.Creator<HistoryItem> CREATOR = new Parcelable.Creator<HistoryItem>() {
        @Override
        public HistoryItem createFromParcel(Parcel source) {
            return new HistoryItem(source);
        }

        @Override
        public HistoryItem[] newArray(int size) {
            return new HistoryItem[size];
        }
    };
}
