/*
 * Holds two lists and compares them by the ids of their items rather than by the objects, which
 * lets Discount.differ detect a change in what a discount targets. It is copied when a Discount is
 * copied, and it travels inside the Discount parcel.
 */
package com.elletor.android.merchant.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elletor.android.model.Product;
import com.elletor.android.model.StoreCategory;

import java.util.ArrayList;

/**
 * The products and store categories a discount applies to.
 */
public class DiscountApplicable implements Parcelable {

    private ArrayList<Product> products;

    private ArrayList<StoreCategory> categories;

    /**
     * Starts with empty lists, unlike the parcel and copy paths, which can leave either list null.
     */
    public DiscountApplicable() {
        products = new ArrayList<>();
        categories = new ArrayList<>();
    }

    /**
     * Copies the lists, not their items, so the copy can be edited without touching the source.
     */
    public DiscountApplicable(DiscountApplicable source) {
        // A null list stays null in the copy instead of becoming empty.
        products = source.products != null ? new ArrayList<>(source.products) : null;
        categories = source.categories != null ? new ArrayList<>(source.categories) : null;
    }

    /**
     * Read order must match writeToParcel: products, then categories.
     */
    @SuppressWarnings("unchecked")
    protected DiscountApplicable(Parcel in) {
        // createTypedArrayList returns null when writeTypedList was given null, so null lists
        // survive a round trip.
        products = in.createTypedArrayList(Product.CREATOR);
        categories = in.createTypedArrayList(StoreCategory.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(products);
        dest.writeTypedList(categories);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DiscountApplicable> CREATOR = new Creator<DiscountApplicable>() {
        @Override
        public DiscountApplicable createFromParcel(Parcel in) {
            return new DiscountApplicable(in);
        }

        @Override
        public DiscountApplicable[] newArray(int size) {
            return new DiscountApplicable[size];
        }
    };

    public ArrayList<Product> getProducts() {
        return products;
    }

    /**
     * Stores the given list itself, so later changes to it show through this object.
     */
    public void setProducts(ArrayList<Product> products) {
        this.products = products;
    }

    public ArrayList<StoreCategory> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<StoreCategory> categories) {
        this.categories = categories;
    }

    /**
     * Equal when both hold the same product ids and the same category ids, in the same order; a
     * null list equals an empty one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DiscountApplicable that = (DiscountApplicable) o;

        // For example, products [a, b] and [b, a] are not equal, because ArrayList equality is
        // ordered.
        return getProductIds().equals(that.getProductIds())
                && getCategoryIds().equals(that.getCategoryIds());
    }

    @Override
    public int hashCode() {
        // Built from the same id lists as equals, so equal objects hash alike; null and empty
        // lists both hash as empty.
        return 31 * getProductIds().hashCode() + getCategoryIds().hashCode();
    }

    private ArrayList<String> getProductIds() {
        ArrayList<String> ids = new ArrayList<>();
        if (products != null) {
            for (Product product : products) {
                // A product without an id adds a null entry, and two such entries compare as
                // equal.
                ids.add(product.getId());
            }
        }
        return ids;
    }

    private ArrayList<String> getCategoryIds() {
        ArrayList<String> ids = new ArrayList<>();
        if (categories != null) {
            for (StoreCategory category : categories) {
                ids.add(category.getId());
            }
        }
        return ids;
    }
}
