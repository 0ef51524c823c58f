/*
 * Reports whether a cover image update succeeded, optionally with the resulting private store.
 */
package com.elletor.android.storefronts.event;

import com.elletor.android.merchant.model.PrivateStore;

public class UpdateCoverImageEvent {
    private boolean success;
    private PrivateStore privateStore;

    public UpdateCoverImageEvent(boolean success, PrivateStore privateStore) {
        this.success = success;
        this.privateStore = privateStore;
    }

    /**
     * With this constructor privateStore stays null, so getPrivateStore returns null.
     */
    public UpdateCoverImageEvent(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public PrivateStore getPrivateStore() {
        return privateStore;
    }
}
