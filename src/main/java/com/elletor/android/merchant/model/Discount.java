/*
 * Models a discount as read from JSON through Gson, with snake_case keys mapped to fields, and
 * lets screens pass it around as a Parcelable. createDefault and createQuickWelcomeDiscount build
 * local drafts, the copy constructor gives an editable clone, and differ compares a draft against
 * its source over the editable fields. equals and hashCode use only the id, while differ looks at
 * content, so two objects can be equal and still differ. Amounts, prices and dates are kept as
 * strings, with helpers that parse them on demand.
 */
package com.elletor.android.merchant.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.R;
import com.elletor.android.model.Product;
import com.elletor.android.model.StoreCategory;
import com.elletor.android.util.DateUtil;
import com.elletor.android.util.DiscountsUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * A store discount. One made on the device carries a dummy id until the server has stored it. A
 * use limit of -1 and a use count of -1 mean unlimited and unknown.
 */
public class Discount implements Parcelable {

    /**
     * These two strings are the type values the code recognizes; getSupportedTypes returns them in
     * this order, money off first.
     */
    public static final String TYPE_MONEY_OFF = "money_off";
    public static final String TYPE_PERCENT_OFF = "percent_off";

    private static final String STATUS_PUBLISHED = "published";
    /**
     * createDefault appends the current millisecond count to this prefix, and hasDummyId checks
     * only the prefix.
     */
    private static final String DUMMY_ID_PREFIX = "NEW:";

    private String id;

    private String title;

    private String code;

    private String type;

    private String amount;

    private String currency;

    @SerializedName("minimum_price")
    private String minimumPrice;

    private boolean storewide;

    @SerializedName("applicable_to")
    private DiscountApplicable applicableTo;

    /**
     * Gson builds through the no-argument constructor, so when use_count is absent this
     * initializer keeps -1.
     */
    @SerializedName("use_count")
    private int useCount = -1;

    /**
     * Boxed so that a missing or cleared limit stays null; getUseLimit turns null into -1 for
     * callers.
     */
    @SerializedName("use_limit")
    private Integer useLimit;

    @SerializedName("valid_from")
    private String validFrom;

    @SerializedName("valid_to")
    private String validTo;

    private String status;

    /**
     * Used by Gson and by createDefault; every field starts unset except useCount, which starts at
     * -1.
     */
    public Discount() {
    }

    /**
     * Copies every field; the applicable lists are copied too, so editing the copy leaves the
     * source unchanged.
     */
    public Discount(Discount source) {
        this.id = source.id;
        this.title = source.title;
        this.code = source.code;
        this.type = source.type;
        this.amount = source.amount;
        this.currency = source.currency;
        this.minimumPrice = source.minimumPrice;
        this.storewide = source.storewide;
        // The nested object is cloned through its copy constructor; every other field is a string,
        // a primitive or an immutable Integer, so sharing them is harmless.
        this.applicableTo = source.applicableTo != null ? new DiscountApplicable(source.applicableTo) : null;
        this.useCount = source.useCount;
        this.useLimit = source.useLimit;
        this.validFrom = source.validFrom;
        this.validTo = source.validTo;
        this.status = source.status;
    }

    /**
     * A new, published, store-wide percent discount with a dummy id, valid from the start of
     * today, without end date or use limit.
     */
    public static Discount createDefault(String currency) {
        Discount discount = new Discount();
        discount.id = DUMMY_ID_PREFIX + System.currentTimeMillis();
        discount.currency = currency;
        discount.type = TYPE_PERCENT_OFF;
        discount.storewide = true;
        discount.status = STATUS_PUBLISHED;

        // Zeroes the time fields of the current local time, so a discount made at 15:42 starts at
        // 00:00 of that day.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        discount.validFrom = DateUtil.getStringDate(today);
        return discount;
    }

    /**
     * A default discount for a new customer, with a promo code made from the customer's name.
     */
    public static Discount createQuickWelcomeDiscount(String name, String currency) {
        Discount discount = createDefault(currency);
        discount.code = DiscountsUtil.generateRandomPromoCode(name);
        return discount;
    }

    public static ArrayList<String> getSupportedTypes() {
        ArrayList<String> types = new ArrayList<>();
        types.add(TYPE_MONEY_OFF);
        types.add(TYPE_PERCENT_OFF);
        return types;
    }

    /**
     * Labels in the order of getSupportedTypes.
     */
    public static ArrayList<String> getSupportedTypesLabels(Context context) {
        ArrayList<String> labels = new ArrayList<>();
        labels.add(context.getString(R.string.discount_type_money_off));
        labels.add(context.getString(R.string.discount_type_percent_off));
        return labels;
    }

    /**
     * A minimum purchase must be above zero and within the price range a product may have.
     */
    public static boolean isValidThreshold(double threshold) {
        // The sign test runs first, so 0 or -5 returns false without calling Product.isValidPrice;
        // 10 passes on only if that price check accepts it.
        return threshold > 0 && Product.isValidPrice(BigDecimal.valueOf(threshold));
    }

    /**
     * True when any field the merchant can edit differs; ids, currency and use count are not
     * compared.
     */
    public static boolean differ(Discount discount, Discount other) {
        if (discount == null || other == null) {
            // Two nulls are the same, so false; exactly one null is a difference, so true.
            return discount != other;
        }
        return !TextUtils.equals(discount.title, other.title)
                || !TextUtils.equals(discount.code, other.code)
                || !TextUtils.equals(discount.type, other.type)
                || !TextUtils.equals(discount.amount, other.amount)
                || !TextUtils.equals(discount.minimumPrice, other.minimumPrice)
                || discount.storewide != other.storewide
                || !(discount.applicableTo != null ? discount.applicableTo.equals(other.applicableTo) : other.applicableTo == null)
                || discount.getUseLimit() != other.getUseLimit()
                || !TextUtils.equals(discount.validFrom, other.validFrom)
                || !TextUtils.equals(discount.validTo, other.validTo)
                || !TextUtils.equals(discount.status, other.status);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * True for drafts from createDefault until setId stores the server id.
     */
    public boolean hasDummyId() {
        return id != null && id.startsWith(DUMMY_ID_PREFIX);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCode() {
        // An empty code is returned as null, so callers need to test only for null.
        return TextUtils.isEmpty(code) ? null : code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isTypeMoneyOff() {
        return TYPE_MONEY_OFF.equals(type);
    }

    public String getAmount() {
        return amount;
    }

    /**
     * Unparseable or missing amounts read as 0.
     */
    public double getAmountAsDouble() {
        // For example "12.5" gives 12.5, while null, "" or "abc" give 0, so a bad amount cannot be
        // told apart from a zero one.
        if (amount == null) {
            return 0;
        }
        try {
            return Double.parseDouble(amount);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setAmount(long amount) {
        // Stores the decimal text of the number, so 15 becomes "15".
        this.amount = String.valueOf(amount);
    }

    public String getCurrency() {
        return currency;
    }

    public String getMinimumPrice() {
        return minimumPrice;
    }

    public void setMinimumPrice(String minimumPrice) {
        this.minimumPrice = minimumPrice;
    }

    public boolean isStoreWide() {
        return storewide;
    }

    public void setStorewide(boolean storewide) {
        this.storewide = storewide;
    }

    public DiscountApplicable getApplicableTo() {
        return applicableTo;
    }

    public void setApplicableTo(DiscountApplicable applicableTo) {
        this.applicableTo = applicableTo;
    }

    public boolean hasApplicableTo() {
        // Both lists must be non-null, since getItemTitles iterates over both once this returns
        // true.
        return applicableTo != null && applicableTo.getProducts() != null && applicableTo.getCategories() != null;
    }

    /**
     * Product titles first, then category titles; empty when the discount names no items.
     */
    public ArrayList<String> getItemTitles() {
        ArrayList<String> titles = new ArrayList<>();
        if (hasApplicableTo()) {
            // Products are listed before categories, so for two products and one category the
            // titles run product, product, category.
            for (Product product : applicableTo.getProducts()) {
                titles.add(product.getTitle());
            }
            for (StoreCategory category : applicableTo.getCategories()) {
                titles.add(category.getTitle());
            }
        }
        return titles;
    }

    public int getUseCount() {
        return useCount;
    }

    public int getUseLimit() {
        return useLimit == null ? -1 : useLimit;
    }

    /**
     * An empty text means no limit.
     */
    public void setUseLimit(String useLimit) {
        // Non-empty text goes through Integer.valueOf, which throws NumberFormatException for
        // input such as "ten" or a number beyond int range.
        this.useLimit = TextUtils.isEmpty(useLimit) ? null : Integer.valueOf(useLimit);
    }

    public String getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public String getValidTo() {
        return validTo;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    public boolean isPublished() {
        return STATUS_PUBLISHED.equals(status);
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * A discount expires once it has a use limit or a validity period; a new one gets a start date
     * by default.
     */
    public boolean isExpirationEnabled() {
        // A validity period with only an end date, or only a start date, is enough.
        return useLimit != null || !TextUtils.isEmpty(validFrom) || !TextUtils.isEmpty(validTo);
    }

    /**
     * Read order must match writeToParcel field for field.
     */
    protected Discount(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.code = in.readString();
        this.type = in.readString();
        this.amount = in.readString();
        this.currency = in.readString();
        this.minimumPrice = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false, matching writeToParcel.
        this.storewide = in.readByte() != 0;
        this.applicableTo = in.readParcelable(DiscountApplicable.class.getClassLoader());
        this.useCount = in.readInt();
        // readValue restores the boxed Integer written by writeValue and keeps null, which a plain
        // readInt could not.
        this.useLimit = (Integer) in.readValue(Integer.class.getClassLoader());
        this.validFrom = in.readString();
        this.validTo = in.readString();
        this.status = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.code);
        dest.writeString(this.type);
        dest.writeString(this.amount);
        dest.writeString(this.currency);
        dest.writeString(this.minimumPrice);
        dest.writeByte((byte) (this.storewide ? 1 : 0));
        dest.writeParcelable(this.applicableTo, flags);
        dest.writeInt(this.useCount);
        // writeValue is used instead of writeInt because the limit may be null.
        dest.writeValue(this.useLimit);
        dest.writeString(this.validFrom);
        dest.writeString(this.validTo);
        dest.writeString(this.status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Identity is the id alone, so a saved copy replaces the cached one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Discount discount = (Discount) o;

        // Two discounts with null ids are equal to each other.
        return !(id != null ? !id.equals(discount.id) : discount.id != null);
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, so the two stay consistent in hash-based
        // collections.
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Parcel uses this creator to rebuild a Discount through the Parcel constructor.
     */
    public static final Creator<Discount> CREATOR = new Creator<Discount>() {
        @Override
        public Discount createFromParcel(Parcel in) {
            return new Discount(in);
        }

        @Override
        public Discount[] newArray(int size) {
            return new Discount[size];
        }
    };
}
