/*
 * Holds a category as parsed from JSON, where parent_id maps to parentId, and passes it between
 * screens as a Parcelable. The private two-argument constructor is used only by getUnspecified to
 * build the synthetic choice, which has no parent.
 */
package com.elletor.android.merchant.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.R;

/**
 * A discovery category; top-level categories have no parent id.
 */
public class Category implements Parcelable {

    /**
     * Id of the "Unspecified" choice: picking it keeps the parent category.
     */
    private static final String UNSPECIFIED_ID = "";

    private String id;

    private String name;

    @SerializedName("parent_id")
    private String parentId;

    public Category() {
    }

    private Category(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads id, name, then parentId, the same order writeToParcel writes them; changing one side
     * alone would shift every later field.
     */
    protected Category(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.parentId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.parentId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel source) {
            return new Category(source);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    /**
     * Builds a new instance with the localized label on each call; its parentId stays null, so
     * hasParent reports false for it.
     */
    public static Category getUnspecified(Context context) {
        return new Category(UNSPECIFIED_ID, context.getString(R.string.merchant_product_category_unspecified));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getParentId() {
        return parentId;
    }

    /**
     * Both a null and an empty parent id count as top level.
     */
    public boolean hasParent() {
        return !TextUtils.isEmpty(parentId);
    }
}
