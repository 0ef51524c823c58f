package com.elletor.android.api;

import com.elletor.android.api.util.ApiUtil;

import java.math.BigDecimal;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.GET;

/**
 * Helper class for fetching currency exchange rates.
 */
public class CurrencyApiHelper {

    /**
     * This endpoint is under "/v1", not "/v1.23" like the other APIs.
     */
    public final static String GET_CURRENCY_RATES = "/localization/exchange_rates";

    /**
     * Holds an instance of the Retrofit interface, set up with the correct endpoint.
     */
    private static final CurrencyApi restAdapter = createService();

    /**
     * Rates come back as a map from currency code to rate. BigDecimal keeps the decimal values
     * exact.
     */
    public static void getCurrencyRates(Callback<Map<String, BigDecimal>> currencyRates) {
        restAdapter.getCurrencyRates(currencyRates);
    }

    /**
     * Creates an instance of the Retrofit interface.
     */
    private static CurrencyApi createService() {
        RestAdapter restAdapter = ApiUtil.getRestAdapterBuilder()
                .setEndpoint("https://api.shop.example/")
                .build();
        return restAdapter.create(CurrencyApi.class);
    }

    private interface CurrencyApi {

        @GET("/v1" + GET_CURRENCY_RATES)
        void getCurrencyRates(Callback<Map<String, BigDecimal>> currencyRatesResponse);
    }
}
