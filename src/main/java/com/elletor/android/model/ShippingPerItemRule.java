/*
 * Holds one product's price override inside a per-item shipping alternative: the price for the
 * first item and for each additional item, plus the product id and currency. Gson carries it under
 * the SerializedName keys, and Android components pass it as a Parcelable. ShippingAlternative
 * returns its first-item price when the product id matches and calls differ when comparing rule
 * lists.
 */
package com.elletor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class ShippingPerItemRule implements Parcelable {

    @SerializedName("product_id")
    private String productId;

    @SerializedName("price_additional_item")
    private long priceAdditionalItem;

    private String currency;

    @SerializedName("price_first_item")
    private long priceFirstItem;

    public ShippingPerItemRule() {

    }

    public ShippingPerItemRule(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Fields are read in the exact order writeToParcel writes them; changing one side alone shifts
     * every later value.
     */
    private void readFromParcel(Parcel in) {
        productId = in.readString();
        priceAdditionalItem = in.readLong();
        currency = in.readString();
        priceFirstItem = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(productId);
        parcel.writeLong(priceAdditionalItem);
        parcel.writeString(currency);
        parcel.writeLong(priceFirstItem);
    }

    public String getProductId() {
        return productId;
    }

    public long getPriceAdditionalItem() {
        return priceAdditionalItem;
    }

    public String getPriceAdditionalItemAsString() {
        return String.valueOf(priceAdditionalItem);
    }

    public String getCurrency() {
        return currency;
    }

    public long getPriceFirstItem() {
        return priceFirstItem;
    }

    public String getPriceFirstItemAsString() {
        return String.valueOf(priceFirstItem);
    }

    /**
     * longValue drops the fraction, so "4.50" stores 4, and non-numeric text throws
     * NumberFormatException; the additional-item setter behaves the same way.
     */
    public void setPriceFirstItem(String priceFirstItem) {
        this.priceFirstItem = new BigDecimal(priceFirstItem).longValue();
    }

    public void setPriceAdditionalItem(String priceAdditionalItem) {
        this.priceAdditionalItem = new BigDecimal(priceAdditionalItem).longValue();
    }

    /**
     * Each string is tested in both directions, so null against a value counts as a change while
     * null against null does not. rule2 must not be null.
     */
    public boolean differ(ShippingPerItemRule rule2) {
        return priceFirstItem != rule2.priceFirstItem ||
                priceAdditionalItem != rule2.priceAdditionalItem ||
                (productId != null && !productId.equals(rule2.productId)) ||
                (rule2.productId != null && !rule2.productId.equals(productId)) ||
                (currency != null && !currency.equals(rule2.currency)) ||
                (rule2.currency != null && !rule2.currency.equals(currency));
    }

    /**
     * Both prices start at zero until set through the string setters.
     */
    public static ShippingPerItemRule createNew(String productId, String currency) {
        ShippingPerItemRule ruleRegion = new ShippingPerItemRule();
        ruleRegion.productId = productId;
        ruleRegion.currency = currency;
        ruleRegion.priceFirstItem = 0;
        ruleRegion.priceAdditionalItem = 0;
        return ruleRegion;
    }

    public static final Creator CREATOR = new Creator() {

        @Override
        public ShippingPerItemRule createFromParcel(Parcel parcel) {
            return new ShippingPerItemRule(parcel);
        }

        @Override
        public ShippingPerItemRule[] newArray(int i) {
            return new ShippingPerItemRule[i];
        }
    };
}
