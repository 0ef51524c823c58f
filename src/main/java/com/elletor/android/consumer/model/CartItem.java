/*
 * Models one line of a cart: a product, an optional variation, prices kept as strings, a quantity
 * and a currency, read from JSON through Gson and carried as a Parcelable. writeToParcel and
 * readFromParcel must keep the same field order. Product and variation are restored with their own
 * class loaders.
 */
package com.elletor.android.consumer.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.model.Product;
import com.elletor.android.model.Variation;

public class CartItem implements Parcelable {
    private String id;
    private Product product;
    private Variation variation;
    @SerializedName("total_price")
    private String totalPrice;
    @SerializedName("unit_price")
    private String unitPrice;
    private int quantity;
    private String currency;

    public CartItem(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeParcelable(product, 0);
        parcel.writeParcelable(variation, 0);
        parcel.writeString(totalPrice);
        parcel.writeString(unitPrice);
        // quantity is the only int field, and writing and reading it at the same position keeps
        // the later fields aligned.
        parcel.writeInt(quantity);
        parcel.writeString(currency);
    }

    protected void readFromParcel(Parcel in) {
        id = in.readString();
        product = in.readParcelable(Product.class.getClassLoader());
        variation = in.readParcelable(Variation.class.getClassLoader());
        totalPrice = in.readString();
        unitPrice = in.readString();
        quantity = in.readInt();
        currency = in.readString();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public CartItem createFromParcel(Parcel in) {
            return new CartItem(in);
        }

        @Override
        public CartItem[] newArray(int size) {
            return new CartItem[size];
        }

    };

    public String getId() {
        return id;
    }

    public Product getProduct() {
        return product;
    }

    public Variation getVariation() {
        return variation;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getVariationLabel() {
        // A null variation gives an empty label, so callers can display it without checking.
        return variation == null ? "" : variation.getTitle();
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Adds to the current count, so 2 followed by increaseQuantity(3) gives 5, and a negative
     * argument lowers it. The price strings are left unchanged.
     */
    public void increaseQuantity(int quantity) {
        this.quantity += quantity;
    }
}
