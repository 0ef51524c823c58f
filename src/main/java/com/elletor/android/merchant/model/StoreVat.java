/*
 * Holds a store's VAT configuration: a rate string, a region, a VAT number and three behaviour
 * flags. Gson fills it from snake_case JSON, and it is passed between components as a Parcelable.
 * Static helpers format the rate as a localized percentage, detect whether two configurations
 * differ, and range-check a tax value.
 */
package com.elletor.android.merchant.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.manager.LocaleManager;

import java.text.NumberFormat;

@SuppressWarnings("UnusedDeclaration")
public class StoreVat implements Parcelable {
    public static final int MAX_DECIMALS = 4;

    /**
     * Stored as a string and treated as a fraction by getRatePercentageString, for example "0.2".
     */
    private String rate;
    private String region;
    @SerializedName("vat_number") private String vatNumber;
    @SerializedName("applied_to_shipping") private boolean appliedToShipping;
    @SerializedName("included_in_prices") private boolean includedInPrices;

    @SerializedName("automatic_calculation")
    private boolean automaticCalculation;

    public String getRate() {
        return rate;
    }

    public String getRegion() {
        return region;
    }

    public boolean isAppliedToShipping() {
        return appliedToShipping;
    }

    public boolean isIncludedInPrices() {
        return includedInPrices;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getVatNumber() {
        return vatNumber;
    }

    public boolean hasVatNumber() {
        return !TextUtils.isEmpty(getVatNumber());
    }

    public void setVatNumber(String vatNumber) {
        this.vatNumber = vatNumber;
    }

    public void setAppliedToShipping(boolean appliedToShipping) {
        this.appliedToShipping = appliedToShipping;
    }

    public void setIncludedInPrices(boolean includedInPrices) {
        this.includedInPrices = includedInPrices;
    }

    public void setAutomaticCalculation(boolean automaticCalculation) {
        this.automaticCalculation = automaticCalculation;
    }

    public boolean hasAutomaticCalculation() {
        return automaticCalculation;
    }

    public StoreVat() {
    }

    /**
     * Copies every field, so edits to the copy leave the source unchanged.
     */
    public StoreVat(StoreVat storeVat) {
        rate = storeVat.rate;
        region = storeVat.region;
        vatNumber = storeVat.vatNumber;
        appliedToShipping = storeVat.appliedToShipping;
        includedInPrices = storeVat.includedInPrices;
        automaticCalculation = storeVat.automaticCalculation;
    }

    public StoreVat(Parcel in) {
        readFromParcel(in);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Booleans are written as 1/0 bytes after the three strings. readFromParcel must keep exactly
     * this order.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(rate);
        parcel.writeString(region);
        parcel.writeString(vatNumber);
        parcel.writeByte((byte) (appliedToShipping ? 1 : 0));
        parcel.writeByte((byte) (includedInPrices ? 1 : 0));
        parcel.writeByte((byte) (automaticCalculation ? 1 : 0));
    }

    /**
     * Reads positionally, mirroring writeToParcel. Any non-zero byte becomes true.
     */
    protected void readFromParcel(Parcel in) {
        rate = in.readString();
        region = in.readString();
        vatNumber = in.readString();
        appliedToShipping = in.readByte() != 0;
        includedInPrices = in.readByte() != 0;
        automaticCalculation = in.readByte() != 0;
    }

    public static final Creator CREATOR = new Creator() {
        public StoreVat createFromParcel(Parcel in) {
            return new StoreVat(in);
        }

        public StoreVat[] newArray(int size) {
            return new StoreVat[size];
        }
    };

    /**
     * Parses the rate, multiplies it by 100 and formats it in the supported locale with up to four
     * fraction digits. For example, "0.0725" gives 7.25 and then "7.25%", and the locale may use a
     * comma, as in "7,25%". Any failure, such as a null vat, a null rate or an unparsable string,
     * is swallowed, and the method returns null.
     */
    public static String getRatePercentageString(StoreVat vat) {
        String result = null;

        try {
            double rate = Double.parseDouble(vat.getRate()) * 100;
            NumberFormat numberFormat = NumberFormat.getInstance(LocaleManager.getSupportedLocale());
            numberFormat.setMaximumFractionDigits(4);
            result = numberFormat.format(rate) + "%";
        } catch (Exception ignored) {
            // If we can't parse - just return null
        }

        return result;
    }

    public static boolean storeVatsDiffer(StoreVat a, StoreVat b) {
        // True if any compared field differs. The VAT number is compared with TextUtils.equals,
        // which accepts nulls, but region and rate are compared with a's equals, so a.region and
        // a.rate must be non-null.
        return !a.region.equals(b.region)
                || !a.rate.equals(b.rate)
                || a.appliedToShipping != b.appliedToShipping
                || a.includedInPrices != b.includedInPrices
                || !TextUtils.equals(a.getVatNumber(), b.getVatNumber())
                || a.hasAutomaticCalculation() != b.hasAutomaticCalculation();
    }

    public static boolean isValidTaxValue(double v) {
        // Accepts the closed range 0 to 100, so both 0 and 100 pass and 100.01 fails.
        return v >= 0 && v <= 100;
    }
}
