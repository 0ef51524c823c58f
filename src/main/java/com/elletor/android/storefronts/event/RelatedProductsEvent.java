/*
 * Delivers a list of products related to one product of one store. The store and product ids let a
 * receiver match the list to the product it asked about.
 */
package com.elletor.android.storefronts.event;

import com.elletor.android.model.Product;

import java.util.ArrayList;

public class RelatedProductsEvent {

    private final ArrayList<Product> products;
    private final String storeId;
    private final String productId;

    public RelatedProductsEvent(String storeId, String productId, ArrayList<Product> products) {
        this.storeId = storeId;
        this.productId = productId;
        this.products = products;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Returns the stored list itself, so any change a receiver makes is seen by every holder of
     * this event.
     */
    public ArrayList<Product> getProducts() {
        return products;
    }
}
