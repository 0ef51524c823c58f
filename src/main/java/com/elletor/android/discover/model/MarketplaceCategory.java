/*
 * Holds one marketplace category as read from JSON and passes it between Android components as a
 * Parcel. The Parcel constructor reads the four strings back in the order writeToParcel writes
 * them, and CREATOR is what the framework calls to rebuild instances and arrays.
 */
package com.elletor.android.discover.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A marketplace category; a null parent id marks a top-level category.
 */
public class MarketplaceCategory implements Parcelable {

    private String id;

    private String name;

    private String slug;

    @SerializedName("parent_id")
    private String parentId;

    /**
     * There are no setters, and the shown code assigns the fields only in the Parcel constructor;
     * otherwise they are filled reflectively, as the Gson annotation on parentId implies.
     */
    public MarketplaceCategory() {
    }

    /**
     * A Parcel carries no field names, so these reads must match writeToParcel line for line;
     * swapping two of them would silently swap id, name, slug or parent id.
     */
    protected MarketplaceCategory(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.slug = in.readString();
        this.parentId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.slug);
        dest.writeString(this.parentId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MarketplaceCategory> CREATOR = new Parcelable.Creator<MarketplaceCategory>() {
        @Override
        public MarketplaceCategory createFromParcel(Parcel source) {
            return new MarketplaceCategory(source);
        }

        @Override
        public MarketplaceCategory[] newArray(int size) {
            return new MarketplaceCategory[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    public String getParentId() {
        return parentId;
    }
}
