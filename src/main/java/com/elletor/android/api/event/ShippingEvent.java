/*
 * Carries the shipping alternatives loaded for one store, optionally tagged with the country code
 * they were requested for.
 */
package com.elletor.android.api.event;

import com.elletor.android.model.ShippingAlternative;

import java.util.ArrayList;

public class ShippingEvent {
    private ArrayList<ShippingAlternative> shippingAlternatives;
    private String storeId;
    private String countryCode;

    /**
     * Leaves countryCode null, so getCountryCode returns null for events built here.
     */
    public ShippingEvent(ArrayList<ShippingAlternative> shippingAlternatives, String storeId) {
        this.shippingAlternatives = shippingAlternatives;
        this.storeId = storeId;
    }

    /**
     * Delegates to the two-argument constructor first, then adds the country code.
     */
    public ShippingEvent(ArrayList<ShippingAlternative> shippingAlternatives, String storeId, String countryCode) {
        this(shippingAlternatives, storeId);
        this.countryCode = countryCode;
    }

    public String getStoreId() {
        return storeId;
    }

    public ArrayList<ShippingAlternative> getShippingAlternatives() {
        return shippingAlternatives;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
