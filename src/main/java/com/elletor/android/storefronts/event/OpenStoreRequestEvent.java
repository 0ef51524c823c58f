/*
 * Carries a request to open the given store. It is set once and read through its getter.
 */
package com.elletor.android.storefronts.event;

import com.elletor.android.model.Store;

public class OpenStoreRequestEvent {
    private Store store;

    public OpenStoreRequestEvent(Store store) {
        this.store = store;
    }

    public Store getStore() {
        return store;
    }
}
