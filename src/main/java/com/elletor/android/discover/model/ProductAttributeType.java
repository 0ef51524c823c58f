/*
 * Describes one product attribute type: its id, value type ("enum" or "string"), attribute class
 * and subclass, display name and option values. equals and hashCode rely on the id alone, so two
 * instances with the same id count as the same type. getAttributeClassLabel maps the class to a
 * localized string resource. As a Parcelable, writeToParcel and the Parcel constructor share one
 * fixed field order.
 */
package com.elletor.android.discover.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.R;
import com.elletor.android.model.Variation;

import java.util.ArrayList;

public class ProductAttributeType implements Parcelable {
    public static final String ATTRIBUTE_CLASS_SIZE = "size";
    public static final String ATTRIBUTE_CLASS_COLOR = "color";
    public static final String ATTRIBUTE_CLASS_CUSTOM = "custom";

    public static final String TYPE_ENUM = "enum";
    public static final String TYPE_STRING = "string";

    private String id;
    private String type;

    @SerializedName("attribute_class")
    private String attributeClass;
    @SerializedName("attribute_subclass")
    private String attributeSubclass;
    private String name;
    private ArrayList<Variation.Option> values;

    public ProductAttributeType() {
    }

    public ProductAttributeType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getAttributeClass() {
        return attributeClass;
    }

    /**
     * Returns an empty string for any class other than size, color or custom. attributeClass must
     * be non-null, because a switch on a null String throws NullPointerException.
     */
    public String getAttributeClassLabel(Context context) {
        String label = "";
        switch (this.attributeClass) {
            case ATTRIBUTE_CLASS_SIZE:
                label = context.getString(R.string.product_option_type_size);
                break;
            case ATTRIBUTE_CLASS_COLOR:
                label = context.getString(R.string.product_option_type_color);
                break;
            case ATTRIBUTE_CLASS_CUSTOM:
                label = context.getString(R.string.product_option_type_custom);
                break;
        }

        return label;
    }

    public String getAttributeSubclass() {
        return attributeSubclass;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Variation.Option> getValues() {
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.type);
        dest.writeString(this.attributeClass);
        dest.writeString(this.attributeSubclass);
        dest.writeString(this.name);
        dest.writeTypedList(values);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ProductAttributeType) ? this.id.equals(((ProductAttributeType) o).id) :
                super.equals(o);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Reads the six fields in the order writeToParcel writes them; changing one side alone
     * misaligns every field read after the change.
     */
    protected ProductAttributeType(Parcel in) {
        this.id = in.readString();
        this.type = in.readString();
        this.attributeClass = in.readString();
        this.attributeSubclass = in.readString();
        this.name = in.readString();
        this.values = in.createTypedArrayList(Variation.Option.CREATOR);
    }

    public static final Creator<ProductAttributeType> CREATOR = new Creator<ProductAttributeType>() {
        @Override
        public ProductAttributeType createFromParcel(Parcel source) {
            return new ProductAttributeType(source);
        }

        @Override
        public ProductAttributeType[] newArray(int size) {
            return new ProductAttributeType[size];
        }
    };
}
