/*
 * Holds a cart read from JSON through the Gson field mappings and carries it between Android
 * components as a Parcelable. writeToParcel and readFromParcel handle the fields in the same
 * order: items, id, store, total price, token, fingerprint, user id, then modified time. The
 * getters expose this data, and getItems creates an empty list on first use when none was set.
 */
package com.elletor.android.consumer.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.model.Store;

import java.util.ArrayList;

public class Cart implements Parcelable {
    @SerializedName("cartId")
    private String id;
    private Store store;
    private ArrayList<CartItem> items;
    @SerializedName("total_price")
    private String totalPrice;
    private String token;
    private String fingerprint;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("modified_at")
    private String modifiedAt;

    public Cart(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The item list is written first and read back first with CartItem's class loader, so any
        // reordering here needs the same change in readFromParcel.
        parcel.writeList(items);
        parcel.writeString(id);
        parcel.writeParcelable(store, 0);
        parcel.writeString(totalPrice);
        parcel.writeString(token);
        parcel.writeString(fingerprint);
        parcel.writeString(userId);
        parcel.writeString(modifiedAt);
    }

    protected void readFromParcel(Parcel in) {
        items = in.readArrayList(CartItem.class.getClassLoader());
        id = in.readString();
        store = in.readParcelable(Store.class.getClassLoader());
        totalPrice = in.readString();
        token = in.readString();
        fingerprint = in.readString();
        userId = in.readString();
        modifiedAt = in.readString();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public Cart createFromParcel(Parcel in) {
            return new Cart(in);
        }

        @Override
        public Cart[] newArray(int size) {
            return new Cart[size];
        }

    };

    public Store getStore() {
        return store;
    }

    public ArrayList<CartItem> getItems() {
        // Replacing a null list means callers can add to or iterate the result without a null
        // check; the new list is stored, so later calls return the same instance.
        if (items == null) {
            items = new ArrayList<CartItem>();
        }
        return items;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public String getToken() {
        return token;
    }

    public String getId() {
        return id;
    }

    public String getModifiedAt() {
        return modifiedAt;
    }
}
