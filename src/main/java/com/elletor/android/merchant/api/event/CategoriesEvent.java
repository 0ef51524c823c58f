/*
 * Delivers a store's category list together with whether loading it succeeded. Each field is set
 * once in the constructor, and the class has no setters.
 */
package com.elletor.android.merchant.api.event;

import com.elletor.android.model.StoreCategory;

import java.util.ArrayList;

public class CategoriesEvent {
    private String storeId;
    private ArrayList<StoreCategory> categories;
    private boolean success;

    public CategoriesEvent(String storeId, ArrayList<StoreCategory> categories, boolean success) {
        this.storeId = storeId;
        this.categories = categories;
        this.success = success;
    }

    public String getStoreId() {
        return storeId;
    }

    public ArrayList<StoreCategory> getCategories() {
        return categories;
    }

    public boolean isSuccess() {
        return success;
    }
}
