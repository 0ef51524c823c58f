/*
 * Extends a products result with the id of the category the products belong to. The constructor
 * passes the other four values to ProductsEvent unchanged.
 */
package com.elletor.android.merchant.api.event;

import com.elletor.android.model.Product;

import java.util.ArrayList;

public class ProductsCategoryEvent extends ProductsEvent {

    private String categoryId;

    public ProductsCategoryEvent(
            String storeId, String categoryId, ArrayList<Product> products, boolean success, boolean fullRefresh) {

        super(storeId, products, success, fullRefresh);
        this.categoryId = categoryId;
    }

    public String getCategoryId() {
        return categoryId;
    }

}
