/*
 * Reports the outcome of saving a discount for a store, with the Discount supplied by the sender.
 * Its fields match DiscountDeleteEvent, so bus subscribers tell the two apart only by event type.
 */
package com.elletor.android.merchant.api.event;

import com.elletor.android.merchant.model.Discount;

public class DiscountSaveEvent {
    private String storeId;
    private Discount discount;
    private boolean success;

    public DiscountSaveEvent(String storeId, Discount discount, boolean success) {
        this.storeId = storeId;
        this.discount = discount;
        this.success = success;
    }

    public String getStoreId() {
        return storeId;
    }

    public Discount getDiscount() {
        return discount;
    }

    public boolean isSuccess() {
        return success;
    }
}
