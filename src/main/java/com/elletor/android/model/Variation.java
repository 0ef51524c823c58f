/*
 * Models one product variation: an id, its stock (an unlimited flag or a quantity), original and
 * sale prices kept as strings, and an ordered list of name/value options. It moves between Android
 * components through Parcel and is read from and written to JSON through Gson's exposed fields.
 * createNewVariation gives a new variation a "NEW:"-prefixed id, and fixApiProperties later clears
 * that id, and the quantity of an unlimited variation. Display methods build styled labels and
 * price text from the same fields through PriceFormatHelper and LocaleManager. hasDifferentValues
 * compares two variations, and areVariationsValid checks a whole list.
 */
package com.elletor.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.text.style.TextAppearanceSpan;

import com.crashlytics.android.Crashlytics;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elletor.android.R;
import com.elletor.android.discover.ProductAttributeTypesManager;
import com.elletor.android.discover.model.ProductAttributeType;
import com.elletor.android.helper.PriceFormatHelper;
import com.elletor.android.manager.LocaleManager;

import io.fabric.sdk.android.Fabric;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.Set;

public class Variation implements Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two methods must change
     * together or every later field is misread; quantity goes through readValue so a null quantity
     * survives the round trip.
     */
    protected Variation(Parcel in) {
        title = in.readString();
        unlimited = in.readByte() != 0;
        id = in.readString();
        quantity = (Integer) in.readValue(Integer.class.getClassLoader());
        originalPrice = in.readString();
        salePrice = in.readString();
        saleActive = in.readByte() != 0;
        // Each list element is rebuilt through Option.CREATOR, found via Option's class loader.
        options = in.readArrayList(Option.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeByte((byte) (unlimited ? 1 : 0));
        dest.writeString(id);
        dest.writeValue(quantity);
        dest.writeString(originalPrice);
        dest.writeString(salePrice);
        dest.writeByte((byte) (saleActive ? 1 : 0));
        dest.writeList(options);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Variation> CREATOR = new Creator<Variation>() {
        @Override
        public Variation createFromParcel(Parcel in) {
            return new Variation(in);
        }

        @Override
        public Variation[] newArray(int size) {
            return new Variation[size];
        }
    };

    /**
     * One name/value pair of a variation; equals and hashCode both use name and value, so list
     * lookups such as indexOf match on the pair, not on the name alone.
     */
    public static class Option implements Parcelable {
        @Expose
        private String name;

        @Expose
        private String value;

        public Option() {
        }

        public Option(String name, String value) {
            this.name = name;
            this.value = value;
        }

        protected Option(Parcel in) {
            name = in.readString();
            value = in.readString();
        }

        /**
         * Copies the two strings into a new Option, so the copy can be edited without changing the
         * source option.
         */
        public Option(Option option) {
            this.name = option.getName();
            this.value = option.getValue();
        }

        public Option(ProductAttribute productAttribute) {
            this.name = productAttribute.getName();
            this.value = productAttribute.getValue();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(value);
        }

        public static final Creator<Option> CREATOR = new Creator<Option>() {
            @Override
            public Option createFromParcel(Parcel in) {
                return new Option(in);
            }

            @Override
            public Option[] newArray(int size) {
                return new Option[size];
            }
        };

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public int hashCode() {
            // Sums the two string hashes, counting null as 0; equal options have equal fields and
            // therefore equal sums, which keeps hashing consistent with equals.
            return (name != null ? name.hashCode() : 0) + (value != null ? value.hashCode() : 0);
        }

        @Override
        public String toString() {
            // Returns only the name, so anything that shows an Option through toString displays
            // its name alone.
            return name;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Option) {
                Option other = (Option) o;
                return TextUtils.equals(other.name, this.name) &&
                        TextUtils.equals(other.value, this.value);
            } else {
                // For a non-Option argument or null, this falls back to Object.equals, which
                // compares identity and so yields false.
                return super.equals(o);
            }
        }

        /**
         * A blank option with an empty name and a null value; isValid is false for it, so
         * areVariationsValid rejects the variation until a name is set.
         */
        public static Option createDefault() {
            return new Option("", null);
        }

        public static Option createDefault(ProductAttribute productAttribute) {
            return new Option(productAttribute.getName(), productAttribute.getValue());
        }

        /**
         * Only the name is checked; a null or empty value still counts as valid.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(name);
        }

        /**
         * True when either the name or the value differs; TextUtils.equals treats two nulls as
         * equal and a null and a non-null as different.
         */
        public static boolean hasDifferentValues(Option oldOption, Option option) {
            return !TextUtils.equals(oldOption.getName(), option.getName()) ||
                    !TextUtils.equals(oldOption.getValue(), option.getValue());
        }
    }

    public static final int MIN_QTY = 0;
    /**
     * Short.MAX_VALUE, which is 32767.
     */
    public static final int MAX_QTY = Short.MAX_VALUE;
    /**
     * hasLowQuantity uses a strict less-than against this, so only quantities 1 to 4 count as low.
     */
    public static final int MAX_QUANTITY_LEFT = 5;

    @Expose
    private String id;

    @Expose
    private boolean unlimited;

    /**
     * Nullable. getQuantity reports null as -1, and fixApiProperties sets it to null for unlimited
     * variations.
     */
    @Expose
    private Integer quantity;

    /**
     * Prices are strings; isPriceValid reads them as whole numbers of the currency's minor units.
     */
    @Expose
    @SerializedName("original_price")
    private String originalPrice;

    @Expose
    @SerializedName("sale_price")
    private String salePrice;

    @Expose
    @SerializedName("sale_active")
    private boolean saleActive;

    @Expose
    private ArrayList<Option> options;

    /**
     * serialize = false lets Gson read the title from JSON but never write it out.
     */
    @Expose(serialize = false)
    private String title;

    /**
     * Not exposed to Gson and not parcelled; only areVariationsValid sets it to true.
     */
    private boolean duplicate;

    /**
     * Marks ids created on the device; hasDummyId and fixApiProperties test for it.
     */
    private static final String NEW_ID_PREFIX = "NEW:";

    public Variation() {
    }

    /**
     * Copies every field except duplicate and builds fresh Option objects. options is always
     * non-null afterwards: it is empty when the source had none.
     */
    public Variation(Variation variation) {
        this.title = variation.title;
        this.unlimited = variation.unlimited;
        this.id = variation.id;
        this.quantity = variation.quantity;
        this.originalPrice = variation.originalPrice;
        this.salePrice = variation.salePrice;
        this.saleActive = variation.saleActive;
        this.options = new ArrayList<>();
        if (variation.getOptions() != null) {
            for (Option option : variation.getOptions()) {
                this.options.add(new Option(option));
            }
        }
    }


    public void setUnlimited(boolean unlimited) {
        this.unlimited = unlimited;
    }

    public String getTitle() {
        return title;
    }

    public boolean isUnlimited() {
        return unlimited;
    }

    public String getId() {
        return id;
    }

    public boolean hasQuantity() {
        return quantity != null;
    }

    public int getQuantity() {
        // -1 stands for "no quantity set", which areVariationsValid accepts as its lowest allowed
        // value.
        return quantity != null ? quantity.intValue() : -1;
    }

    public boolean isAvailable() {
        // A limited variation with a null quantity gets -1 here and so counts as unavailable.
        return unlimited || getQuantity() > 0;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    /**
     * Each segment records its start before appending, so each TextAppearanceSpan covers only its
     * own text. The result is the uppercased title, then either the out-of-stock text or, for 1 to
     * 4 items, the "left" count.
     */
    public SpannableStringBuilder getDisplayLabel(Context context) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int start;
        if (title != null) {
            start = builder.length();
            builder.append(title.toUpperCase());
            builder.setSpan(new TextAppearanceSpan(context, R.style.black_large), start,
                    builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (!isAvailable()) { // out of stock
            builder.append(" ");
            start = builder.length();
            builder.append(context.getString(R.string.label_out_of_stock));
            builder.setSpan(new TextAppearanceSpan(context, R.style.grey_medium), start,
                    builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            if (hasLowQuantity()) {
                builder.append(" ");
                start = builder.length();
                // The quantity is passed both as the plural count and as the format argument; for
                // example, 3 selects the plural form for 3 and inserts the number 3.
                builder.append(context.getResources().getQuantityString(R.plurals.variation_quantity_left, getQuantity(), getQuantity()));
                builder.setSpan(new TextAppearanceSpan(context, R.style.grey_medium), start,
                        builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    public SpannableStringBuilder getDisplayPrice(Context context, String productCurrency) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String originalPriceLabel;
        String salePriceLabel;

        // Both labels use the user's currency code as the displayed currency, with rounding on and
        // sold-out text off, so they never show the out-of-stock text.
        originalPriceLabel = getOriginalPriceLabel(context, productCurrency,
                LocaleManager.getInstance().getUserCurrencyCode(context),
                true, false);

        salePriceLabel = getSalePriceLabel(context, productCurrency,
                LocaleManager.getInstance().getUserCurrencyCode(context),
                true, false);

        builder.append(originalPriceLabel);
        // A sale label only appears when the sale is active and salePrice is non-empty; the
        // original price is then struck through and the sale price follows it.
        if (saleActive && !TextUtils.isEmpty(salePriceLabel)) {
            // The strikethrough is set before the sale text is appended, so it covers only the
            // original price; SPAN_EXCLUSIVE_EXCLUSIVE keeps it from growing over text appended
            // later.
            builder.setSpan(new StrikethroughSpan(), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(" ");
            builder.append(salePriceLabel);
        }

        return builder;
    }

    /**
     * Identity is the id alone: variations with the same id are equal whatever their prices, stock
     * or options, and two variations with null ids are equal too.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Variation variation = (Variation) o;

        if (id != null ? !id.equals(variation.id) : variation.id != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Builds a variation with a dummy id and unlimited stock. When pricing is not per variation
     * and the product already has variations, it copies the first variation's prices so all
     * variations share them. It adds one option per option type, in the same order.
     */
    public static Variation createNewVariation(Product product,
                                              ArrayList<VariationOptionType> variationOptionTypes,
                                              boolean showVariationPricing,
                                              boolean prefillAttribute) {
        Variation variation = new Variation();
        variation.assignUniqueDummyId();
        variation.setUnlimited(true);
        if (!showVariationPricing && product.hasVariations()) {
            Variation firstVariation = product.getVariations().get(0);
            variation.originalPrice = firstVariation.originalPrice;
            variation.saleActive = firstVariation.saleActive;
            variation.salePrice = firstVariation.salePrice;
        }

        variation.options = new ArrayList<>();
        for (VariationOptionType variationOptionType : variationOptionTypes) {
            ProductAttributeType productAttributeType = ProductAttributeTypesManager.get().getProductAttributeType(variationOptionType.getId());
            // An option is prefilled from the product only when prefillAttribute is set, the
            // manager knows the type id and the product has an attribute of that class; otherwise
            // it is blank.
            if (!prefillAttribute || productAttributeType == null ||
                    !product.hasAttribute(productAttributeType.getAttributeClass())) {
                variation.options.add(Option.createDefault());
            } else {
                variation.options.add(Option.createDefault(product.getAttribute(productAttributeType.getAttributeClass())));
            }
        }

        return variation;
    }

    public void assignUniqueDummyId() {
        // The id is the prefix followed by the current time in milliseconds, so two calls within
        // the same millisecond produce the same id.
        setId(NEW_ID_PREFIX + String.valueOf(System.currentTimeMillis()));
    }

    public boolean hasDummyId() {
        return id != null && id.startsWith(NEW_ID_PREFIX);
    }

    /**
     * Sets quantity to null when unlimited and clears a dummy id, leaving server-assigned ids
     * untouched.
     */
    public void fixApiProperties() {
        if (isUnlimited()) {
            setQuantity(null);
        }

        if (hasDummyId()) {
            setId(null);
        }
    }

    public static boolean hasDifferentValues(Variation oldVariation, Variation newVariation) {
        // Quantities are compared through getQuantity, so null on both sides (-1 and -1) counts as
        // equal. Because && binds tighter than ||, the sale price is compared only when the old
        // variation's sale is active, while the options check runs in every case.
        return oldVariation.isUnlimited() != newVariation.isUnlimited() ||
                oldVariation.getQuantity() != newVariation.getQuantity() ||
                !TextUtils.equals(oldVariation.getOriginalPrice(), newVariation.getOriginalPrice()) ||
                oldVariation.isSaleActive() != newVariation.isSaleActive() ||
                (oldVariation.isSaleActive() && !TextUtils.equals(oldVariation.getSalePrice(), newVariation.getSalePrice()) ||
                        hasDifferentValues(oldVariation.getOptions(), newVariation.getOptions()));
    }

    /**
     * A null old list matches a null or empty new list, and differing sizes count as a change.
     * With one option on each side, the two options are compared directly. Otherwise each old
     * option must sit at the same index in the new list, so old [A, B] against new [B, A] gives
     * index 1 for A and reports a change.
     */
    private static boolean hasDifferentValues(ArrayList<Option> oldOptions, ArrayList<Option> options) {
        if (oldOptions == null) {
            if (options != null && options.size() > 0) {
                return true;
            }
        } else {
            if (oldOptions.size() != options.size()) {
                return true;
            } else if (oldOptions.size() == 1 && options.size() == 1) {
                Option oldOption = oldOptions.get(0);
                Option option = options.get(0);
                return Option.hasDifferentValues(oldOption, option);
            } else {
                for (int i = 0; i < oldOptions.size(); i++) {
                    // check for same order in options
                    Option oldOption = oldOptions.get(i);
                    // indexOf uses Option.equals, so an old option whose value was edited is not
                    // found and returns -1, which counts as a change.
                    int index = options.indexOf(oldOption);
                    if (index != i) {
                        return true;
                    } else {
                        Option option = options.get(index);
                        if (Option.hasDifferentValues(option, oldOption)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public boolean hasLowQuantity() {
        return quantity != null && quantity > 0 && quantity < MAX_QUANTITY_LEFT;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public String getSalePrice() {
        return salePrice;
    }

    public boolean isSaleActive() {
        return saleActive;
    }

    /**
     * Returns an empty string when there is no sale price, and this check comes before the
     * sold-out check. If showSoldOut is set and the variation is unavailable, returns the
     * out-of-stock text. Otherwise formats in the user's currency when displayedCurrency is empty,
     * or in displayedCurrency when it is given.
     */
    public String getSalePriceLabel(Context context, String productCurrency,
                                    String displayedCurrency, boolean roundPrice,
                                    boolean showSoldOut) {
        String saleLabel = "";
        if (TextUtils.isEmpty(this.salePrice)) {
            return saleLabel;
        }

        if (showSoldOut && !isAvailable()) {
            saleLabel = context.getString(R.string.label_out_of_stock);
        } else if (TextUtils.isEmpty(displayedCurrency)) {
            saleLabel = PriceFormatHelper.getPriceWithUsersCurrency(context, productCurrency,
                    this.salePrice, roundPrice);
        } else {
            saleLabel = PriceFormatHelper.getPriceWithCurrency(context, productCurrency, this.salePrice, displayedCurrency,
                    roundPrice);
        }
        return saleLabel;
    }

    /**
     * Follows the same rules as getSalePriceLabel, applied to the original price.
     */
    public String getOriginalPriceLabel(Context context, String productCurrency,
                                        String displayedCurrency, boolean roundPrice,
                                        boolean showSoldOut) {
        String label = "";
        String priceString = getOriginalPrice();
        if (TextUtils.isEmpty(priceString)) {
            return label;
        }

        if (showSoldOut && !isAvailable()) {
            label = context.getString(R.string.label_out_of_stock);
        } else if (TextUtils.isEmpty(displayedCurrency)) {
            label = PriceFormatHelper.getPriceWithUsersCurrency(context, productCurrency,
                    priceString, roundPrice);
        } else {
            label = PriceFormatHelper.getPriceWithCurrency(context, productCurrency, priceString, displayedCurrency,
                    roundPrice);
        }
        return label;
    }


    /**
     * Builds unformatted numbers from BigDecimal.toPlainString, with the original price struck
     * through when an active sale follows it. Returns null when there is no original price or when
     * getPriceValue throws NumberFormatException.
     */
    public CharSequence getPriceString(String currency) {
        CharSequence priceString = null;
        try {
            if (!TextUtils.isEmpty(originalPrice)) {
                SpannableStringBuilder builder;
                builder = new SpannableStringBuilder();
                BigDecimal price = PriceFormatHelper.getPriceValue(currency, originalPrice);
                builder.append(price.toPlainString());
                if (saleActive && !TextUtils.isEmpty(salePrice)) {
                    BigDecimal sale = PriceFormatHelper.getPriceValue(currency, salePrice);
                    builder.setSpan(new StrikethroughSpan(), 0, builder.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.append(" ");
                    builder.append(sale.toPlainString());
                }
                priceString = builder;
            }
        } catch (NumberFormatException nfe) {
            // one or the other is not a number
            if (Fabric.isInitialized()) {
                Crashlytics.getInstance().core.logException(nfe);
            }
        }
        return priceString;
    }

    public void setOriginalPrice(String price) {
        this.originalPrice = price;
    }

    public void setSalePrice(String price) {
        this.salePrice = price;
    }

    public void setSaleActive(boolean active) {
        this.saleActive = active;
    }

    public boolean isPriceValid(String currencyCode) {
        // The original price is required, and so is a sale price when the sale is active.
        if (TextUtils.isEmpty(originalPrice) || (saleActive && TextUtils.isEmpty(salePrice))) {
            return false;
        } else {
            // Each string is an unscaled integer given the currency's default fraction digits, so
            // "1999" in a two-digit currency is 19.99. Text that is not a whole number makes
            // BigInteger throw NumberFormatException, which is not caught here.
            final int decimals = Currency.getInstance(currencyCode).getDefaultFractionDigits();
            BigDecimal originalPrice = new BigDecimal(
                    new BigInteger(this.originalPrice),
                    decimals
            );
            if (!saleActive) {
                return Product.isValidPrice(originalPrice);
            } else {
                BigDecimal salePrice = new BigDecimal(
                        new BigInteger(this.salePrice),
                        decimals
                );

                // BigDecimal.compareTo returns -1, 0 or 1, so the sale price must be strictly
                // below the original price; an equal sale price is invalid.
                return originalPrice.compareTo(salePrice) == 1;
            }
        }
    }


    /**
     * Returns the index of the first invalid variation, or -1 when all pass. A variation is
     * invalid if its quantity is below -1, if its price is invalid while pricing is per variation,
     * if it has an option without a name, or if it repeats an earlier variation's option names.
     * Checking stops at the first failure.
     */
    public static int areVariationsValid(ArrayList<Variation> variations, String currencyCode, boolean showVariationPricing) {

        Set<String> options = new HashSet<>();

        for (int i = 0, size = variations.size(); i < size; i++) {

            Variation variation = variations.get(i);

            if (variation.getQuantity() < -1
                    || (showVariationPricing && !variation.isPriceValid(currencyCode))) {
                return i;
            } else {
                // The key joins option names only, so names "M" and "Red" give ":M:Red". Two
                // variations whose options share names but differ in values therefore collide.
                String combinedOption = "";
                for (Option option : variation.getOptions()) {
                    if (!option.isValid()) {
                        return i;
                    } else {
                        combinedOption += ":";
                        combinedOption += option.getName();
                    }
                }
                if (options.contains(combinedOption)) {
                    // Only the later of the two colliding variations is flagged; the earlier one
                    // keeps its flag as it was.
                    variation.setDuplicate(true);
                    return i;
                }
                options.add(combinedOption);
            }
        }
        return -1;
    }

    public ArrayList<Option> getOptions() {
        return options;
    }

    /**
     * Writes into the existing Option object at index i rather than replacing it, so other
     * references to that object see the change; i must be within the current list.
     */
    public void setOption(int i, Option option) {
        options.get(i).setName(option.getName());
        options.get(i).setValue(option.getValue());
    }

    public void setOptions(ArrayList<Option> options) {
        this.options = options;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    public boolean isDuplicate() {
        return duplicate;
    }
}
