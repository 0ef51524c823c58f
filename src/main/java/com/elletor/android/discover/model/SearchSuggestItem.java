/*
 * Represents one search suggestion as a type string plus slots for a user, product, store or
 * marketplace category. Each isX check pairs a case-insensitive type match with a non-null slot,
 * so callers can branch on the kind of suggestion and know the matching getter returns an object.
 * All four slots and the type travel in the Parcel in one fixed order.
 */
package com.elletor.android.discover.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elletor.android.model.Product;
import com.elletor.android.model.Store;
import com.elletor.android.model.User;

public class SearchSuggestItem implements Parcelable {
    public static final String TYPE_PRODUCT = "product";
    public static final String TYPE_STORE = "store";
    public static final String TYPE_USER = "user";
    public static final String TYPE_MARKETPLACE_CATEGORY = "market_category";

    /**
     * Compared with the TYPE_ constants ignoring case, so "Product" also counts as a product
     * suggestion.
     */
    private String type;
    private User user;
    private Product product;
    private Store store;
    private MarketplaceCategory marketplaceCategory;

    /**
     * Each slot is read with its own class loader; the order type, user, product, store, category
     * must match writeToParcel.
     */
    protected SearchSuggestItem(Parcel in) {
        type = in.readString();
        user = in.readParcelable(User.class.getClassLoader());
        product = in.readParcelable(Product.class.getClassLoader());
        store = in.readParcelable(Store.class.getClassLoader());
        marketplaceCategory = in.readParcelable(MarketplaceCategory.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        // writeParcelable also records null, so unused slots come back as null after a round trip.
        dest.writeParcelable(user, flags);
        dest.writeParcelable(product, flags);
        dest.writeParcelable(store, flags);
        dest.writeParcelable(marketplaceCategory, flags);
    }

    public static final Creator<SearchSuggestItem> CREATOR = new Creator<SearchSuggestItem>() {
        @Override
        public SearchSuggestItem createFromParcel(Parcel in) {
            return new SearchSuggestItem(in);
        }

        @Override
        public SearchSuggestItem[] newArray(int size) {
            return new SearchSuggestItem[size];
        }
    };

    public String getType() {
        return type;
    }

    public User getUser() {
        return user;
    }

    public Product getProduct() {
        return product;
    }

    public Store getStore() {
        return store;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public MarketplaceCategory getMarketplaceCategory() {
        return marketplaceCategory;
    }

    public void setMarketplaceCategory(MarketplaceCategory marketplaceCategory) {
        this.marketplaceCategory = marketplaceCategory;
    }

    public boolean isProduct() {
        // Both conditions matter: type "product" with no product object returns false, and so does
        // a product object stored under another type.
        return TYPE_PRODUCT.equalsIgnoreCase(type) && product != null;
    }

    public boolean isStore() {
        return TYPE_STORE.equalsIgnoreCase(type) && store != null;
    }

    public boolean isUser() {
        return TYPE_USER.equalsIgnoreCase(type) && user != null;
    }

    public boolean isMarketplaceCategory() {
        return TYPE_MARKETPLACE_CATEGORY.equalsIgnoreCase(type) && marketplaceCategory != null;
    }
}
