/*
 * Delivers a store's discount list with a success flag. The constructor stores the list reference
 * and the getter returns that same reference, so every holder of the event shares one list.
 */
package com.elletor.android.merchant.api.event;

import com.elletor.android.merchant.model.Discount;

import java.util.ArrayList;

public class DiscountsEvent {
    private String storeId;
    private ArrayList<Discount> discounts;
    private boolean success;

    public DiscountsEvent(String storeId, ArrayList<Discount> discounts, boolean success) {
        this.storeId = storeId;
        this.discounts = discounts;
        this.success = success;
    }

    public String getStoreId() {
        return storeId;
    }

    public ArrayList<Discount> getDiscounts() {
        return discounts;
    }

    public boolean isSuccess() {
        return success;
    }
}
