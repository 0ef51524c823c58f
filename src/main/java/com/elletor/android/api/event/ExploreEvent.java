/*
 * Wraps a list of stores. It has no success flag or error, so only delivered results are
 * represented.
 */
package com.elletor.android.api.event;

import com.elletor.android.model.Store;

import java.util.ArrayList;

public class ExploreEvent {
    private ArrayList<Store> stores;

    public ExploreEvent (ArrayList<Store> stores) {
        this.stores = stores;
    }

    public ArrayList<Store> getStores() {
        return stores;
    }
}
