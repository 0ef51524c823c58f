/*
 * Fetches pricing with an unauthenticated GET to /v1.23/pricing on the API host. The Retrofit
 * proxy is built once when the class loads.
 */
package com.elletor.android.api;

import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.model.Pricing;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.GET;

public class PricingApiHelper {

    private static final String PRICING = "/pricing";

    private static final PricingApi restAdapter;

    interface PricingApi {

        @GET("/v1.23" + PRICING)
        void getPricing(Callback<Pricing> callback);
    }

    static {
        restAdapter = createService();
    }

    private static PricingApi createService() {
        RestAdapter adapter = ApiUtil.getRestAdapterBuilder()
                .setEndpoint("https://api.shop.example/")
                .build();
        return adapter.create(PricingApi.class);
    }

    /**
     * Passes the caller's callback straight to Retrofit without wrapping it.
     */
    public static void getPricing(final Callback<Pricing> callback) {
        restAdapter.getPricing(callback);
    }
}
