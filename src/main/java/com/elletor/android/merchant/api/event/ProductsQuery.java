/*
 * Search result for a store's products, holding the query text, the matching list, and the success
 * and fullRefresh flags set by the constructor. shouldLoadMore is the only field not set there. It
 * starts as false and changes only through its setter, so it stays false unless the sender calls
 * setShouldLoadMore before posting the event.
 */
package com.elletor.android.merchant.api.event;

import com.elletor.android.model.Product;

import java.util.ArrayList;

public class ProductsQuery {
    private String storeId;
    private String query;
    private ArrayList<Product> products;
    private boolean success;
    private boolean fullRefresh;
    private boolean shouldLoadMore;

    public ProductsQuery(String storeId, String query, ArrayList<Product> products,
                         boolean success, boolean fullRefresh) {
        this.storeId = storeId;
        this.query = query;
        this.products = products;
        this.success = success;
        this.fullRefresh = fullRefresh;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getQuery() {
        return query;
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

    public boolean isShouldLoadMore() {
        return shouldLoadMore;
    }

    public void setShouldLoadMore(boolean shouldLoadMore) {
        this.shouldLoadMore = shouldLoadMore;
    }
}
