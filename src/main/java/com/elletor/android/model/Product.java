/*
 * Holds one store product as read from JSON through Gson and passed between Android components as
 * a Parcelable, together with the logic run on it when products are listed and edited. Price
 * fields live both on the product and on each Variation, and the setGlobal methods push one value
 * into every variation so the two stay in step. Variation option types and each variation's option
 * list are a second shared structure: updateAttribute and resetOptions either remove an option
 * type together with the option at the same index in every variation, or rebuild both from a
 * default. Static helpers compare an old product against new lists to decide whether variations,
 * images, options or a product list changed.
 */
package com.elletor.android.model;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elletor.android.R;
import com.elletor.android.discover.ProductAttributeTypesManager;
import com.elletor.android.discover.model.ProductAttributeType;
import com.elletor.android.helper.PriceFormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Identity for equals, hashCode and compareTo is the id alone, so two instances with the same id
 * but different content count as equal in sets and maps.
 */
public class Product implements Parcelable, Comparable<Product> {

    public static final String STATUS_PUBLISHED = "published";
    public static final String STATUS_UNPUBLISHED = "unpublished";
    public static final String STATUS_DELETED = "deleted";

    /**
     * Upper bound for isValidPrice, kept as a string so the BigDecimal is built exactly instead of
     * from a double.
     */
    private static final String MAX_PRICE = "99999999.99";
    private static final int MIN_PRICE = 0;

    /**
     * The literal already has two decimals, so setScale with ROUND_UNNECESSARY keeps it unchanged;
     * a literal that needed rounding would throw ArithmeticException while the class loads.
     */
    private static final BigDecimal MAX_VALUE = new BigDecimal(MAX_PRICE).setScale(2, BigDecimal.ROUND_UNNECESSARY);
    private static final BigDecimal MIN_VALUE = new BigDecimal(MIN_PRICE);

    @Expose
    private ArrayList<ProductImage> images;
    @Expose(serialize = false)
    @SerializedName("created_at")
    private String createdAt;
    @Expose
    private String description;
    @Expose
    private String title;
    /**
     * Current price: setGlobalPrice and setGlobalSalePrice keep it equal to originalPrice or
     * salePrice depending on saleActive.
     */
    @Expose(serialize = false)
    private String price;
    @Expose
    private String slug;
    @Expose
    private String status;
    @Expose
    @SerializedName("discovery_category_id")
    private String discoveryCategoryId;
    /**
     * Keyed by attribute class such as "size" or "color"; null until JSON supplies it or
     * setAttribute or updateAttribute creates the map.
     */
    @Expose
    private HashMap<String, ProductAttribute> attributes = null;
    /**
     * Order matters: removeOption assumes index i here matches index i in every variation's
     * options list.
     */
    @Expose
    @SerializedName("variation_option_types")
    private ArrayList<VariationOptionType> variationOptionTypes = null;

    @Expose(serialize = false)
    private String id;
    @Expose(serialize = false)
    private String currency;
    @Expose(serialize = false)
    private double quantity;
    @Expose(serialize = false)
    @SerializedName("store_id")
    private String storeId;
    @Expose(serialize = false)
    @SerializedName("store_name")
    private String storeName;
    @Expose(serialize = false)
    @SerializedName("store_url")
    private String storeUrl;
    @Expose(serialize = false)
    private int likes;
    @Expose(serialize = false)
    @SerializedName("store_subdomain")
    private String storeSubdomain;
    @Expose
    private ArrayList<Variation> variations;
    @Expose
    private ArrayList<StoreCategory> categories;
    /**
     * originalPrice, salePrice and saleActive are the deprecated price fields; saleActive decides
     * which of the two price strings price mirrors.
     */
    @Expose(serialize = false)
    @SerializedName("original_price")
    private String originalPrice;
    @Expose(serialize = false)
    @SerializedName("sale_price")
    private String salePrice;
    @Expose(serialize = false)
    @SerializedName("sale_active")
    private boolean saleActive;

    private String tempId;

    public Product() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Only these four fields are set; currency stays null, so isFull reports false.
     */
    public Product(String id, String storeId, String Title, String storeName) {
        this.id = id;
        this.storeId = storeId;
        title = Title;
        this.storeName = storeName;
    }

    public Product(String productId, String storeId) {
        this.id = productId;
        this.storeId = storeId;
    }

    public Product(String productId) {
        this.id = productId;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public ArrayList<ProductImage> getImages() {
        return images;
    }

    public void setImages(ArrayList<ProductImage> images) {
        this.images = images;
    }

    /**
     * Both patterns use (?s) so the dot also matches newlines, and the lazy .*? stops at the first
     * closing --> or "> so text between two comments or images survives. Example: a<!-- x -->b<img
     * src="p">c becomes abc before Html.fromHtml styles the rest. description must be non-null.
     */
    public Spanned getFormatedDescription() {
        String textToParse = description.replaceAll("(?s)<!--.*?-->", "");
        textToParse = textToParse.replaceAll("(?s)<img.*?src=\".*?\">", "");

        return Html.fromHtml(textToParse);
    }

    public String getRawDescription() {
        String textToParse;

        // Html.escapeHtml is used only above JELLY_BEAN; older levels strip every tag by regex, so
        // there the result is plain text rather than escaped markup.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            textToParse = description.replaceAll("(?s)<!--.*?-->", "");
            textToParse = textToParse.replaceAll("(?s)<img.*?src=\".*?\">", "");

            return Html.escapeHtml(textToParse);
        } else {
            textToParse = description;
            textToParse = textToParse.replaceAll("(?s)<!--.*?-->", "");
            textToParse = textToParse.replaceAll("(?s)<.*?>", "");
            textToParse = textToParse.replaceAll("(?s)<img.*?src=\".*?\">", "");

            return textToParse;
        }
    }


    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Stricter than hasImages: it also requires the first element to be non-null, which
     * getFirstImageUrl needs before calling getUrl.
     */
    public boolean hasImageUrl() {
        return !(images == null || images.isEmpty()) && images.get(0) != null;
    }

    public String getFirstImageUrl(int width) {
        return images.get(0).getUrl(width);
    }

    public String getStoreName() {
        return storeName;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public String getTermsAndConditionUrl() {
        return getStoreUrl() + "/legal/terms";
    }

    public String getReturnPolicyUrl() {
        return getStoreUrl() + "/legal/return-policy";
    }

    public ArrayList<Variation> getVariations() {
        return variations;
    }

    public String getDiscoveryCategoryId() {
        return discoveryCategoryId;
    }

    public boolean hasCategory() {
        return !TextUtils.isEmpty(getDiscoveryCategoryId());
    }


    public void setDiscoveryCategoryId(String categoryId) {
        this.discoveryCategoryId = categoryId;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is the parcel format: readFromParcel reads the same fields in exactly this
     * order, so adding, removing or moving a field means changing both methods together. The
     * attribute map goes out as a count followed by key and parcelable pairs.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(storeId);
        parcel.writeString(title);
        parcel.writeString(price);
        parcel.writeString(currency);
        parcel.writeList(images);
        parcel.writeString(description);
        parcel.writeString(storeName);
        parcel.writeString(storeUrl);
        parcel.writeList(variations);
        parcel.writeString(slug);
        parcel.writeString(status);
        parcel.writeString(createdAt);
        parcel.writeList(categories);
        parcel.writeInt(likes);
        parcel.writeString(tempId);
        parcel.writeString(storeSubdomain);
        parcel.writeString(discoveryCategoryId);
        parcel.writeString(originalPrice);
        parcel.writeString(salePrice);
        parcel.writeByte((byte) (saleActive ? 1 : 0));
        parcel.writeList(variationOptionTypes);
        // A null map is written as count 0, so after a round trip it comes back as an empty map,
        // not null.
        if (attributes == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(attributes.size());
            for (Map.Entry<String, ProductAttribute> e : attributes.entrySet()) {
                parcel.writeString(e.getKey());
                parcel.writeParcelable(e.getValue(), 0);
            }
        }
    }

    /**
     * Each readArrayList gets the element class's loader so the Parcelable elements inside can be
     * re-created.
     */
    protected void readFromParcel(Parcel in) {
        id = in.readString();
        storeId = in.readString();
        title = in.readString();
        price = in.readString();
        currency = in.readString();
        images = in.readArrayList(ProductImage.class.getClassLoader());
        description = in.readString();
        storeName = in.readString();
        storeUrl = in.readString();
        variations = in.readArrayList(Variation.class.getClassLoader());
        slug = in.readString();
        status = in.readString();
        createdAt = in.readString();
        categories = in.readArrayList(StoreCategory.class.getClassLoader());
        likes = in.readInt();
        tempId = in.readString();
        storeSubdomain = in.readString();
        discoveryCategoryId = in.readString();
        originalPrice = in.readString();
        salePrice = in.readString();
        saleActive = in.readByte() != 0;
        variationOptionTypes = in.readArrayList(VariationOptionType.class.getClassLoader());
        // Allocated even for a count of 0, so a product read from a parcel never has null
        // attributes.
        attributes = new HashMap<>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            attributes.put(in.readString(), (ProductAttribute) in.readParcelable(ProductAttribute.class.getClassLoader()));
        }
    }

    /**
     * Uri.encode escapes characters in the slug, such as spaces or slashes, that would otherwise
     * break the path segment.
     */
    public String getProductUrl() {
        return getStoreUrl() + "/product/" + Uri.encode(getSlug());
    }

    public boolean hasExtraImages() {
        return this.images != null && this.images.size() > 1;
    }

    public boolean hasImages() {
        return images != null && !images.isEmpty();
    }

    public String getSlug() {
        return this.slug;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getLikes() {
        return likes;
    }

    public boolean hasLikes() {
        return likes != 0;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    /**
     * Returns true at the first variation with stock above zero or unlimited stock; a null or
     * empty list gives false. The label methods use this to swap the price for an out-of-stock
     * text.
     */
    public boolean isAvailable() {
        boolean availeble = false;
        if (variations != null) {
            for (Variation variation : variations) {
                if (variation.getQuantity() > 0 || variation.isUnlimited()) {
                    availeble = true;
                    break;
                }
            }
        }
        return availeble;
    }

    public ArrayList<StoreCategory> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<StoreCategory> storeCategories) {
        this.categories = storeCategories;
    }

    public void setVariations(ArrayList<Variation> variations) {
        this.variations = variations;
    }

    public String getTempId() {
        return tempId;
    }

    public void setTempId(String tempId) {
        this.tempId = tempId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    @Override
    public boolean equals(Object o) {
        // The argument's id is checked for null first, so a product whose id is null never equals
        // anything, not even another product without an id.
        return o instanceof Product && ((Product) o).getId() != null && ((Product) o).getId().equals(id);

    }

    @Override
    public int hashCode() {
        // Calls hashCode on id directly, so id must be set; duplicate and createDefaultsProduct
        // leave it null.
        return this.id.hashCode();
    }

    @Override
    public int compareTo(Product product) {
        // Plain String order of ids, so "10" sorts before "9".
        return this.id.compareTo(product.getId());
    }

    public static final Creator CREATOR = new Creator() {

        @Override
        public Product createFromParcel(Parcel parcel) {
            return new Product(parcel);
        }

        @Override
        public Product[] newArray(int i) {
            return new Product[i];
        }
    };

    public Product(Parcel parcel) {
        this();
        readFromParcel(parcel);
    }

    /**
     * The id-only constructors leave currency null, so a non-null currency is taken as the sign
     * that the detail fields are filled, e.g. by copyBaseInfo or createDefaultsProduct.
     */
    public boolean isFull() {
        return currency != null;
    }

    /**
     * Copies another product's detail fields into this one while keeping this instance's id,
     * storeId, status, likes, createdAt, tempId and quantity. Images, variations, categories and
     * option types are copied element by element through copy constructors, so later edits to
     * either product's lists do not reach the other; the attributes map is new but its
     * ProductAttribute values are shared. Option types and attributes stay as they were when the
     * source has none.
     */
    public void copyBaseInfo(Product product) {
        this.title = product.getTitle();
        this.storeName = product.getStoreName();
        this.price = product.getPrice();
        this.currency = product.getCurrency();

        this.images = new ArrayList<>();
        if (product.getImages() != null) {
            for (ProductImage productImage : product.getImages()) {
                this.images.add(new ProductImage(productImage));
            }
        }

        this.description = product.getDescription();
        this.storeUrl = product.getStoreUrl();

        this.variations = new ArrayList<>();

        // The source's variations list must be non-null here, as it is iterated without the null
        // check used for images and categories.
        for (Variation var : product.getVariations()) {
            this.variations.add(new Variation(var));
        }

        this.slug = product.getSlug();
        this.storeName = product.getStoreName();
        this.storeSubdomain = product.getStoreSubdomain();
        this.discoveryCategoryId = product.getDiscoveryCategoryId();

        //Deprecated price params
        this.originalPrice = product.originalPrice;
        this.salePrice = product.salePrice;
        this.saleActive = product.saleActive;

        // categories ends up as an empty list, never null, when the source has none.
        this.categories = new ArrayList<>();
        if (product.getCategories() != null) {
            this.categories = new ArrayList<>();
            for (StoreCategory cat : product.getCategories()) {
                this.categories.add(new StoreCategory(cat));
            }
        }

        if (product.getVariationOptionTypes() != null) {
            variationOptionTypes = new ArrayList<>();
            for (VariationOptionType type : product.getVariationOptionTypes()) {
                variationOptionTypes.add(new VariationOptionType(type));
            }
        }

        if (product.getAttributes() != null) {
            this.attributes = new HashMap<>();
            for (Map.Entry<String, ProductAttribute> s : product.getAttributes().entrySet()) {
                this.attributes.put(s.getKey(), s.getValue());
            }
        }
    }

    public String getStoreSubdomain() {
        return storeSubdomain;
    }

    public boolean isVisible() {
        return STATUS_PUBLISHED.equals(status);
    }

    public String getPrice() {
        return price;
    }

    public ArrayList<String> getImageUrls() {
        ArrayList<String> urlList = new ArrayList<>();

        for (ProductImage image : images) {
            // Every URL is requested at the fixed width 584; images must be non-null.
            urlList.add(image.getUrl(584));
        }

        return urlList;
    }

    public ProductImage getFirstImage() {
        //TODO: clients should handle null images. This value should not be null
        return images == null ? null : images.get(0);
    }

    public boolean hasLowQuantity() {
        // Only the first variation is consulted; any others are ignored.
        return !(variations == null || variations.isEmpty()) && variations.get(0) != null && variations.get(0).hasLowQuantity();
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    private void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    private void setStoreSubdomain(String storeSubdomain) {
        this.storeSubdomain = storeSubdomain;
    }

    /**
     * Builds an unsaved copy: id stays null and tempId gets the current time as a local key.
     * images, variations and categories are handed over by reference, so the copy shares those
     * lists and their elements with this product, whereas option types are deep-copied and
     * attributes get a new map over shared values.
     */
    public Product duplicate() {
        Product product = new Product();
        product.setTempId(String.valueOf(System.currentTimeMillis()));
        product.setStoreId(this.storeId);
        product.setTitle(this.title);
        product.setCurrency(this.currency);
        product.setQuantity(this.quantity);
        product.setImages(this.images);
        product.setDescription(this.description);
        product.setStoreName(this.storeName);
        product.setStoreUrl(this.storeUrl);
        product.setVariations(this.variations);
        product.setSlug(this.slug);
        product.setStatus(this.status);
        product.setCreatedAt(this.storeId);
        product.setCategories(this.categories);
        product.setLikes(this.likes);
        product.setStoreSubdomain(this.storeSubdomain);
        product.setDiscoveryCategoryId(this.discoveryCategoryId);
        product.price = price;

        //Deprecated price params
        product.originalPrice = originalPrice;
        product.salePrice = salePrice;
        product.saleActive = saleActive;

        if (variationOptionTypes != null) {
            product.variationOptionTypes = new ArrayList<>();
            for (VariationOptionType type : variationOptionTypes) {
                product.variationOptionTypes.add(new VariationOptionType(type));
            }
        }

        if (attributes != null) {
            product.attributes = new HashMap<>();
            for (Map.Entry<String, ProductAttribute> s : this.attributes.entrySet()) {
                product.attributes.put(s.getKey(), s.getValue());
            }
        }

        return product;
    }

    /*
    * Deprecated price methods */

    @Deprecated
    public String getOriginalPrice() {
        // Falls back to price when no separate original price was received, so the result is empty
        // only when both fields are.
        return TextUtils.isEmpty(originalPrice) ? price : originalPrice;
    }

    @Deprecated
    public boolean isSaleActive() {
        return saleActive;
    }

    @Deprecated
    public String getSalePrice() {
        return salePrice;
    }

    /**
     * An empty salePrice returns "" before availability is checked, so no out-of-stock text
     * appears here in that case; otherwise out-of-stock wins over the price when
     * showLabelIfOutOfStock is set. An empty userCurrency selects getPriceWithUsersCurrency, any
     * other value is passed to getPriceWithCurrency.
     */
    public String getSalePriceLabel(Context context, String userCurrency, boolean formatPriceToDisplayInCheckout, boolean showLabelIfOutOfStock) {
        if (TextUtils.isEmpty(salePrice)) {
            return "";
        }

        if (showLabelIfOutOfStock && !isAvailable()) {
            //Hide price in case of out of stock
            return context.getString(R.string.label_out_of_stock);
        }
        if (TextUtils.isEmpty(userCurrency)) {
            return PriceFormatHelper.getPriceWithUsersCurrency(context, currency, salePrice, formatPriceToDisplayInCheckout);
        } else {
            return PriceFormatHelper.getPriceWithCurrency(context, currency, salePrice, userCurrency, formatPriceToDisplayInCheckout);
        }
    }

    /**
     * Same order of checks as getSalePriceLabel, but the amount comes from getOriginalPrice.
     */
    public String getOriginalPriceLabel(Context context, String userCurrency, boolean formatPriceToDisplayInCheckout, boolean showLabelIfOutOfStock) {
        String priceToShow = getOriginalPrice();

        if (TextUtils.isEmpty(priceToShow)) {
            return "";
        }

        if (showLabelIfOutOfStock && !isAvailable()) {
            //Hide price in case of out of stock
            return context.getString(R.string.label_out_of_stock);
        }
        if (TextUtils.isEmpty(userCurrency)) {
            return PriceFormatHelper.getPriceWithUsersCurrency(context, currency, priceToShow, formatPriceToDisplayInCheckout);
        } else {
            return PriceFormatHelper.getPriceWithCurrency(context, currency, priceToShow, userCurrency, formatPriceToDisplayInCheckout);
        }
    }

    /**
     * originalPrice always takes the new value, while price follows only when no sale is active,
     * because during a sale price mirrors salePrice. variations must be non-null.
     */
    public void setGlobalPrice(String price) {
        if (!saleActive) this.price = price;
        this.originalPrice = price;

        for (Variation variation : variations) {
            variation.setOriginalPrice(price);
        }
    }

    /**
     * Mirror of setGlobalPrice: price follows salePrice only while a sale is active.
     */
    public void setGlobalSalePrice(String salePrice) {
        this.salePrice = salePrice;
        if (saleActive) price = salePrice;

        for (Variation variation : variations) {
            variation.setSalePrice(salePrice);
        }
    }

    /**
     * Only the flags change here; price is not recalculated. turnVariationPricesOff therefore sets
     * the flag first, then both prices.
     */
    public void setGlobalSaleActive(boolean saleActive) {
        this.saleActive = saleActive;

        for (Variation variation : variations) {
            variation.setSaleActive(saleActive);
        }

    }

    // End of deprecated methods

    public void setVariationOptionTypes(ArrayList<VariationOptionType> variationOptionTypes) {
        this.variationOptionTypes = variationOptionTypes;
    }

    public static boolean isValidPrice(BigDecimal bigDecimal) {
        // Accepts 0 through 99999999.99 inclusive; BigDecimal.compareTo ignores scale, so 5.5 and
        // 5.50 are treated alike. Example: 100000000.00 compares as 1 against MAX_VALUE and -0.01
        // as -1 against MIN_VALUE, so both are rejected, while 0 and 99999999.99 pass.
        return !(bigDecimal.compareTo(MAX_VALUE) == 1 || bigDecimal.compareTo(MIN_VALUE) == -1);
    }

    /**
     * Returns null when there are no variations. The first unlimited variation ends the loop with
     * the unlimited text whatever the others hold; otherwise quantities are summed, e.g. 3 and 4
     * give the in-stock text formatted with 7.
     */
    public static String getQuantityString(Context context, Product product) {

        int totalQty = 0;
        if (product.getVariations() == null || product.getVariations().size() < 1) {
            return null;
        }

        for (Variation variation : product.getVariations()) {
            if (variation.isUnlimited()) {
                return context.getString(R.string.merchant_products_qty_unlimited);
            } else {
                totalQty += variation.getQuantity();
            }
        }
        return context.getString(R.string.merchant_products_in_stock, totalQty);

    }

    public static String getVariationsString(Context context, Product product) {
        // A single variation also yields null, so the count text exists only for two or more.
        if (product.getVariations() == null || product.getVariations().size() < 2) {
            return null;
        }

        int variationsCount = product.getVariations().size();

        return context.getResources().getString(R.string.merchant_products_variations, variationsCount);
    }

    /**
     * Each variation's original price, sale price and sale flag go into a JsonObject, and the
     * HashSet keeps one entry per distinct triple because JsonObject compares by its members. Two
     * variations both at "10.00", no sale price and sale off give one entry and so false; a
     * difference in any of the three gives two entries and true. An empty list gives size 0 and
     * therefore true.
     */
    public static boolean hasDifferentPricePerVariation(ArrayList<Variation> variations) {
        Set<JsonObject> priceList = new HashSet<>();
        for (Variation variation : variations) {
            JsonObject json = new JsonObject();
            json.addProperty("originalPrice", variation.getOriginalPrice());
            json.addProperty("salePrice", variation.getSalePrice());
            json.addProperty("saleActive", variation.isSaleActive());
            priceList.add(json);
        }

        return priceList.size() == 1 ? false : true;
    }

    /**
     * Keys the new list by id; repeated ids collapse into one entry, so the map can be smaller
     * than the list.
     */
    public static boolean differ(ArrayList<Product> oldProducts, ArrayList<Product> products) {
        HashMap<String, Product> newProductMap = new HashMap<>();
        for (Product product : products) {
            newProductMap.put(product.getId(), product);
        }

        return differ(oldProducts, newProductMap);
    }

    /**
     * Compares ids only, never contents. A null old list differs when the map is non-empty; a size
     * mismatch differs; with equal sizes it differs once any old id is missing. Example: old ids
     * [a, b] against {a, b} gives false, against {a, c} gives true.
     */
    public static boolean differ(ArrayList<Product> oldProducts, HashMap<String, Product> products) {

        if (oldProducts == null) {
            return products.size() > 0;
        }

        if (oldProducts.size() == products.size()) {
            for (Product product : oldProducts) {
                if (!products.containsKey(product.getId())) {
                    return true;
                }
            }
        } else return true;

        return false;
    }

    /**
     * The result is published, with empty title and description, the given currency, empty image
     * and category lists, empty color and size attributes, one default option type and one
     * variation. Option types are set on the product before Variation.createNewVariation receives
     * it and the same list, so the variation is built against the finished option setup.
     */
    public static Product createDefaultsProduct(String currency) {
        Product emptyProduct = new Product();
        emptyProduct.setTitle("");
        emptyProduct.setDescription("");
        emptyProduct.setStatus(Product.STATUS_PUBLISHED);
        emptyProduct.setCurrency(currency);
        emptyProduct.setImages(new ArrayList<ProductImage>());
        emptyProduct.setCategories(new ArrayList<StoreCategory>());

        emptyProduct.setAttribute("color", new ProductAttribute());
        emptyProduct.setAttribute("size", new ProductAttribute());

        ArrayList<VariationOptionType> defaultOptions = new ArrayList<>();
        defaultOptions.add(VariationOptionType.createDefault());

        emptyProduct.setVariationOptionTypes(defaultOptions);

        ArrayList<Variation> defaultVariations = new ArrayList<>();
        defaultVariations.add(Variation.createNewVariation(emptyProduct, defaultOptions, false, true));
        emptyProduct.setVariations(defaultVariations);

        return emptyProduct;
    }

    /**
     * Reordering counts as a change: each old variation must be found by indexOf at the same index
     * in the new list, then hasDifferentValues compares their values. With exactly one variation
     * on each side indexOf is skipped, so a replaced single variation is judged by its values
     * alone. Once the old list exists, newVariations must be non-null.
     */
    public static boolean hasVariationsChanged(Product oldProduct, ArrayList<Variation> newVariations) {
        if (oldProduct.getVariations() == null) {
            return newVariations != null && newVariations.size() > 0;
        } else if (oldProduct.getVariations().size() == newVariations.size()) {
            if (oldProduct.getVariations().size() == 1 && newVariations.size() == 1) {
                return Variation.hasDifferentValues(oldProduct.getVariations().get(0), newVariations.get(0));
            }

            for (int a = 0; a < oldProduct.getVariations().size(); a++) {
                Variation oldVariation = oldProduct.getVariations().get(a);
                int newVariationIndex = newVariations.indexOf(oldVariation);

                // indexOf relies on Variation.equals; a missing variation gives -1, which never
                // equals a, so this returns true before get could be called with -1.
                if (newVariationIndex != a) {
                    return true;
                }

                Variation newVariation = newVariations.get(newVariationIndex);
                if (Variation.hasDifferentValues(newVariation, oldVariation)) {
                    return true;
                }
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Positional comparison through ProductImage.equals, so the same images in a new order count
     * as new. A null new list counts as new only when old images exist.
     */
    public static boolean hasNewImages(Product oldProduct, ArrayList<ProductImage> newImages) {
        if (oldProduct.getImages() == null) {
            return newImages != null && newImages.size() > 0;
        }

        if ((newImages == null && oldProduct.images.size() > 0) ||
                (newImages != null && oldProduct.images.size() != newImages.size())) {
            return true;
        }

        for (int a = 0; a < oldProduct.images.size(); a++) {
            ProductImage oldImage = oldProduct.images.get(a);
            ProductImage newImage = newImages.get(a);

            if (!oldImage.equals(newImage)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasDifferentPricePerVariation() {
        return hasDifferentPricePerVariation(variations);
    }

    /**
     * Collapses per-variation pricing onto the first variation's values. Example: sale on,
     * original "10.00", sale "8.00": the flag becomes true, setGlobalPrice stores originalPrice
     * 10.00 but leaves price, then setGlobalSalePrice sets salePrice to 8.00 everywhere and price
     * to 8.00.
     */
    public void turnVariationPricesOff() {
        Variation oneVariation = variations.get(0);
        setGlobalSaleActive(oneVariation.isSaleActive());
        setGlobalPrice(oneVariation.getOriginalPrice());
        setGlobalSalePrice(oneVariation.getSalePrice());
    }

    public boolean hasSingleVariation() {
        // True only for exactly one non-null variation whose title is empty.
        return variations != null && variations.size() == 1 && variations.get(0) != null
                && TextUtils.isEmpty(variations.get(0).getTitle());
    }

    public boolean hasVariations() {
        return variations != null && !variations.isEmpty();
    }

    public ArrayList<VariationOptionType> getVariationOptionTypes() {
        return variationOptionTypes;
    }

    public int getVariationOptionCount() {
        return variationOptionTypes == null ? 0 : variationOptionTypes.size();
    }

    public HashMap<String, ProductAttribute> getAttributes() {
        return attributes;
    }

    /**
     * Stores the attribute, then trims options: when a matching option type is the only one,
     * options and variations are rebuilt from the default, otherwise the option of that class, if
     * present, is removed with its entry in every variation. Example: with options [size] and type
     * "size" the product falls back to one default option and one variation; with [size, color]
     * only the size option goes.
     */
    public void updateAttribute(String type, ProductAttribute attribute) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        attributes.put(type, attribute);
        if (hasOptionOfType(type) && variationOptionTypes.size() == 1) {
            resetOptions();
        } else {
            removeOption(type);
        }
    }

    /**
     * Matches option types to attributeClass through ProductAttributeTypesManager, so types the
     * manager does not know never match. The loop breaks right after removing, so the index shift
     * from remove is never seen, and no match leaves everything unchanged.
     */
    private void removeOption(String attributeClass) {
        for (int i = 0; i < variationOptionTypes.size(); i++) {
            VariationOptionType option = variationOptionTypes.get(i);
            ProductAttributeType attributeType = ProductAttributeTypesManager.get().getProductAttributeType(option.getId());

            if (attributeType != null && attributeClass.equals(attributeType.getAttributeClass())) {
                variationOptionTypes.remove(i);

                for (Variation variation : variations) {
                    variation.getOptions().remove(i);
                }
                break;
            }
        }
    }

    /**
     * Falls back to a full reset when removal would leave no option: one option or fewer, or both
     * flags set with exactly two. Example: [size, color] removing both resets; three types
     * removing both leaves the third; [size, color] removing only size leaves [color].
     */
    public void resetOptions(boolean removeSize, boolean removeColor) {
        if (!removeColor && !removeSize) return;

        if (variationOptionTypes.size() > 1 && (!removeSize || !removeColor || variationOptionTypes.size() > 2)) {
            if (removeSize) removeOption("size");
            if (removeColor) removeOption("color");
        } else {
            resetOptions();
        }
    }

    /**
     * Assigns new lists instead of clearing the old ones, so lists shared with another product
     * through duplicate are left untouched.
     */
    private void resetOptions() {
        variationOptionTypes = new ArrayList<>();
        variationOptionTypes.add(VariationOptionType.createDefault());

        variations = new ArrayList<>();
        variations.add(Variation.createNewVariation(this, variationOptionTypes, false, true));
    }

    public void setAttribute(String type, ProductAttribute attribute) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        attributes.put(type, attribute);
    }

    public ProductAttribute getAttribute(String type) {
        return attributes == null ? null : attributes.get(type);
    }

    public boolean hasAttribute(String type) {
        // An entry present in the map still counts as absent while its name is null or empty.
        return attributes != null && attributes.get(type) != null && !TextUtils.isEmpty(attributes.get(type).getName());
    }

    /**
     * Option types reach attribute classes only through ProductAttributeTypesManager; an id the
     * manager returns null for is skipped.
     */
    public boolean hasOptionOfType(String type) {
        if (variationOptionTypes == null) {
            return false;
        } else {
            for (VariationOptionType option : variationOptionTypes) {
                ProductAttributeType attributeType = ProductAttributeTypesManager.get().getProductAttributeType(option.getId());
                if (attributeType != null && type.equals(attributeType.getAttributeClass())) {
                    return true;
                }
            }
        }
        return false;
    }

    public VariationOptionType getOptionOfType(String type) {
        if (variationOptionTypes == null) {
            return null;
        } else {
            for (VariationOptionType option : variationOptionTypes) {
                ProductAttributeType attributeType = ProductAttributeTypesManager.get().getProductAttributeType(option.getId());
                if (attributeType != null && type.equals(attributeType.getAttributeClass())) {
                    return option;
                }
            }
        }
        return null;
    }

    public boolean hasAttributes() {
        // Only the "size" and "color" entries are consulted; other keys do not make this true.
        return attributes != null && !attributes.isEmpty() && (hasAttribute("size") || hasAttribute("color"));
    }

    /**
     * Same rules as hasVariationsChanged applied to option types: position-sensitive through
     * indexOf and VariationOptionType.equals, direct value comparison for a single option on each
     * side, and any size difference counts as a change.
     */
    public static boolean hasOptionsChanged(Product oldProduct, ArrayList<VariationOptionType> newOptionTypes) {
        if (oldProduct.getVariationOptionTypes() == null) {
            return newOptionTypes != null && newOptionTypes.size() > 0;
        } else if (oldProduct.getVariationOptionTypes().size() == newOptionTypes.size()) {
            if (oldProduct.getVariationOptionTypes().size() == 1 && newOptionTypes.size() == 1) {
                return VariationOptionType.hasDifferentValues(oldProduct.getVariationOptionTypes().get(0), newOptionTypes.get(0));
            }

            for (int a = 0; a < oldProduct.getVariationOptionTypes().size(); a++) {
                VariationOptionType oldOption = oldProduct.getVariationOptionTypes().get(a);
                int newOptionIndex = newOptionTypes.indexOf(oldOption);

                if (newOptionIndex != a) {
                    return true;
                }

                VariationOptionType newOption = newOptionTypes.get(newOptionIndex);
                if (VariationOptionType.hasDifferentValues(newOption, oldOption)) {
                    return true;
                }
            }
        } else {
            return true;
        }

        return false;
    }
}
