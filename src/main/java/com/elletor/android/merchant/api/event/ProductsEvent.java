/*
 * Carries a products result for one store, with success and fullRefresh flags.
 * ProductsCategoryEvent builds on this class and calls this constructor, so any change to its
 * parameters reaches that subclass too.
 */
package com.elletor.android.merchant.api.event;

import com.elletor.android.model.Product;

import java.util.ArrayList;

public class ProductsEvent {
    private String storeId;
    private ArrayList<Product> products;
    private boolean success;
    private boolean fullRefresh;

    public ProductsEvent(String storeId, ArrayList<Product> products, boolean success, boolean fullRefresh) {
        this.storeId = storeId;
        this.products = products;
        this.success = success;
        this.fullRefresh = fullRefresh;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFullRefresh() {
        return fullRefresh;
    }

    public String getStoreId() {
        return storeId;
    }
}
