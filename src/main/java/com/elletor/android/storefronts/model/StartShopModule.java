/*
 * Storefront module with no data of its own; it keeps the base show, so it is always shown.
 */
package com.elletor.android.storefronts.model;

import android.content.Context;

public class StartShopModule extends StorefrontModule {
    public StartShopModule(String storeId) {
        super("Start Shop", storeId);
    }

    @Override
    public void fetchData(Context context, boolean force) {
        // Nothing to fetch
    }
}
