/*
 * Pairs a list of stores with the id of the store they were found similar to.
 */
package com.elletor.android.api.event;

import com.elletor.android.model.Store;

import java.util.ArrayList;

public class SimilarStoreEvent {

    /**
     * Holds the base store's id, which getBaseStoreId returns.
     */
    private String storeId;
    private ArrayList<Store> similarStores;

    public SimilarStoreEvent(String baseStoreId, ArrayList<Store> stores) {
        this.storeId = baseStoreId;
        this.similarStores = stores;
    }

    public String getBaseStoreId() {
        return storeId;
    }

    public ArrayList<Store> getSimilarStores() {
        return similarStores;
    }
}
