/*
 * Carries the shipping alternatives loaded for a store, with the store id and a success flag, all
 * set once in the constructor.
 */
package com.elletor.android.merchant.api.event;

import com.elletor.android.model.ShippingAlternative;

import java.util.ArrayList;

public class StoreShippingAlternativesEvent {
    private String storeId;
    /**
     * The constructor stores the caller's list reference directly and the getter returns it, so
     * the list stays shared with its creator and every receiver.
     */
    private ArrayList<ShippingAlternative> shippingAlternatives;
    private boolean success;

    public StoreShippingAlternativesEvent(String storeId, ArrayList<ShippingAlternative> shippingAlternatives, boolean success) {
        this.storeId = storeId;
        this.shippingAlternatives = shippingAlternatives;
        this.success = success;
    }

    public String getStoreId() {
        return storeId;
    }

    public ArrayList<ShippingAlternative> getShippingAlternatives() {
        return shippingAlternatives;
    }

    public boolean isSuccess() {
        return success;
    }
}
