/*
 * Carries a store id, a product and a success flag that are set independently. A successful event
 * may therefore have no product, which hasProduct detects with a null check.
 */
package com.elletor.android.inbox.api.event;

import com.elletor.android.model.Product;

/**
 * Notes:
 * Used to signal any first product for store chosen.
 */
public class FirstProductEvent {
    private String storeId;
    private Product product;
    private boolean success;

    public FirstProductEvent(String storeId, Product product, boolean success) {
        this.storeId = storeId;
        this.product = product;
        this.success = success;
    }

    public String getStoreId() {
        return storeId;
    }

    public Product getProduct() {
        return product;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean hasProduct() {
        return product != null;
    }
}
