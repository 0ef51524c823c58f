/*
 * Carries only a store id, set once at construction and read back through its getter.
 */
package com.elletor.android.inbox.api.event;

public class StoreParticipantEvent {

    private String storeId;

    public StoreParticipantEvent(String storeId) {
        this.storeId = storeId;
    }

    public String getStoreId() {
        return storeId;
    }
}
