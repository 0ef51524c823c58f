/*
 * Wraps a PrivateStore with no error or success flag, so only a delivered store is represented.
 */
package com.elletor.android.api.event;

import com.elletor.android.merchant.model.PrivateStore;

public class PrivateStoreUpdatedEvent {

    public PrivateStoreUpdatedEvent(PrivateStore store){
        this.store = store;
    }

    private PrivateStore store;

    public PrivateStore getStore() {
        return store;
    }

}
