/*
 * Describes a shipping option for a cart: cost as a long, with the free-shipping threshold and the
 * delivery-day bounds kept as strings and parsing helpers to turn them into numbers. It is filled
 * from JSON through Gson, by the setters, or from a Parcel. writeToParcel and readFromParcel list
 * the fields in the same order, starting with maximumDeliveryDays. hashCode depends only on id.
 */
package com.elletor.android.consumer.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class CartShippingMethod implements Parcelable {

    private long cost;
    private String id;
    private String title;
    private String description;
    private String currency;
    @SerializedName("free_at_cost")
    private String freeAtCost;
    @SerializedName("maximum_delivery_days")
    private String maximumDeliveryDays;
    @SerializedName("minimum_delivery_days")
    private String minimumDeliveryDays;

    public CartShippingMethod() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order differs from the declaration order but matches readFromParcel; both must
        // change together, and cost is the only long.
        parcel.writeString(maximumDeliveryDays);
        parcel.writeString(description);
        parcel.writeString(freeAtCost);
        parcel.writeString(title);
        parcel.writeLong(cost);
        parcel.writeString(currency);
        parcel.writeString(minimumDeliveryDays);
        parcel.writeString(id);
    }

    public CartShippingMethod(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        maximumDeliveryDays = in.readString();
        description = in.readString();
        freeAtCost = in.readString();
        title = in.readString();
        cost = in.readLong();
        currency = in.readString();
        minimumDeliveryDays = in.readString();
        id = in.readString();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public CartShippingMethod createFromParcel(Parcel in) {
            return new CartShippingMethod(in);
        }

        @Override
        public CartShippingMethod[] newArray(int size) {
            return new CartShippingMethod[size];
        }

    };

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public String getCurrency() {
        return currency;
    }

    public String getFreeAtCost() {
        return freeAtCost;
    }

    public long getCost() {
        return cost;
    }

    public void setMaximumDeliveryDays(int maximumDeliveryDays) {
        // The value is stored as text so it parses the same way as values from JSON, so 5 becomes
        // "5".
        this.maximumDeliveryDays = maximumDeliveryDays + "";
    }

    public boolean hasDeliveryDays() {
        // True when either bound is set, even if it would not parse; the int getters then return 0
        // for a missing or unparsable bound.
        return minimumDeliveryDays != null || maximumDeliveryDays != null;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setMinimumDeliveryDays(int minimumDeliveryDays) {
        this.minimumDeliveryDays = minimumDeliveryDays + "";
    }

    /**
     * Returns null when the threshold is missing or not a whole number, so "1500" gives 1500 while
     * "15.00" gives null. getFreeAtPriceAsLong parses the same way but returns 0 instead.
     */
    public Long getFreeAtCostAsLong() {
        if (freeAtCost != null) {
            try {
                return Long.parseLong(freeAtCost);
            } catch (NumberFormatException ex) {
                // not a number, fall back to the default
            }
        }
        return null;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }

    public String getSingleLine() {
        return title;
    }

    public boolean isFreeAtPrice() {
        // True for any non-empty value, including text that getFreeAtPriceAsLong would turn into
        // 0.
        return !TextUtils.isEmpty(freeAtCost);
    }

    public long getFreeAtPriceAsLong() {
        if (freeAtCost != null) {
            try {
                return Long.parseLong(freeAtCost);
            } catch (NumberFormatException ex) {
                // not a number, fall back to the default
            }
        }
        return 0;
    }

    public int getMinimumDeliveryDays() {
        // A missing or non-numeric value gives 0, so 0 also stands for an unknown bound.
        if (minimumDeliveryDays != null) {
            try {
                return Integer.parseInt(minimumDeliveryDays);
            } catch (NumberFormatException ex) {
                // not a number, fall back to the default
            }
        }
        return 0;
    }

    public int getMaximumDeliveryDays() {
        // Parses the same way as the minimum, so "7" gives 7 and "7 days" gives 0.
        if (maximumDeliveryDays != null) {
            try {
                return Integer.parseInt(maximumDeliveryDays);
            } catch (NumberFormatException ex) {
                // not a number, fall back to the default
            }
        }
        return 0;
    }

}
