/*
 * Reports the loading of a private store. The one-argument constructor marks success and reads the
 * id from the store, so it needs a non-null store. The other constructor carries only an id and a
 * flag and leaves store null.
 */
package com.elletor.android.merchant.api.event;

import com.elletor.android.merchant.model.PrivateStore;

public class PrivateStoreEvent {

    private PrivateStore store;
    private String storeId;
    private boolean success;

    public PrivateStoreEvent(PrivateStore store) {
        this.store = store;
        this.storeId = store.getId();
        this.success = true;
    }

    public PrivateStoreEvent(String storeId, boolean success) {
        this.storeId = storeId;
        this.success = success;
    }

    public PrivateStore getStore() {
        return store;
    }

    public String getStoreId() {
        return storeId;
    }

    public boolean isSuccess() {
        return success;
    }
}
