/*
 * Holds a store's categories for storefront navigation. fetchData asks StorefrontManager for them,
 * and setCategories later splits the received flat list into top-level categories and per-parent
 * subcategory lists. Categories with no products are dropped, and the module shows only when at
 * least one top-level category remains. Before any data arrives, the getters return new empty
 * lists instead of null.
 */
package com.elletor.android.storefronts.model;

import android.content.Context;

import com.elletor.android.model.StoreCategory;
import com.elletor.android.storefronts.StorefrontManager;

import java.util.ArrayList;
import java.util.HashMap;

public class StoreCategoriesModule extends StorefrontModule {

    private ArrayList<StoreCategory> mainCategories;
    /**
     * Keyed by parent category id; each list keeps the order in which its subcategories arrived.
     */
    private HashMap<String, ArrayList<StoreCategory>> mapSubcategories;

    public StoreCategoriesModule(String storeId) {
        super("Navigation", storeId);
    }

    @Override
    public boolean show() {
        return mainCategories != null && !mainCategories.isEmpty();
    }

    @Override
    public void fetchData(Context context, boolean force) {
        // Without force the categories are first requested without a refresh,
        // then requested again if none are loaded yet or a refresh is forced
        fetchCategories(context, force);
    }

    private void fetchCategories(Context context, boolean force) {
        // Fetch categories list
        if (!force) {
            StorefrontManager.get().getStoreCategories(context, storeId, false);
        }

        if (mainCategories == null || force) {
            // Fetch categories list
            StorefrontManager.get().getStoreCategories(context, storeId, force);
        }
    }

    public ArrayList<StoreCategory> getMainCategories() {
        return mainCategories == null ? new ArrayList<StoreCategory>() : mainCategories;
    }

    public ArrayList<StoreCategory> getSubCategories(String parentId) {
        return (mapSubcategories == null || !mapSubcategories.containsKey(parentId)) ?
               new ArrayList<StoreCategory>() : mapSubcategories.get(parentId);
    }

    /**
     * Replaces all earlier data on every call. The argument must not be null, because the for-each
     * loop would throw on it.
     */
    public void setCategories(ArrayList<StoreCategory> categories) {
        mainCategories = new ArrayList<>();
        mapSubcategories = new HashMap<>();

        for (StoreCategory category : categories) {
            // The product filter is applied to each category on its own. For example, a parent
            // with productCount 0 is dropped while its subcategories with products are still
            // stored under that parent's id.
            if (category.getProductCount() > 0) {
                if (category.getParentId() == null) { // main category
                    mainCategories.add(category);
                } else { // subcategory
                    if (!this.mapSubcategories.containsKey(category.getParentId())) {
                        this.mapSubcategories.put(category.getParentId(), new ArrayList<StoreCategory>());
                    }
                    mapSubcategories.get(category.getParentId()).add(category);
                }
            }
        }
    }

}
