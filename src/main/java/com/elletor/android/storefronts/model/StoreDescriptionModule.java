/*
 * Storefront module for the store description and the viewer's follow state. fetchData requests
 * the store from StorefrontManager, while the follow flag is held here and changed through
 * setFollowing.
 */
package com.elletor.android.storefronts.model;

import android.content.Context;

import com.elletor.android.storefronts.StorefrontManager;

public class StoreDescriptionModule extends StorefrontModule {

    private boolean isFollowing;
    private boolean storeReceived;

    public StoreDescriptionModule(String storeId, boolean isFollowing) {
        super("Description", storeId);
        this.isFollowing = isFollowing;
        storeReceived = false;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public void setFollowing(boolean isFollowing) {
        this.isFollowing = isFollowing;
    }

    @Override
    public void fetchData(Context context, boolean force) {

        if (!storeReceived || force) {
            // Fetch store
            StorefrontManager.get().getStore(context, storeId, force);
        }
    }
}
