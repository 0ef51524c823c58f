/*
 * Name, value and type id of one product attribute, built from JSON, a parcel, a variation option
 * or explicit strings.
 */
package com.elletor.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProductAttribute implements Parcelable {

    @Expose
    private String name = null;
    @Expose
    private String value = null;
    @SerializedName("type_id")
    @Expose
    private String typeId = null;

    public ProductAttribute() {

    }

    protected ProductAttribute(Parcel in) {
        name = in.readString();
        value = in.readString();
        typeId = in.readString();
    }

    /**
     * Copies the option's value and name, while the type id is passed separately by the caller.
     */
    public ProductAttribute(String typeId, Variation.Option option) {
        this.typeId = typeId;
        this.value = option.getValue();
        this.name = option.getName();
    }

    public ProductAttribute(String name, String value, String typeId) {
        this.name = name;
        this.value = value;
        this.typeId = typeId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes name, value, typeId in the same order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
        dest.writeString(typeId);
    }

    public static final Parcelable.Creator<ProductAttribute> CREATOR = new Parcelable.Creator<ProductAttribute>() {
        public ProductAttribute createFromParcel(Parcel source) {
            return new ProductAttribute(source);
        }

        public ProductAttribute[] newArray(int size) {
            return new ProductAttribute[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getTypeId() {
        return typeId;
    }

    /**
     * Shows the name, falling back to value when the name is null or empty. An attribute with name
     * "" and value "Red" prints "Red".
     */
    @Override
    public String toString() {
        return TextUtils.isEmpty(this.name) ? this.value : this.name;
    }
}
