package com.elletor.android.storefronts.event;

import com.elletor.android.model.Product;

import java.util.ArrayList;

/**
 * Products liked by a user, keyed by the user id so a listener can match them to its user.
 */
public class ProductsForUserEvent {

    private final String userId;
    private final ArrayList<Product> products;

    /**
     * Stores the given list reference without copying. Later changes to the list show through
     * getProducts.
     */
    public ProductsForUserEvent(String userId, ArrayList<Product> products) {
        this.userId = userId;
        this.products = products;
    }

    public String getUserId() {
        return userId;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }
}
