/*
 * Holds one shipping option for a store. Gson fills it through the SerializedName keys, Android
 * components pass it around as a Parcelable, and callers edit it through setters. The pricing type
 * decides which price fields apply: flat uses price, per-item uses priceFirstItem and
 * priceAdditionalItem with per-product overrides in perItemPricingRules, and pick-up uses
 * pickUpLocation and no price. Delivery days are kept as strings and parsed on read, and the
 * methods that take a Context turn the state into display text from string resources. equals and
 * hashCode look only at id, while the static differ compares every stored field to detect edits.
 */
package com.elletor.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.R;
import com.elletor.android.helper.PriceFormatHelper;
import com.elletor.android.util.TypefaceSpan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Instances are mutable, and list getters and setters hand over the list reference itself, so a
 * caller that edits a returned list edits this alternative.
 */
public class ShippingAlternative implements Parcelable {

    public static final String HINT_FIRST_PRODUCT = "HINT_SHIPPING_FIRST_PRODUCT";

    /**
     * Length and day-count bounds; none of the setters in this class checks values against them.
     */
    public static final int MAX_TITLE_LENGTH = 50;
    public static final int MAX_DESCRIPTION_LENGTH = 500;
    public static final int MAX_ADDRESS_LENGTH = 500;
    public static final int MAX_DELIVERY_DAYS = 255;
    public static final int MIN_DELIVERY_DAYS = 0;

    public static final String PRICING_TYPE_FLAT = "flat";
    public static final String PRICING_TYPE_PER_ITEM = "per_item";
    public static final String PRICING_TYPE_PICK_UP = "pick_up";

    /**
     * Default delivery range; createNew does not apply it, so a new alternative starts with both
     * day fields null.
     */
    public static final int DEFAULT_MIN_DELIVERY_DAYS = 3;
    public static final int DEFAULT_MAX_DELIVERY_DAYS = 10;

    /**
     * Stored as text so a missing value stays null; the getter parses it and the int setter writes
     * its decimal form, so 10 becomes "10".
     */
    @SerializedName("maximum_delivery_days")
    private String maximumDeliveryDays;

    /**
     * Null and empty are different states: hasRegions treats both as no regions, but regionsDiffer
     * counts null against an empty list as a change.
     */
    private ArrayList<String> regions;

    @SerializedName("excluded_regions")
    private ArrayList<String> excludedRegions;

    private String description;

    /**
     * Kept as unparsed text; isFreeAtPrice only checks that it is non-empty.
     */
    @SerializedName("free_at_price")
    private String freeAtPrice;

    private String title;
    /**
     * Charged for the flat type and for a null type, which reads as flat; getPrice(Product)
     * ignores it for the other types.
     */
    private long price;
    private String currency;

    @SerializedName("minimum_delivery_days")
    private String minimumDeliveryDays;

    private String id;

    @SerializedName("price_first_item")
    private long priceFirstItem;

    @SerializedName("price_additional_item")
    private long priceAdditionalItem;

    /**
     * Null is handled as flat by getPricingType, getLabel and getTypeDisclaimer, and counts as
     * supported in isPricingTypeSupported.
     */
    @SerializedName("pricing_type")
    private String pricingType;

    @SerializedName("pick_up_location")
    private String pickUpLocation;

    /**
     * Per-product overrides used by the per-item type; getPrice(Product) takes the first rule
     * whose product id matches.
     */
    @SerializedName("per_item_pricing_rules")
    private ArrayList<ShippingPerItemRule> perItemPricingRules;

    public ShippingAlternative() {

    }

    /**
     * Fields are read back in the exact order writeToParcel wrote them.
     */
    public ShippingAlternative(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The region lists are copied into new lists, so editing the copy's lists leaves the source
     * untouched, but the rule objects themselves are shared. The copy's rule list is never null: a
     * null source list becomes an empty list.
     */
    public ShippingAlternative(ShippingAlternative shippingAlternative) {
        super();
        maximumDeliveryDays = shippingAlternative.maximumDeliveryDays;
        if (shippingAlternative.regions != null) {
            regions = new ArrayList<>();
            regions.addAll(shippingAlternative.regions);
        }
        if (shippingAlternative.excludedRegions != null) {
            excludedRegions = new ArrayList<>();
            excludedRegions.addAll(shippingAlternative.excludedRegions);
        }
        description = shippingAlternative.description;
        freeAtPrice = shippingAlternative.freeAtPrice;
        title = shippingAlternative.title;
        price = shippingAlternative.price;
        currency = shippingAlternative.currency;
        minimumDeliveryDays = shippingAlternative.minimumDeliveryDays;
        id = shippingAlternative.id;
        priceFirstItem = shippingAlternative.priceFirstItem;
        priceAdditionalItem = shippingAlternative.priceAdditionalItem;
        pricingType = shippingAlternative.pricingType;
        pickUpLocation = shippingAlternative.pickUpLocation;
        perItemPricingRules = new ArrayList<>();
        if (shippingAlternative.perItemPricingRules != null) {
            perItemPricingRules.addAll(shippingAlternative.perItemPricingRules);
        }
    }

    /**
     * This order must match writeToParcel field for field; moving one read or write shifts every
     * later value into the wrong field.
     */
    private void readFromParcel(Parcel in) {
        maximumDeliveryDays = in.readString();
        regions = in.readArrayList(String.class.getClassLoader());
        excludedRegions = in.readArrayList(String.class.getClassLoader());
        description = in.readString();
        freeAtPrice = in.readString();
        title = in.readString();
        price = in.readLong();
        currency = in.readString();
        minimumDeliveryDays = in.readString();
        id = in.readString();
        pricingType = in.readString();
        priceFirstItem = in.readLong();
        priceAdditionalItem = in.readLong();
        perItemPricingRules = in.readArrayList(ShippingPerItemRule.class.getClassLoader());
        pickUpLocation = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(maximumDeliveryDays);
        parcel.writeList(regions);
        parcel.writeList(excludedRegions);
        parcel.writeString(description);
        parcel.writeString(freeAtPrice);
        parcel.writeString(title);
        parcel.writeLong(price);
        parcel.writeString(currency);
        parcel.writeString(minimumDeliveryDays);
        parcel.writeString(id);
        parcel.writeString(pricingType);
        parcel.writeLong(priceFirstItem);
        parcel.writeLong(priceAdditionalItem);
        parcel.writeList(perItemPricingRules);
        parcel.writeString(pickUpLocation);
    }

    public String getId() {
        return id;
    }

    /**
     * Returns null when the stored text is null or not a whole number.
     */
    public Integer getMaximumDeliveryDays() {
        return getIntegerOrNull(maximumDeliveryDays);
    }

    public ArrayList<String> getRegions() {
        return regions;
    }

    public String getDescription() {
        return description;
    }

    public String getFreeAtPrice() {
        return freeAtPrice;
    }

    public String getTitle() {
        return title;
    }

    public long getPrice() {
        return price;
    }

    /**
     * Per-item: the first rule matching the product's id supplies its first-item price, else the
     * alternative's own priceFirstItem. Flat: price. Any other type, pick-up included, gives -1.
     * For example, with rules [{p1, 500}] and priceFirstItem 300, product p1 gets 500 and product
     * p2 gets 300.
     */
    public long getPrice(Product product) {
        if (pricingType.equals(PRICING_TYPE_PER_ITEM)) {
            for (ShippingPerItemRule rule : perItemPricingRules) {
                if (rule.getProductId().equals(product.getId())) {
                    return rule.getPriceFirstItem();
                }
            }
            return priceFirstItem;
        } else if (pricingType.equals(PRICING_TYPE_FLAT)) {
            return price;
        } else {
            return -1;
        }
    }

    public String getCurrency() {
        return currency;
    }

    public Integer getMinimumDeliveryDays() {
        return getIntegerOrNull(minimumDeliveryDays);
    }

    public void setMaximumDeliveryDays(int maximumDeliveryDays) {
        this.maximumDeliveryDays = "" + maximumDeliveryDays;
    }

    /**
     * Checks the raw strings, so a stored value that does not parse still counts here even though
     * the getters return null for it.
     */
    public boolean hasDeliveryDays() {
        return minimumDeliveryDays != null || maximumDeliveryDays != null;
    }

    public void setRegions(ArrayList<String> regions) {
        this.regions = regions;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFreeAtPrice(String value) {
        this.freeAtPrice = value;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCurrency(final String currency) {
        this.currency = currency;
    }

    public void setMinimumDeliveryDays(int minimumDeliveryDays) {
        this.minimumDeliveryDays = "" + minimumDeliveryDays;
    }

    /**
     * Null reads as flat, matching how getLabel and getTypeDisclaimer treat it.
     */
    public String getPricingType() {
        return pricingType == null ? PRICING_TYPE_FLAT : pricingType;
    }

    /**
     * Creating an empty list when none exists lets per-item rules be added right after switching
     * type.
     */
    public void setPricingType(String pricingType) {
        this.pricingType = pricingType;
        // existing per-item rules are kept
        if (perItemPricingRules == null) {
            perItemPricingRules = new ArrayList<>();
        }
    }

    public String getPickUpLocation() {
        return this.pickUpLocation;
    }

    public void setPickUpLocation(String value) {
        pickUpLocation = value;
    }

    /**
     * Null counts as supported because it is treated as flat.
     */
    public boolean isPricingTypeSupported() {
        return pricingType == null || pricingType.equals(PRICING_TYPE_FLAT)
                || pricingType.equals(PRICING_TYPE_PER_ITEM) || pricingType.equals(PRICING_TYPE_PICK_UP);
    }

    /**
     * Same order as getSupportedTypesLabels, so label i names type i.
     */
    public static ArrayList<String> getSupportedTypes() {
        ArrayList<String> supportedTypes = new ArrayList<>();
        supportedTypes.add(PRICING_TYPE_FLAT);
        supportedTypes.add(PRICING_TYPE_PER_ITEM);
        supportedTypes.add(PRICING_TYPE_PICK_UP);

        return supportedTypes;
    }

    public static ArrayList<String> getSupportedTypesLabels(Context context) {
        ArrayList<String> supportedTypesLabels = new ArrayList<>();
        supportedTypesLabels.add(context.getString(R.string.shipping_flat_rate));
        supportedTypesLabels.add(context.getString(R.string.shipping_per_item));
        supportedTypesLabels.add(context.getString(R.string.shipping_pick_up));

        return supportedTypesLabels;
    }

    /**
     * Anything other than pick-up, including null or an unknown type, counts as delivery.
     */
    public boolean isDelivery() {
        return pricingType == null || !pricingType.equals(PRICING_TYPE_PICK_UP);
    }

    /**
     * True only for pick-up; requireAddress applies the same test, since pick-up is the type that
     * carries pickUpLocation.
     */
    public boolean isFree() {
        return pricingType != null && pricingType.equals(PRICING_TYPE_PICK_UP);
    }

    public boolean requireAddress() {
        return pricingType != null && pricingType.equals(PRICING_TYPE_PICK_UP);
    }

    public long getPriceFirstItem() {
        return priceFirstItem;
    }

    public long getPriceAdditionalItem() {
        return priceAdditionalItem;
    }

    public ArrayList<String> getExcludedRegions() {
        return excludedRegions;
    }

    public ArrayList<ShippingPerItemRule> getPerItemPricingRules() {
        return perItemPricingRules;
    }

    /**
     * True if any compared field differs. Each string field is checked both ways so null versus a
     * value counts as a change while null versus null does not. Region and rule lists are compared
     * in order. pickUpLocation is compared like the other string fields.
     */
    public static boolean differ(ShippingAlternative alt1, ShippingAlternative alt2) {

        return alt1.price != alt2.price ||
                alt1.priceFirstItem != alt2.priceFirstItem ||
                alt1.priceAdditionalItem != alt2.priceAdditionalItem ||
                (alt1.minimumDeliveryDays != null && !alt1.minimumDeliveryDays.equals(alt2.minimumDeliveryDays)) ||
                (alt2.minimumDeliveryDays != null && !alt2.minimumDeliveryDays.equals(alt1.minimumDeliveryDays)) ||
                (alt1.maximumDeliveryDays != null && !alt1.maximumDeliveryDays.equals(alt2.maximumDeliveryDays)) ||
                (alt2.maximumDeliveryDays != null && !alt2.maximumDeliveryDays.equals(alt1.maximumDeliveryDays)) ||
                (alt1.id != null && !alt1.id.equals(alt2.id)) ||
                (alt2.id != null && !alt2.id.equals(alt1.id)) ||
                (alt1.pricingType != null && !alt1.pricingType.equals(alt2.pricingType)) ||
                (alt2.pricingType != null && !alt2.pricingType.equals(alt1.pricingType)) ||
                (alt1.title != null && !alt1.title.equals(alt2.title)) ||
                (alt2.title != null && !alt2.title.equals(alt1.title)) ||
                (alt1.currency != null && !alt1.currency.equals(alt2.currency)) ||
                (alt2.currency != null && !alt2.currency.equals(alt1.currency)) ||
                (alt1.description != null && !alt1.description.equals(alt2.description)) ||
                (alt2.description != null && !alt2.description.equals(alt1.description)) ||
                (alt1.freeAtPrice != null && !alt1.freeAtPrice.equals(alt2.freeAtPrice)) ||
                (alt2.freeAtPrice != null && !alt2.freeAtPrice.equals(alt1.freeAtPrice)) ||
                (alt1.pickUpLocation != null && !alt1.pickUpLocation.equals(alt2.pickUpLocation)) ||
                (alt2.pickUpLocation != null && !alt2.pickUpLocation.equals(alt1.pickUpLocation)) ||
                regionsDiffer(alt1.regions, alt2.regions) ||
                regionsDiffer(alt1.excludedRegions, alt2.excludedRegions) ||
                rulesDiffer(alt1.perItemPricingRules, alt2.perItemPricingRules);
    }

    /**
     * Lists match only when both are null or hold equal elements in the same order. Null and []
     * give true, and [a, b] against [b, a] gives true.
     */
    private static boolean regionsDiffer(ArrayList<String> regions1, ArrayList<String> regions2) {
        if (regions1 != null && regions2 != null) {
            if (regions1.size() != regions2.size()) {
                return true;
            }
            for (int i = 0; i < regions1.size(); i++) {
                if (!regions1.get(i).equals(regions2.get(i))) {
                    return true;
                }
            }
        } else if (regions1 == null && regions2 != null || regions2 == null && regions1 != null) {
            return true;
        }
        return false;
    }

    /**
     * Same rules as regionsDiffer, with entries compared by ShippingPerItemRule.differ. Two null
     * entries at one index match; a single null entry is a difference.
     */
    private static boolean rulesDiffer(ArrayList<ShippingPerItemRule> rules1,
                                       ArrayList<ShippingPerItemRule> rules2) {
        if (rules1 != null && rules2 != null) {
            if (rules1.size() != rules2.size()) {
                return true;
            }
            for (int i = 0; i < rules1.size(); i++) {
                if (!(rules1.get(i) == null && rules2.get(i) == null)) {
                    if (rules1.get(i) != null && rules2.get(i) != null) {
                        if (rules1.get(i).differ(rules2.get(i))) {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return rules1 == null && rules2 != null || rules2 == null && rules1 != null;
        }
    }

    /**
     * "7" gives 7, while "7.5" or "" gives null because the parse failure is swallowed.
     */
    private Integer getIntegerOrNull(String string) {
        Integer value = null;

        if (string != null) {
            try {
                value = Integer.parseInt(string);
            } catch (NumberFormatException e) {
                // ignore exception
            }
        }
        return value;
    }

    /**
     * Identity is the id alone: two alternatives with the same id are equal whatever their other
     * fields, and two without an id are also equal. Use differ to detect edits.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ShippingAlternative that = (ShippingAlternative) o;

        if (id != null) {
            if (!id.equals(that.id)) {
                return false;
            }
        } else if (that.id != null) {
            return false;
        }

        return true;
    }

    /**
     * Hashes only the id so it stays consistent with equals.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Min 3 and max 10 give the range string with 3 and 10. Min and max both 5, or only one bound
     * set (say max 7), give the plural days label for that single number. Neither set gives null.
     */
    public String getDeliveryDaysString(Context context) {
        Integer minDays = getMinimumDeliveryDays();
        Integer maxDays = getMaximumDeliveryDays();

        String deliveryDays;
        if (minDays != null && maxDays != null && !minDays.equals(maxDays)) {
            deliveryDays = context.getString(R.string.days_range, minDays, maxDays);
        } else if (minDays != null || maxDays != null) {
            // With one bound null, the other one is shown.
            int days = minDays == null ? maxDays : minDays;
            deliveryDays = context.getResources()
                    .getQuantityString(R.plurals.label_days_count, days, days);
        } else {
            deliveryDays = null;
        }

        return deliveryDays;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    /**
     * longValue drops the fraction, so "12.99" stores 12, and text that is not a number makes the
     * BigDecimal constructor throw NumberFormatException; the same holds for the two setters
     * below.
     */
    public void setPriceFromString(String value) {
        price = new BigDecimal(value).longValue();
    }

    public void setPriceFirstItem(String value) {
        priceFirstItem = new BigDecimal(value).longValue();
    }

    public void setPriceAdditionalItem(String value) {
        priceAdditionalItem = new BigDecimal(value).longValue();
    }

    public String getSingleLine() {
        return title;
    }

    /**
     * An empty string counts like null: no free-at threshold.
     */
    public boolean isFreeAtPrice() {
        return !TextUtils.isEmpty(freeAtPrice);
    }

    public void setExcludedRegions(ArrayList<String> regions) {
        excludedRegions = regions;
    }

    public void setPerItemPricingRules(ArrayList<ShippingPerItemRule> rules) {
        perItemPricingRules = rules;
    }

    /**
     * Flat or null type shows the formatted price in the alternative's currency, per-item and
     * pick-up show their type name, and an unknown type gives an empty string.
     */
    public String getLabel(Context context) {
        return pricingType == null || pricingType.equals(PRICING_TYPE_FLAT)
                ? PriceFormatHelper.getPriceWithCurrency(context, getCurrency(), getPrice(), getCurrency(), false)
                : (pricingType.equals(PRICING_TYPE_PER_ITEM) ? context.getString(R.string.shipping_per_item) :
                (pricingType.equals(PRICING_TYPE_PICK_UP) ? context.getString(R.string.shipping_pick_up) :
                        ""));
    }

    /**
     * Each known type fills its disclaimer resource with the type name, then marks the first
     * occurrence of that name in the result with a TypefaceSpan. An unknown type gives an empty
     * string.
     */
    public CharSequence getTypeDisclaimer(Context context) {
        String typeString;
        CharSequence charSequence;
        if (pricingType == null || pricingType.equals(PRICING_TYPE_FLAT)) {
            typeString = context.getResources().getString(R.string.shipping_flat_rate);
            SpannableStringBuilder sspb = new SpannableStringBuilder(context.getResources().getString(R.string.store_settings_shipping_disclaimer_flat, typeString));
            charSequence = sspb;
            sspb.setSpan(new TypefaceSpan(context, 1), sspb.toString().indexOf(typeString), sspb.toString().indexOf(typeString) + typeString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        } else if (pricingType.equals(PRICING_TYPE_PER_ITEM)) {
            typeString = context.getResources().getString(R.string.shipping_per_item);
            SpannableStringBuilder sspb = new SpannableStringBuilder(context.getResources().getString(R.string.store_settings_shipping_disclaimer_per_item, typeString));
            charSequence = sspb;
            sspb.setSpan(new TypefaceSpan(context, 1), sspb.toString().indexOf(typeString), sspb.toString().indexOf(typeString) + typeString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        } else if (pricingType.equals(PRICING_TYPE_PICK_UP)) {
            typeString = context.getResources().getString(R.string.shipping_pick_up);
            SpannableStringBuilder sspb = new SpannableStringBuilder(context.getResources().getString(R.string.store_settings_shipping_disclaimer_pick_up, typeString));
            charSequence = sspb;
            sspb.setSpan(new TypefaceSpan(context, 1), sspb.toString().indexOf(typeString), sspb.toString().indexOf(typeString) + typeString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            charSequence = "";
        }
        return charSequence;
    }


    /**
     * Regions are set to null, not empty lists, and setting the flat type also creates the empty
     * per-item rule list. Delivery days, prices and id stay unset.
     */
    public static ShippingAlternative createNew(String storeCurrency) {
        ShippingAlternative alternative = new ShippingAlternative();
        alternative.setCurrency(storeCurrency);
        alternative.setRegions(null);
        alternative.setExcludedRegions(null);
        alternative.setPricingType(PRICING_TYPE_FLAT);
        return alternative;
    }

    /**
     * Null and empty both mean no regions here.
     */
    public boolean hasRegions() {
        return regions != null && !regions.isEmpty();
    }

    /**
     * Parcel uses this to rebuild instances through the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {

        @Override
        public ShippingAlternative createFromParcel(Parcel parcel) {
            return new ShippingAlternative(parcel);
        }

        @Override
        public ShippingAlternative[] newArray(int i) {
            return new ShippingAlternative[i];
        }
    };
}
