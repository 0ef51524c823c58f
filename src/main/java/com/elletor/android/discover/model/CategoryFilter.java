/*
 * Holds one entry of a category filter list: a MarketplaceCategory, an indent level, an int value
 * and a current-selection flag, and carries them between Android components as a Parcelable. The
 * two shorter constructors delegate to the four-argument one with value -1. The private Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them.
 */
package com.elletor.android.discover.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CategoryFilter implements Parcelable {
    private MarketplaceCategory category;
    private int indent;
    private int value;
    /**
     * The only field that can change after construction, through setCurrent.
     */
    private boolean isCurrent = false;

    public CategoryFilter(MarketplaceCategory category, int indent) {
        // Callers that give no value get -1 in place of one.
        this(category, indent, -1, false);
    }

    public CategoryFilter(MarketplaceCategory category, int indent, boolean isCurrent) {
        this(category, indent, -1, isCurrent);
    }

    public CategoryFilter(MarketplaceCategory category, int indent, int value, boolean isCurrent) {
        this.category = category;
        this.indent = indent;
        this.value = value;
        this.isCurrent = isCurrent;
    }

    public void setCurrent(boolean current) {
        isCurrent = current;
    }

    public MarketplaceCategory getCategory() {
        return category;
    }

    public int getIndent() {
        return indent;
    }

    public int getValue() {
        return value;
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is category, indent, value, flag, and the private Parcel constructor must
        // read the same sequence; reordering either side shifts every later read. The flag travels
        // as a single byte, 1 or 0, and any non-zero byte reads back as true.
        dest.writeParcelable(this.category, flags);
        dest.writeInt(this.indent);
        dest.writeInt(this.value);
        dest.writeByte(this.isCurrent ? (byte) 1 : (byte) 0);
    }

    private CategoryFilter(Parcel in) {
        // The category is read with MarketplaceCategory's class loader so the nested parcelable
        // can be rebuilt.
        this.category = in.readParcelable(MarketplaceCategory.class.getClassLoader());
        this.indent = in.readInt();
        this.value = in.readInt();
        this.isCurrent = in.readByte() != 0;
    }

    public static final Creator<CategoryFilter> CREATOR = new Creator<CategoryFilter>() {
        @Override
        public CategoryFilter createFromParcel(Parcel source) {
            return new CategoryFilter(source);
        }

        @Override
        public CategoryFilter[] newArray(int size) {
            return new CategoryFilter[size];
        }
    };
}
