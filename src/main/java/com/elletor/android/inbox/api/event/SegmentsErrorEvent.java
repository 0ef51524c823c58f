/*
 * Holds the id of the store whose segment request failed.
 */
package com.elletor.android.inbox.api.event;

public class SegmentsErrorEvent {

    private String storeId;

    public SegmentsErrorEvent(String storeId) {
        this.storeId = storeId;
    }

    public String getStoreId() {
        return storeId;
    }
}
