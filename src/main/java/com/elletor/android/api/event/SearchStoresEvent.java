/*
 * Carries the result of a store search together with the query that produced it, so a listener can
 * match the result to its request. A success builds it with the store list, and a failure uses the
 * second constructor, which leaves the list null.
 */
package com.elletor.android.api.event;

import com.elletor.android.model.Store;

import java.util.ArrayList;

public class SearchStoresEvent {

    private ArrayList<Store> stores;
    private String query;
    private boolean success;

    public SearchStoresEvent(ArrayList<Store> stores, String query) {
        this.stores = stores;
        this.query = query;
        this.success = true;
    }

    public SearchStoresEvent(String query, boolean success) {
        this.query = query;
        this.success = success;
    }

    public ArrayList<Store> getStores() {
        return this.stores;
    }

    public String getQuery() {
        return this.query;
    }

    public boolean isSuccess() {
        return this.success;
    }
}
