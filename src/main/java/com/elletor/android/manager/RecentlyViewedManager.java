/*
 * Keeps a most-recent-first list of viewed products. The list is read from Snappy storage when the
 * manager is created and saved again after each change.
 */
package com.elletor.android.manager;

import com.elletor.android.model.Product;

import java.util.ArrayList;

public class RecentlyViewedManager {
    private static RecentlyViewedManager instance;

    public static final int SHOWED_PRODUCT_COUNT = 6;
    private static final String RECENTLY_VIEWED = "RECENTLY_VIEWED";

    private ArrayList<Product> products;

    public static RecentlyViewedManager get() {

        if (instance == null) {
            instance = new RecentlyViewedManager();
        }

        return instance;

    }

    private RecentlyViewedManager() {
        products = Snappy.get().retrieveList(RECENTLY_VIEWED, Product.class);
    }

    /**
     * True once at least SHOWED_PRODUCT_COUNT (6) products are held.
     */
    public boolean hasEnoughProducts() {
        return products != null && products.size() >= SHOWED_PRODUCT_COUNT;
    }

    public ArrayList<Product> getProducts() {

        // Returns the held list itself when one exists, and a new empty list otherwise.
        return products == null ? new ArrayList<Product>() : products;

    }

    public void addProduct(Product product) {

        if (products == null) { products = new ArrayList<>(); }

        // Viewing the product already at the front changes and saves nothing.
        if (products.isEmpty() || !products.get(0).getId().equals(product.getId())) {

            for (int i = 0; i < products.size(); i++) {

                if (products.get(i).getId().equals(product.getId())) {

                    products.remove(i);

                }

            }

            // keep only 5 elements
            if (products.size() >= SHOWED_PRODUCT_COUNT) { products.remove(SHOWED_PRODUCT_COUNT - 1); }

            // With six products held, index 5 is dropped just before this line, so adding G to
            // A,B,C,D,E,F gives G,A,B,C,D,E.
            products.add(0, product);
            Snappy.get().saveList(RECENTLY_VIEWED, products);

        }

    }

    public void clear() {

        products = new ArrayList<>();
        Snappy.get().remove(RECENTLY_VIEWED);

    }

    /**
     * Only drops the shared instance; the saved list remains, so the next get() loads it again.
     */
    public void destroy(){

        instance = null;

    }

}
