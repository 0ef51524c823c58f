/*
 * Holds the product results for a marketplace category together with facets and facet metadata.
 * getPricePercentiles scans the metadata for the percentile group labelled "price". Parcelling
 * writes the product list as a typed list and reads it back with Product.CREATOR.
 */
package com.elletor.android.discover.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elletor.android.model.Facet;
import com.elletor.android.model.Product;

import java.util.ArrayList;

public class MarketplaceCategoryContent implements Parcelable {

    private ArrayList<Product> products;
    private ArrayList<Facet> facets;
    private Facet.Meta meta;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(products);
    }

    protected MarketplaceCategoryContent(Parcel in) {
        // Reads the list that writeTypedList wrote; a null list written on that side reads back as
        // null.
        this.products = in.createTypedArrayList(Product.CREATOR);
    }

    public static final Parcelable.Creator<MarketplaceCategoryContent> CREATOR = new Parcelable.Creator<MarketplaceCategoryContent>() {
        @Override
        public MarketplaceCategoryContent createFromParcel(Parcel source) {
            return new MarketplaceCategoryContent(source);
        }

        @Override
        public MarketplaceCategoryContent[] newArray(int size) {
            return new MarketplaceCategoryContent[size];
        }
    };

    public ArrayList<Facet.PercentileValue> getPricePercentiles() {
        // Returns null when meta or its percentiles are missing, or when no entry is labelled
        // "price"; the first matching entry wins. Each entry's label must be non-null, because
        // equals is called on it.
        ArrayList<Facet.PercentileValue> value = null;
        if (meta == null || meta.getPercentiles() == null) return value;

        for (Facet.Percentiles percentile : meta.getPercentiles()) {
            if (percentile.getLabel().equals("price")) {
                value = percentile.getValues();
                break;
            }
        }

        return value;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }
}
