/*
 * Holds a store that Gson fills from JSON and that Android passes between components as a
 * Parcelable. A store carries its products, categories, logo, wallpaper, followers, VAT and
 * primary address. The parcel constructor reads fields in exactly the order writeToParcel writes
 * them, so the two must change together. Equality, hashing and sort order all rest on the id
 * alone. Helper methods guard against absent lists and images and derive display values: image
 * URLs at a requested size, legal page URLs built on the store URL, and a follower label chosen by
 * count. copyBaseInfo and createLight move a subset of fields between instances.
 */
package com.elletor.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.R;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.merchant.model.PrimaryAddress;
import com.elletor.android.merchant.model.StoreVat;

import java.util.ArrayList;

public class Store implements Parcelable, Comparable<Store> {

    /**
     * Path suffixes that getTermsAndConditionUrl and getReturnPolicyUrl append to storeUrl.
     */
    public static final String LEGAL_TERMS = "/legal/terms";
    public static final String LEGAL_RETURN_POLICY = "/legal/return-policy";

    private String id;

    protected String name;

    private String description;

    private ArrayList<Logotype> logotype;

    private String currency;

    private ArrayList<Product> products;

    protected String country;

    @SerializedName("wallpapers")
    private Wallpaper wallpaper;

    @SerializedName("short_description")
    protected String shortDescription;

    @SerializedName("categories")
    private ArrayList<StoreCategory> storeCategories;

    @SerializedName("url")
    private String storeUrl;

    private int followers;

    private ArrayList<User> followersList;

    protected String subdomain;

    /**
     * Starts as true, so a store built by a non-parcel constructor, or parsed by Gson from JSON
     * that omits the key, counts as visible; the parcel constructor overwrites it.
     */
    @SerializedName("visible_in_marketplace")
    private boolean visibleInMarketplace = true;

    protected StoreVat vat;

    @SerializedName("primary_address")
    protected PrimaryAddress primaryAddress;

    public Store() { }

    /**
     * Must read in the same order writeToParcel writes; two swapped string reads would land in the
     * wrong fields silently rather than fail.
     */
    protected Store(Parcel in) {
        id = in.readString();
        name = in.readString();
        description = in.readString();
        logotype = in.readArrayList(Logotype.class.getClassLoader());
        currency = in.readString();
        products = in.readArrayList(Product.class.getClassLoader());
        country = in.readString();
        wallpaper = in.readParcelable(Wallpaper.class.getClassLoader());
        shortDescription = in.readString();
        storeCategories = in.readArrayList(StoreCategory.class.getClassLoader());
        storeUrl = in.readString();
        followers = in.readInt();
        followersList = in.readArrayList(User.class.getClassLoader());
        subdomain = in.readString();
        vat = in.readParcelable(StoreVat.class.getClassLoader());
        primaryAddress = in.readParcelable(PrimaryAddress.class.getClassLoader());
        // The boolean travels as one byte, and any non-zero value reads as true, matching the 1 or
        // 0 written last in writeToParcel.
        visibleInMarketplace = in.readByte() != 0;
    }

    public Store(String id) {
        this.id = id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeList(logotype);
        dest.writeString(currency);
        dest.writeList(products);
        dest.writeString(country);
        dest.writeParcelable(wallpaper, flags);
        dest.writeString(shortDescription);
        dest.writeList(storeCategories);
        dest.writeString(storeUrl);
        dest.writeInt(followers);
        dest.writeList(followersList);
        dest.writeString(subdomain);
        dest.writeParcelable(vat, flags);
        dest.writeParcelable(primaryAddress, flags);
        dest.writeByte((byte) (visibleInMarketplace ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean hasWallpaper() {
        // Needs the wallpaper to have a non-null, non-empty URL, not just to exist.
        return wallpaper != null && wallpaper.getUrl() != null && !wallpaper.getUrl().isEmpty();
    }

    public boolean hasFirstProductUrl() {
        // Checks each link in turn (product list, first product, its image list, first image) so
        // that getFirstProductUrl can index into them without failing.
        return products != null && !products.isEmpty() && products.get(0) != null && products.get(0).getImages() != null && !products.get(0).getImages().isEmpty() && products.get(0).getImages().get(0) != null;
    }

    public String getFirstProductUrl(int size) {
        // Returns an empty string when there is no image, whereas getLogoUrl and
        // getWallpaperThumbnailUrl return null in that case.
        return !hasFirstProductUrl() ? "" : products.get(0).getImages().get(0).getUrl(size);
    }

    public StoreVat getVat() {
        return vat;
    }

    public void setVat(StoreVat vat) {
        this.vat = vat;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setPrimaryAddress(PrimaryAddress primaryAddress) {
        this.primaryAddress = primaryAddress;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }

    public Product getFirstProduct() {
        return products != null && !products.isEmpty() ? products.get(0) : null;
    }

    public void setProducts(ArrayList<Product> products) {
        this.products = products;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Wallpaper getWallpaper() {
        return wallpaper;
    }

    public void setWallpaper(Wallpaper wallpaper) {
        this.wallpaper = wallpaper;
    }

    public String getShortDescription() {
        // Never returns null: a null field gives "", and other values come back trimmed, so "
        // Shoes " gives "Shoes".
        return shortDescription == null ? "" : shortDescription.trim();
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public boolean hasDescription() {
        // Tests the raw field, so a description made only of spaces counts as present here even
        // though getShortDescription returns "" for it.
        return !TextUtils.isEmpty(shortDescription);
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public ArrayList<StoreCategory> getStoreCategories() {
        return storeCategories;
    }

    public void setStoreCategories(ArrayList<StoreCategory> storeCategories) {
        this.storeCategories = storeCategories;
    }

    public int getFollowers() {
        return followers;
    }

    public void setFollowers(int followers) {
        this.followers = followers;
    }

    public boolean isVisibleInMarketplace() {
        return visibleInMarketplace;
    }

    public boolean isFull() {
        // True only when there is at least one product and at least one category.
        return hasProducts() && storeCategories != null && !storeCategories.isEmpty();
    }

    public PrimaryAddress getPrimaryAddress() {
        // Lazily creates an empty address so callers never get null; the first call on a store
        // without an address therefore changes that store.
        if (primaryAddress == null) {
            primaryAddress = new PrimaryAddress();
        }
        return primaryAddress;
    }

    @Override
    public boolean equals(Object o) {
        // Two stores are equal when their ids match, whatever their other fields hold; hashCode
        // and compareTo also use only the id, so sets, maps and sorting agree with each other.
        return o instanceof Store && ((Store) o).getId().equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public static final Creator<Store> CREATOR = new Creator<Store>() {
        @Override
        public Store createFromParcel(Parcel in) {
            return new Store(in);
        }

        @Override
        public Store[] newArray(int size) {
            return new Store[size];
        }
    };

    public boolean hasProducts() {
        return products != null && !products.isEmpty();
    }

    @Override
    public int compareTo(Store another) {
        return id.compareTo(another.getId());
    }

    /**
     * Copies the descriptive fields from another store and keeps this store's id, logo, products,
     * categories, followers list and VAT. Wallpaper and primary address are shared by reference.
     * Because getters are used, shortDescription arrives trimmed and never null, and
     * getPrimaryAddress may first create an empty address on the other store.
     */
    public void copyBaseInfo(Store another) {
        name = another.getName();
        country = another.getCountry();
        description = another.getDescription();
        shortDescription = another.getShortDescription();
        currency = another.getCurrency();
        wallpaper = another.getWallpaper();
        storeUrl = another.getStoreUrl();
        followers = another.getFollowers();
        primaryAddress = another.getPrimaryAddress();
        visibleInMarketplace = another.isVisibleInMarketplace();
        subdomain = another.getSubdomain();
    }

    public boolean hasFollower() {
        return followers != 0;
    }

    /**
     * Create a small copy of the given store with majority of the field nullified.
     * @param another original store
     * @return new instance of light-weight store
     */
    public static Store createLight(Store another) {
        // The result has null logo, products, wallpaper, short description, categories, followers
        // list, VAT and primary address; calling getPrimaryAddress on it will create an empty
        // address.
        Store store = new Store();
        store.id = another.getId();
        store.name = another.getName();
        store.description = another.getDescription();
        store.currency = another.getCurrency();
        store.country = another.getCountry();
        store.followers = another.getFollowers();
        store.subdomain = another.getSubdomain();
        store.visibleInMarketplace = another.isVisibleInMarketplace();
        store.storeUrl = another.getStoreUrl();
        return store;
    }

    public String getCountryName() {
        // Maps the stored country code to a name through the LocaleManager singleton.
        return LocaleManager.getInstance().getCountryNameWithCode(country);
    }

    public boolean hasStoreCategories() {
        return storeCategories != null && !storeCategories.isEmpty();
    }

    public ArrayList<User> getFollowersList() {
        return followersList;
    }

    public void setFollowersList(ArrayList<User> followersList) {
        this.followersList = followersList;
    }

    public boolean hasFollowerList() {
        return followersList != null && !followersList.isEmpty();
    }

    public boolean shouldFetchStoreInfo() {
        // A null or empty country reports that the full store info still has to be fetched, as for
        // a store built only from an id.
        return TextUtils.isEmpty(country);
    }

    public String getTermsAndConditionUrl() {
        // Appends the fixed suffix directly to the raw store URL, with no separator handling.
        return storeUrl + LEGAL_TERMS;
    }

    public String getReturnPolicyUrl() {
        return storeUrl + LEGAL_RETURN_POLICY;
    }

    public String getSubdomain() {
        return subdomain;
    }

    /**
     * Helper methods for logotype.
     **/
    public boolean hasLogo() {
        // Only the first logotype entry is consulted, and it must be non-null and report a URL.
        return logotype != null && !logotype.isEmpty() && logotype.get(0) != null && logotype.get(0).hasUrl();
    }

    /**
     * Return logo image for the given desired size.
     *
     * @param size    preferred size
     * @return url    url to logo image, or null when there is no logo
     */
    public String getLogoUrl(int size) {
        return !hasLogo() ? null : logotype.get(0).getUrl(size);
    }

    public String getWallpaperThumbnailUrl() {
        // Asks the wallpaper for its URL at the fixed size 142 and returns null when there is no
        // wallpaper.
        return wallpaper == null ? null : wallpaper.getUrl(142);
    }

    public String getFollowerCountLabel(Context context) {
        // Zero followers shows the brand-new label instead of a count.
        if (followers == 0) {
            return context.getResources().getString(R.string.label_store_brand_new);
        } else {
            // The count is passed both to pick the plural form and as the format argument, so 3
            // selects the plural form for 3 and also fills 3 into the text.
            return context.getResources().getQuantityString(R.plurals.label_follower_count, followers, followers);
        }
    }
}
