/*
 * Pairs the stores returned for a collection with that collection's identifier, so listeners can
 * tell results apart.
 */
package com.elletor.android.api.event;

import com.elletor.android.model.Store;

import java.util.ArrayList;

public class StoresForCollectionEvent {

    private String collection;
    private ArrayList<Store> stores;

    public StoresForCollectionEvent(String collection, ArrayList<Store> stores) {
        this.collection = collection;
        this.stores = stores;
    }

    public String getCollection() {
        return collection;
    }

    public ArrayList<Store> getStores() {
        return stores;
    }

}
