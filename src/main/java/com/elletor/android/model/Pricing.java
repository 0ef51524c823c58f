/*
 * Holds pricing settings read from JSON: per-country terms keyed by country code and per-currency
 * fees keyed by currency code. getCountries and getCurrencies turn map keys into lists and cache
 * them, so later calls return the same list instance until it is found empty. Country names come
 * from StoreSettingsHelper using the Context passed on the building call, and their order comes
 * from Country's natural ordering. PricingByCountry formats its commission as a percentage for the
 * supported locale.
 */
package com.elletor.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.util.StoreSettingsHelper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class Pricing implements Parcelable {
    /**
     * Keyed by country code, and these keys become the Country codes in getCountries.
     */
    private HashMap<String, PricingByCountry> countries;
    /**
     * Only the keys of this map are read here, by getCurrencies.
     */
    private HashMap<String, PricingByCurrency> currencies;
    /**
     * Lazy caches of the two maps' keys, filled on first use.
     */
    private ArrayList<Country> allCountries;
    private ArrayList<String> allCurrencies;

    public Pricing() {
    }

    /**
     * Builds the country list once from the keys of countries and sorts it by Country's natural
     * order. An empty result is rebuilt on every call. A missing countries map gives an empty list.
     */
    public ArrayList<Country> getCountries(Context context) {
        if (countries == null) {
            return new ArrayList<Country>();
        }
        if(allCountries == null ||allCountries.isEmpty()) {
            allCountries = new ArrayList<Country>();
            for(String code: countries.keySet()) {
                Country c = new Country();
                c.setCode(code);
                // The Context is used only while building. Once the list is cached, later calls
                // ignore the Context they pass, so names stay as the first build resolved them.
                c.setName(StoreSettingsHelper.getCountryName(context, code));
                allCountries.add(c);
            }
            // Collections.sort relies on Country's compareTo, so the final order is whatever
            // Country defines.
            Collections.sort(allCountries);
        }
        return allCountries;
    }

    /**
     * Returns null both when no countries map was loaded and when countryKey is not among its
     * keys.
     */
    public PricingByCountry getPricingByCountry(String countryKey) {
        return countries == null ? null : countries.get(countryKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    protected Pricing(Parcel in) {
    }

    public static final Parcelable.Creator<Pricing> CREATOR = new Parcelable.Creator<Pricing>() {
        public Pricing createFromParcel(Parcel source) {
            return new Pricing(source);
        }

        public Pricing[] newArray(int size) {
            return new Pricing[size];
        }
    };

    /**
     * Caches the currency codes from currencies, in HashMap key order, so the order is not fixed.
     * A missing currencies map gives an empty list.
     */
    public ArrayList<String> getCurrencies() {
        if (currencies == null) {
            return new ArrayList<String>();
        }
        if(allCurrencies == null|| allCurrencies.isEmpty()) {
            // Copies the key set into a new list, so the cache is a snapshot that later map
            // changes do not alter.
            allCurrencies = new ArrayList<String>(currencies.keySet());
        }
        return allCurrencies;
    }

    public static class PricingByCountry implements Parcelable {
        private float commission;
        private ArrayList<String> currencies;
        @SerializedName("transaction_fee")
        private float transactionFee;
        @SerializedName("elletor_payment_service") private boolean elletorPaymentService;

        public PricingByCountry() {
        }

        /**
         * The percent format multiplies by 100 and keeps at most one decimal. For example, 0.15
         * shows as 15% and 0.125 as 12.5% in an English locale. The locale from LocaleManager
         * decides separators and symbol placement.
         */
        public String getCommission() {
            NumberFormat percentage = NumberFormat.getPercentInstance(LocaleManager.getSupportedLocale());
            percentage.setMaximumFractionDigits(1);
            return percentage.format(commission);
        }

        public ArrayList<String> getCurrencies() {
            return currencies;
        }

        public float getTransactionFee() {
            return transactionFee;
        }

        public boolean isElletorPaymentService() {
            return elletorPaymentService;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Order must match the Parcel constructor: commission, currencies, transactionFee, then
         * the flag as one byte, 1 for true and 0 for false.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(this.commission);
            dest.writeStringList(this.currencies);
            dest.writeFloat(this.transactionFee);
            dest.writeByte(elletorPaymentService ? (byte) 1 : (byte) 0);
        }

        protected PricingByCountry(Parcel in) {
            this.commission = in.readFloat();
            this.currencies = in.createStringArrayList();
            this.transactionFee = in.readFloat();
            this.elletorPaymentService = in.readByte() != 0;
        }

        public static final Parcelable.Creator<PricingByCountry> CREATOR = new Parcelable.Creator<PricingByCountry>() {
            public PricingByCountry createFromParcel(Parcel source) {
                return new PricingByCountry(source);
            }

            public PricingByCountry[] newArray(int size) {
                return new PricingByCountry[size];
            }
        };
    }

    public static class PricingByCurrency implements  Parcelable {
        /**
         * Kept as the raw JSON string with package access, and nothing here parses it.
         */
        @SerializedName("fixed_fee")
        String fixedFee;

        public PricingByCurrency() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.fixedFee);
        }

        protected PricingByCurrency(Parcel in) {
            this.fixedFee = in.readString();
        }

        public static final Creator<PricingByCurrency> CREATOR = new Creator<PricingByCurrency>() {
            public PricingByCurrency createFromParcel(Parcel source) {
                return new PricingByCurrency(source);
            }

            public PricingByCurrency[] newArray(int size) {
                return new PricingByCurrency[size];
            }
        };
    }
}
