/*
 * An unparceled pairing of a store id with that store's list of shipping alternatives. The list is
 * held by reference and returned as is.
 */
package com.elletor.android.merchant.model;

import com.elletor.android.model.ShippingAlternative;

import java.util.ArrayList;

public class StoreShipping {
    private String storeId;
    private ArrayList<ShippingAlternative> shippingAlternatives;

    public StoreShipping(String storeId, ArrayList<ShippingAlternative> shippingAlternatives) {
        this.storeId = storeId;
        this.shippingAlternatives = shippingAlternatives;
    }

    public String getStoreId() {
        return storeId;
    }

    public ArrayList<ShippingAlternative> getShippingAlternatives() {
        return shippingAlternatives;
    }
}
