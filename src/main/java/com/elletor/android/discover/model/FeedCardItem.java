/*
 * Models one item inside a feed card. A type string picks which of store, product, collection or
 * user is meaningful, and an action string holds a path that is turned into a Uri. The name,
 * headline, image and data getters dispatch on type and, except getData, check that the matching
 * object is non-null. An explicit image that has a URL takes precedence over the object's own
 * picture. isDataValid matches the action path against the static UriMatcher to confirm that the
 * route fits the type.
 */
package com.elletor.android.discover.model;

import android.content.UriMatcher;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.elletor.android.model.Product;
import com.elletor.android.model.ProductImage;
import com.elletor.android.model.Store;
import com.elletor.android.model.User;

/**
 * {@link FeedCardItem#type} represents which field is not null among {@link FeedCardItem#collection},
 * {@link FeedCardItem#product}, {@link FeedCardItem#store}, {@link FeedCardItem#user}.<br />
 * {@link FeedCardItem#image} may be null, so check it before getting an image url.
 */
public class FeedCardItem implements Parcelable {
    /**
     * Type names that the is* predicates compare case-insensitively.
     */
    public static String TYPE_PRODUCT = "product";
    public static String TYPE_STORE = "store";
    public static String TYPE_COLLECTION = "collection";
    public static String TYPE_USER = "user";

    /**
     * Codes that URIMatcher.match returns for each route; they only need to differ from each other
     * and from NO_MATCH.
     */
    public static final int URI_STORE_MATCH = 11;
    public static final int URI_PRODUCT_MATCH = 12;
    public static final int URI_COLLECTION_MATCH = 15;

    public static final UriMatcher URIMatcher;

    static {
        // Routes are registered with an empty authority to match the Uri that getAction and
        // isDataValid build with authority "". Each '*' matches one path segment. For example,
        // "owner/store/shop" gives URI_STORE_MATCH, "owner/store/shop/product/42" gives
        // URI_PRODUCT_MATCH, and "x/collection/y" gives URI_COLLECTION_MATCH.
        URIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // elletor://{domain}/{owner}/store/{store_name}
        // elletor://{domain}/{owner}/store/{store_name}/product/{product_id}
        // elletor://{domain}/collection/{collection_id}

        String storeRoute = "*/store/*";
        URIMatcher.addURI("", storeRoute, URI_STORE_MATCH);
        URIMatcher.addURI("", storeRoute + "/product/*", URI_PRODUCT_MATCH);

        String collectionRoute = "*/collection/*";
        URIMatcher.addURI("", collectionRoute, URI_COLLECTION_MATCH);
    }

    private String type;
    private String action;
    /**
     * Optional explicit image; when it has a URL it overrides the type-derived image in hasImage
     * and getImageUrl.
     */
    private ProductImage image;

    private Store store;
    private Product product;
    private Collection collection;
    private User user;

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public FeedCardItem createFromParcel(Parcel source) {
            return new FeedCardItem(source);
        }

        @Override
        public FeedCardItem[] newArray(int size) {
            return new FeedCardItem[size];
        }
    };

    public FeedCardItem(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        type = in.readString();
        action = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(action);
    }

    public String getType() {
        return type;
    }

    public Uri getAction() {
        // Uses action as the path and an empty authority, the same construction isDataValid uses,
        // so both produce the same Uri for matching.
        return new Uri.Builder().path(action).authority("").build();
    }

    public Collection getCollection() {
        return collection;
    }

    public void setCollection(Collection collection) {
        this.collection = collection;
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

    /**
     * Checks if a card item is a store.
     *
     * @return true if {@link #type} is {@link #TYPE_STORE}, otherwise false
     */
    public boolean isStore() {
        // type must not be null, or this and every other predicate throws.
        return type.equalsIgnoreCase(TYPE_STORE);
    }

    /**
     * Checks if a card item is a product.
     *
     * @return true if {@link #type} is {@link #TYPE_PRODUCT}, otherwise false
     */
    public boolean isProduct() {
        return type.equalsIgnoreCase(TYPE_PRODUCT);
    }

    /**
     * Checks if a card item is a collection.
     *
     * @return true if {@link #type} is {@link #TYPE_COLLECTION}, otherwise false
     */
    public boolean isCollection() {
        return type.equalsIgnoreCase(TYPE_COLLECTION);
    }

    public boolean isUser() {
        return type.equalsIgnoreCase(TYPE_USER);
    }

    public String getName() {
        // An unknown type or a missing object yields an empty string, not null.
        return isStore() && store != null ? store.getName()
            : isProduct() && product != null ? product.getTitle()
            : isCollection() && collection != null ? collection.getName()
            : isUser() && user != null ? user.getName() : "";
    }

    public String getHeadline() {
        // The headline source differs by type: a store's short description, a product's store
        // name, a collection's headline, or a user's bio.
        return isStore() && store != null ? store.getShortDescription()
            : isProduct() && product != null ? product.getStoreName()
            : isCollection() && collection != null ? collection.getHeadline()
            : isUser() && user != null ? user.getBio() : "";
    }

    public boolean hasImage() {
        boolean hasImage = false;

        // The explicit image is checked first, then the type's object. getImageUrl follows the
        // same order, so true here means getImageUrl has a source to read from.
        if (image != null && image.hasUrl()) {
            hasImage = true;
        } else if (isStore() && store != null) {
            hasImage = store.hasWallpaper() || store.hasFirstProductUrl();
        } else if (isProduct() && product != null) {
            hasImage = product.hasImageUrl();
        } else if (isCollection() && collection != null) {
            hasImage = collection.hasImage();
        } else if (isUser() && user != null) {
            hasImage = user.hasAvatar();
        }

        return hasImage;
    }

    public String getImageUrl(int imageSize) {
        String url = "";

        if (image != null && image.hasUrl()) {
            url = image.getUrl(imageSize);
        } else if (isStore() && store != null) {
            if (store.hasWallpaper()) {
                // The store wallpaper URL ignores imageSize; only the first-product fallback uses
                // it.
                url = store.getWallpaper().getUrl();
            } else if (store.hasFirstProductUrl()) {
                url = store.getFirstProductUrl(imageSize);
            }
        } else if (isProduct() && product != null) {
            url = product.getFirstImageUrl(imageSize);
        } else if (isCollection() && collection != null) {
            url = collection.getMainImageUrl();
        } else if (isUser() && user != null) {
            if (user.hasAvatar()) {
                url = user.getAvatar().getUrl(imageSize);
            }
        }

        return url;
    }

    public Object getData() {
        // Unlike getName, this does not check for null, so it returns null when the type matches
        // but its object is unset.
        return isStore() ? store
            : isProduct() ? product
            : isCollection() ? collection
            : isUser() ? user : null;
    }

    public boolean isDataValid() {
        // For example, type "store" with action "owner/store/shop" matches URI_STORE_MATCH and
        // returns true, while the same action with type "product" returns false. User items have
        // no route, so they always return false here.
        Uri uri = new Uri.Builder().path(action).authority("").build();
        int match = URIMatcher.match(uri);
        return (isProduct() && match == URI_PRODUCT_MATCH)
            || (isStore() && match == URI_STORE_MATCH)
            || (isCollection() && match == URI_COLLECTION_MATCH);
    }

    public User getUser() {
        return user;
    }
}
