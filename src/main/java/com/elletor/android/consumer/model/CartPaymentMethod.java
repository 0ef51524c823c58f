/*
 * Describes a payment option offered for a cart, identified by id and carrying a free-form detail
 * map of extra values. It is parcelled field by field, with detail wrapped in a Bundle as a
 * Serializable. isAccepted checks whether the id is one of the three ids listed in
 * SUPPORTED_METHODS.
 */
package com.elletor.android.consumer.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class CartPaymentMethod implements Parcelable {
    public static final String PAYPAL = "paypal";
    public static final String STRIPE = "stripe";
    public static final String PAYPAL_CREDIT_CART = "paypal_credit_card";

    /**
     * isAccepted tests these three ids separately, so adding a method means updating both places.
     */
    public static final String[] SUPPORTED_METHODS = {PAYPAL, STRIPE, PAYPAL_CREDIT_CART};

    private String id;
    private String group;
    private String title;
    private String currency;
    private String subgroup;
    private HashMap<String, String> detail;

    public CartPaymentMethod() {
        super();
    }

    public CartPaymentMethod(Parcel in) {
        readFromParcel(in);
    }

    public String getId() {
        return id;
    }

    public String getGroup() {
        return group;
    }

    public String getTitle() {
        return title;
    }

    public String getSubgroup() {
        return subgroup;
    }

    public String getCurrency() {
        return currency;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeString(group);
        parcel.writeString(title);
        parcel.writeString(subgroup);
        parcel.writeString(currency);
        // The map is placed in a Bundle as a Serializable, and readFromParcel unwraps it under the
        // same "detail" key; a null map comes back as null.
        Bundle bundle = new Bundle();
        bundle.putSerializable("detail", detail);
        parcel.writeBundle(bundle);
    }

    protected void readFromParcel(Parcel in) {
        id = in.readString();
        group = in.readString();
        title = in.readString();
        subgroup = in.readString();
        currency = in.readString();
        Bundle bundle = in.readBundle();
        detail = (HashMap<String, String>) bundle.getSerializable("detail");
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public CartPaymentMethod createFromParcel(Parcel in) {
            return new CartPaymentMethod(in);
        }

        @Override
        public CartPaymentMethod[] newArray(int size) {
            return new CartPaymentMethod[size];
        }

    };

    public HashMap<String, String> getDetail() {
        return detail;
    }

    public String getStripePublishableKey() {
        // Reads the publishable_key entry. It throws NullPointerException if detail is null and
        // returns null if the key is absent.
        return detail.get("publishable_key");
    }

    public boolean isAccepted() {
        // Calls equals on id, so a null id throws; the comparison is case-sensitive.
        return (id.equals(PAYPAL) || id.equals(PAYPAL_CREDIT_CART) || id.equals(STRIPE));
    }
}
