/*
 * Wraps one entry of a collection. A type string names which of the product, store or user
 * references is meaningful, and id and collectionId identify the entry. The type predicates
 * compare case-insensitively against "Store", "Product" and "User", and hasImage, equals and
 * getContentId branch on them to reach the matching nested object. Instances come from decoded
 * data through setters, from a Parcel, or from a Store.
 */
package com.elletor.android.discover.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.model.Product;
import com.elletor.android.model.Store;
import com.elletor.android.model.User;

public class CollectionItem implements Parcelable {
    public static final String TYPE_STORE = "Store";
    public static final String TYPE_PRODUCT = "Product";
    public static final String TYPE_USER = "User";

    @SerializedName("collection_id")
    private String collectionId;

    private String type;

    private String id;

    private Product product;

    private Store store;

    private User user;

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public CollectionItem createFromParcel(Parcel in) {
            return new CollectionItem(in);
        }

        public CollectionItem[] newArray(int size) {
            return new CollectionItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public CollectionItem(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Sets id from the store and type to TYPE_STORE, leaving product, user and collectionId null.
     */
    public CollectionItem(Store store) {
        id = store.getId();
        type = TYPE_STORE;
        this.store = store;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Nested objects are written with flags 0 whatever the caller passed. readFromParcel reads
        // them in the same order, each with its own class's loader.
        parcel.writeString(collectionId);
        parcel.writeString(type);
        parcel.writeString(id);
        parcel.writeParcelable(product, 0);
        parcel.writeParcelable(store, 0);
        parcel.writeParcelable(user, 0);
    }

    protected void readFromParcel(Parcel in) {
        collectionId = in.readString();
        type = in.readString();
        id = in.readString();
        product = in.readParcelable(Product.class.getClassLoader());
        store = in.readParcelable(Store.class.getClassLoader());
        user = in.readParcelable(User.class.getClassLoader());
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean isStore() {
        // Requires a non-null type; because the comparison ignores case, "store" and "STORE" also
        // match.
        return type.equalsIgnoreCase(TYPE_STORE);
    }

    public boolean isProduct() {
        return type.equalsIgnoreCase(TYPE_PRODUCT);
    }

    public boolean isUser() {
        return type.equalsIgnoreCase(TYPE_USER);
    }

    /**
     * Checks only the object matching the type. For example, a product item whose product has no
     * image URL gives false even if a store is also set. An unknown type gives false.
     */
    public boolean hasImage() {
        boolean hasImage = false;
        if (isProduct()) {
            hasImage = product.hasImageUrl();
        } else if (isStore()) {
            hasImage = store.hasWallpaper() || store.hasFirstProductUrl();
        } else if (isUser()) {
            hasImage = user.hasAvatar();
        }
        return hasImage;
    }

    @Override
    public boolean equals(Object o) {
        // Two items of the same kind are equal when their nested objects' ids match ignoring case,
        // and an item of one kind never equals an item of another kind. Other objects, and items
        // of an unknown type, fall back to Object.equals identity.
        if (o instanceof CollectionItem) {
            if (isStore()) {
                return ((CollectionItem) o).isStore()
                        && getStore().getId().equalsIgnoreCase(((CollectionItem) o).getStore().getId());
            } else if (isProduct()) {
                return ((CollectionItem) o).isProduct()
                        && getProduct().getId().equalsIgnoreCase(((CollectionItem) o).getProduct().getId());
            } else if (isUser()) {
                return ((CollectionItem) o).isUser()
                        && user.getId().equalsIgnoreCase(((CollectionItem) o).getUser().getId());
            }
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Hashes the item's own id, not the nested object's id that equals compares.
        return id.hashCode();
    }

    public String getContentId() {
        // Like hasImage, picks the nested object by type; an unknown type gives an empty string.
        return isProduct() ? product.getId()
            : isStore() ? store.getId()
            : isUser() ? user.getId()
            : "";
    }
}
