/*
 * Holds the collection items returned for a marketplace query along with one Facet and its
 * metadata, and parcels all three. The Parcel constructor reads items, facets and meta in the same
 * order writeToParcel writes them, so the two must change together.
 */
package com.elletor.android.discover.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elletor.android.model.Facet;

import java.util.ArrayList;

public class MarketplaceCollectionContent implements Parcelable {

    private ArrayList<CollectionItem> items;
    private Facet facets;
    private Facet.Meta meta;

    protected MarketplaceCollectionContent(Parcel in) {
        // Items are read through CollectionItem.CREATOR to pair with writeTypedList in
        // writeToParcel. facets and meta are nested Parcelables rebuilt with their own class
        // loaders.
        this.items = in.createTypedArrayList(CollectionItem.CREATOR);
        this.facets = in.readParcelable(Facet.class.getClassLoader());
        this.meta = in.readParcelable(Facet.Meta.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(items);
        dest.writeParcelable(this.facets, flags);
        dest.writeParcelable(this.meta, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MarketplaceCollectionContent> CREATOR = new Parcelable.Creator<MarketplaceCollectionContent>() {
        @Override
        public MarketplaceCollectionContent createFromParcel(Parcel source) {
            return new MarketplaceCollectionContent(source);
        }

        @Override
        public MarketplaceCollectionContent[] newArray(int size) {
            return new MarketplaceCollectionContent[size];
        }
    };

    /**
     * Returns the field itself, so changes callers make to the list show up in this object.
     */
    public ArrayList<CollectionItem> getItems() {
        return items;
    }

}
