/*
 * Reports the result of saving a shipping alternative for a store, holding the store id, the
 * alternative and a success flag, all fixed in the constructor.
 */
package com.elletor.android.merchant.api.event;

import com.elletor.android.model.ShippingAlternative;

public class StoreShippingAlternativeSaveEvent {
    private String storeId;
    /**
     * The same instance given to the constructor, not a copy.
     */
    private ShippingAlternative shippingAlternative;
    private boolean success;

    public StoreShippingAlternativeSaveEvent(String storeId, ShippingAlternative shippingAlternative, boolean success) {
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
