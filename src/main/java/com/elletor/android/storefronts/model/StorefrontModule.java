/*
 * Base for storefront sections. Each module holds its store id, a display name and a random id. It
 * decides through show whether it appears, and it must implement fetchData to request its own
 * data.
 */
package com.elletor.android.storefronts.model;

import android.content.Context;

import java.util.Random;

public abstract class StorefrontModule {

    protected String storeId;
    protected String name;
    protected long id;

    public StorefrontModule(String name, String storeId) {
        this.storeId = storeId;
        this.name = name;
        // The id is a random long, so two instances differ only with high probability, not by
        // guarantee.
        final Random r = new Random();
        this.id = r.nextLong();
    }

    public boolean show() {
        return true;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public abstract void fetchData(Context context, boolean force);

}
