/*
 * Delivers the category list fetched for one store, tagged with the store id it was requested for.
 * It has no failure form, so only delivered lists are represented.
 */
package com.elletor.android.api.event;

import com.elletor.android.model.StoreCategory;

import java.util.ArrayList;

public class CategoriesForStoreEvent {

    private String storeId;
    private ArrayList<StoreCategory> categories;

    public CategoriesForStoreEvent(String storeId, ArrayList<StoreCategory> categories) {
        this.storeId = storeId;
        this.categories = categories;
    }

    public String getStoreId() {
        return storeId;
    }

    public ArrayList<StoreCategory> getCategories() {
        return categories;
    }
}
