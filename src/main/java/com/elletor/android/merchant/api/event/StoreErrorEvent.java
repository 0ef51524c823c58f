/*
 * Holds just a store id, set once in the constructor and read back through its only getter.
 */
package com.elletor.android.merchant.api.event;

public class StoreErrorEvent {
    private String storeId;

    public StoreErrorEvent(String storeId) {
        this.storeId = storeId;
    }

    public String getStoreId() {
        return storeId;
    }
}
