/*
 * Holds one order adjustment's type, title, price and currency. The Parcel constructor reads the
 * fields in the order writeToParcel writes them, and isDiscount flags an adjustment whose type is
 * "discount".
 */
package com.elletor.android.tracking.model.order;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A price adjustment on an order, such as a discount. The price stays the String received.
 */
public class Adjustment implements Parcelable {

    private static final String TYPE_DISCOUNT = "discount";

    private String type;
    private String title;
    private String price;
    private String currency;

    public Adjustment() {
    }

    /**
     * Reads type, title, price and currency in writeToParcel's order; changing one side without
     * the other swaps fields when an Adjustment is restored.
     */
    protected Adjustment(Parcel in) {
        type = in.readString();
        title = in.readString();
        price = in.readString();
        currency = in.readString();
    }

    public boolean isDiscount() {
        // Calls equals on the constant, so a null type yields false instead of an exception.
        return TYPE_DISCOUNT.equals(type);
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(price);
        dest.writeString(currency);
    }

    /**
     * The framework finds this Creator by its field name when rebuilding an Adjustment from a
     * Parcel.
     */
    public static final Creator<Adjustment> CREATOR = new Creator<Adjustment>() {
        @Override
        public Adjustment createFromParcel(Parcel in) {
            return new Adjustment(in);
        }

        @Override
        public Adjustment[] newArray(int size) {
            return new Adjustment[size];
        }
    };
}
