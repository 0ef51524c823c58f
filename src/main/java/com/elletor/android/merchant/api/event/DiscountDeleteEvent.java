/*
 * Reports whether deleting a discount from a store succeeded. It carries the whole Discount object
 * rather than only its id, and every value is set once in the constructor.
 */
package com.elletor.android.merchant.api.event;

import com.elletor.android.merchant.model.Discount;

public class DiscountDeleteEvent {
    private String storeId;
    private Discount discount;
    private boolean success;

    public DiscountDeleteEvent(String storeId, Discount discount, boolean success) {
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
