/*
 * Delivers one page of products within a store category. The store id, category id and page let a
 * result be matched to its request.
 */
package com.elletor.android.api.event;

import com.elletor.android.model.Product;

import java.util.ArrayList;

public class ProductsForStoreCategoryEvent {

    private String storeId;
    private String categoryId;
    private ArrayList<Product> products;
    private int page;

    /**
     * The storeCategoryId argument is what getCategoryId returns. Unlike ProductsForStoreEvent,
     * page comes before products here.
     */
    public ProductsForStoreCategoryEvent(String storeId, String storeCategoryId, int page, ArrayList<Product> products) {
        this.storeId = storeId;
        this.products = products;
        this.categoryId = storeCategoryId;
        this.page = page;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }

    public int getPage() {
        return page;
    }
}
