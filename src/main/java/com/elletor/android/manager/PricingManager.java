/*
 * Holds one Pricing object, loaded from Snappy storage at construction and refreshed from the API
 * at most once every 24 hours. It answers currency, country and per-country pricing questions from
 * that object. fetchPricing stores a fresh pricing and its fetch time under two keys and posts the
 * pricing on the bus. The getters return empty lists or null while no pricing is held.
 */
package com.elletor.android.manager;

import android.content.Context;

import com.elletor.android.api.BusProvider;
import com.elletor.android.api.PricingApiHelper;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.model.Country;
import com.elletor.android.model.Pricing;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PricingManager {

    private static PricingManager instance;

    public static PricingManager get() {

        if (instance == null) {
            instance = new PricingManager();
        }

        return instance;

    }

    private static final String LAST_UPDATE_KEY = "LAST_UPDATE_KEY";
    private static final String PRICING_KEY = "PRICING_KEY";

    private String lastUpdate;
    private Pricing pricing;

    /**
     * Reads the stored pricing and the stored time string; fetchPricing treats a null in either as
     * stale.
     */
    private PricingManager() {

        pricing = Snappy.get().retrieveObject(PRICING_KEY, Pricing.class);
        lastUpdate = Snappy.get().retrieveObject(LAST_UPDATE_KEY, String.class);

    }

    public void fetchPricing() {

        try {

            // The age limit is 86,400,000 ms, or 24 hours. With lastUpdate "1000", a call at
            // 86,401,000 returns early, and a call one millisecond later fetches.
            long now = System.currentTimeMillis();

            // only reload pricing after 24 hours
            if (pricing != null && lastUpdate != null && (now - Long.parseLong(lastUpdate)) <= 86400000) {
                return;
            }

        } catch (NumberFormatException e) {

        }
        // A lastUpdate that does not parse as a number throws in the check above; the exception is
        // caught and the code falls through to this request.
        PricingApiHelper.getPricing(new Callback<Pricing>() {
            @Override
            public void success(final Pricing pricing, Response response) {

                PricingManager.this.pricing = pricing;
                // The time is kept as a string of milliseconds, the form the freshness check
                // parses.
                PricingManager.this.lastUpdate = String.valueOf(System.currentTimeMillis());

                Snappy.get().saveObject(PRICING_KEY, pricing);
                Snappy.get().saveObject(LAST_UPDATE_KEY, PricingManager.this.lastUpdate);

                // Posts the Pricing object itself as the bus event.
                BusProvider.getInstance().post(pricing);

            }

            // A failed request leaves the previous pricing and time untouched, so the next call
            // applies the same age check again.
            @Override
            public void failure(RetrofitError error) {

            }
        });

    }

    // managed stores use their country's pricing, others the global pricing
    public ArrayList<String> getAvailableCurrenciesForStore(PrivateStore store) {
        // With no pricing held, every store gets an empty list.
        if (pricing == null) {
            return new ArrayList<String>();
        }
        // A managed store whose country lookup gives null gets an empty list rather than the
        // global currencies.
        Pricing.PricingByCountry countryPricing = store.isManaged() ? pricing.getPricingByCountry(store.getCountry()) : null;
        return (store.isManaged() ?
                (countryPricing == null ? new ArrayList<String>() : countryPricing.getCurrencies()):
                pricing.getCurrencies());
    }

    public ArrayList<Country> getAvailableCountries(Context context) {
        return pricing == null ? new ArrayList<Country>() : pricing.getCountries(context);
    }

    public Pricing.PricingByCountry getPricingForCountry(String country) {
        return pricing == null ? null : pricing.getPricingByCountry(country);
    }

}
