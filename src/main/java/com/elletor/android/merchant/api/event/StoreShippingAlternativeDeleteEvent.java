/*
 * Reports the result of removing a shipping alternative from a store by pairing the store id and
 * the affected alternative with a success flag.
 */
package com.elletor.android.merchant.api.event;

import com.elletor.android.model.ShippingAlternative;

public class StoreShippingAlternativeDeleteEvent {
    private String storeId;
    /**
     * Kept as passed in, so a receiver can still identify which alternative the result concerns.
     */
    private ShippingAlternative shippingAlternative;
    private boolean success;

    public StoreShippingAlternativeDeleteEvent(String storeId, ShippingAlternative shippingAlternative, boolean success) {
        this.storeId = storeId;
        this.shippingAlternative = shippingAlternative;
        this.success = success;
    }

    public String getStoreId() {
        return storeId;
    }

    public ShippingAlternative getShippingAlternative() {
        return shippingAlternative;
    }

    public boolean isSuccess() {
        return success;
    }
}
