/*
 * Describes one kind of option that a product's variations can differ by, as an id and a display
 * name, and can be read from Gson or passed through a Parcel. Instances come from JSON, from
 * copies, from a ProductAttributeType, or from the manager's default custom type.
 * Variation.createNewVariation looks up each type's id in ProductAttributeTypesManager to decide
 * whether to prefill an option.
 */
package com.elletor.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.elletor.android.R;
import com.elletor.android.discover.ProductAttributeTypesManager;
import com.elletor.android.discover.model.ProductAttributeType;

import java.util.ArrayList;

public class VariationOptionType implements Parcelable {
    @Expose
    private String id;

    @Expose
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    protected VariationOptionType(Parcel in) {
        id = in.readString();
        name = in.readString();
    }


    public VariationOptionType() {
    }

    public VariationOptionType(VariationOptionType variationOptionType) {
        id = variationOptionType.getId();
        name = variationOptionType.getName();
    }

    /**
     * Size and color get localized names from resources, while custom uses the type's own name.
     * Any other attribute class leaves name null, so isValid returns false.
     */
    public VariationOptionType(Context context, ProductAttributeType productAttributeType) {
        id = productAttributeType.getId();
        switch (productAttributeType.getAttributeClass()) {
            case "size":
                name = context.getString(R.string.product_option_type_size);
                break;
            case "color":
                name = context.getString(R.string.product_option_type_color);
                break;
            case "custom":
                name = productAttributeType.getName();
                break;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    public static final Creator<VariationOptionType> CREATOR = new Creator<VariationOptionType>() {
        @Override
        public VariationOptionType createFromParcel(Parcel in) {
            return new VariationOptionType(in);
        }

        @Override
        public VariationOptionType[] newArray(int size) {
            return new VariationOptionType[size];
        }
    };

    /**
     * When the manager has no default custom type, id and name stay null and the result fails
     * isValid.
     */
    public static VariationOptionType createDefault() {
        VariationOptionType variationOptionType = new VariationOptionType();

        ProductAttributeType attributeType = ProductAttributeTypesManager.get().getDefaultCustomType();

        if (attributeType != null) {
            variationOptionType.id = attributeType.getId();
            variationOptionType.name = attributeType.getName();
        }

        return variationOptionType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static boolean hasDifferentValues(VariationOptionType oldOption, VariationOptionType option) {
        return !TextUtils.equals(oldOption.getId(), option.getId()) ||
                !TextUtils.equals(oldOption.getName(), option.getName());
    }

    @Override
    public int hashCode() {
        // Sums the two hashes with null counted as 0, matching equals, which compares both fields.
        return (id != null ? id.hashCode() : 0) + (name != null ? name.hashCode() : 0);
    }

    @Override
    public boolean equals(Object o) {
        boolean rc = false;
        if (o instanceof VariationOptionType) {
            VariationOptionType variationOptionType = (VariationOptionType) o;
            rc = TextUtils.equals(name, variationOptionType.name) &&
                    TextUtils.equals(id, variationOptionType.id);
        }

        return rc;
    }

    /**
     * Returns true for an empty list, and false as soon as any type lacks an id or a name.
     */
    public static boolean areOptionTypesValid(ArrayList<VariationOptionType> variations) {
        for (VariationOptionType variation : variations) {
            if (!variation.isValid()) {
                return false;
            }
        }
        return true;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(name);
    }
}
