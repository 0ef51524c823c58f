/*
 * Carries a request to open a store category at a given index. Both values are set in the
 * constructor and only read back afterwards.
 */
package com.elletor.android.storefronts.event;

import com.elletor.android.model.StoreCategory;

public class OpenStoreCategoryRequestEvent {

    private StoreCategory category;
    private int index;

    public OpenStoreCategoryRequestEvent(StoreCategory category, int index) {
        this.category = category;
        this.index = index;
    }

    public StoreCategory getCategory() {
        return category;
    }

    public int getIndex() {
        return index;
    }
}
