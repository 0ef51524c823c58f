/*
 * Holds only a store id, set once in the constructor and returned by its getter.
 */
package com.elletor.android.merchant.api.event;

public class StoreUpdateErrorEvent {
    private String storeId;

    public StoreUpdateErrorEvent(String storeId) {
        this.storeId = storeId;
    }

    public String getStoreId() {
        return storeId;
    }
}
