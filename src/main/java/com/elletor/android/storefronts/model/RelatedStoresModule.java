/*
 * Storefront module for a store's related stores. fetchData asks StorefrontManager for them, and
 * the list is later supplied through setRelatedStores. The module shows only once that list is
 * non-empty.
 */
package com.elletor.android.storefronts.model;

import android.content.Context;

import com.elletor.android.model.Store;
import com.elletor.android.storefronts.StorefrontManager;

import java.util.ArrayList;

public class RelatedStoresModule extends StorefrontModule {

    /**
     * Also used by StoreFollowersModule as the number of followers to request and as its view-all
     * threshold.
     */
    public static final int COUNT = 3;

    private ArrayList<Store> relatedStores;

    public RelatedStoresModule(String storeId) {
        super("Related Stores", storeId);
    }

    public void setRelatedStores(ArrayList<Store> relatedStores) {
        this.relatedStores = relatedStores;
    }

    public ArrayList<Store> getRelatedStores() {
        return relatedStores;
    }

    @Override
    public boolean show() {
        return relatedStores != null && !relatedStores.isEmpty();
    }

    @Override
    public void fetchData(Context context, boolean force) {
        fetchRelatedStores(force);
    }

    private void fetchRelatedStores(boolean force) {
        // Requests only when nothing has been received yet or a refresh is forced. The force flag
        // is passed through unchanged as the manager's refresh argument.
        if (relatedStores == null || force) {
            // Fetch related stores
            if (force) {
                StorefrontManager.get().getStoreRelatedStores(storeId, true);
            }
            else {
                StorefrontManager.get().getStoreRelatedStores(storeId, false);
            }
        }
    }

}
