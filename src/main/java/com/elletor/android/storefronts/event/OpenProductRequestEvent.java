/*
 * Carries a request to open a product, along with the store category it was listed under and its
 * index. All three values are set once in the constructor and read through getters.
 */
package com.elletor.android.storefronts.event;

import com.elletor.android.model.Product;
import com.elletor.android.model.StoreCategory;

public class OpenProductRequestEvent {

    private Product product;
    private StoreCategory category;
    private int index;

    public OpenProductRequestEvent(Product product, StoreCategory category, int index) {
        this.product = product;
        this.category = category;
        this.index = index;
    }

    public Product getProduct() {
        return product;
    }

    public StoreCategory getCategory() {
        return category;
    }

    public int getIndex() {
        return index;
    }
}
