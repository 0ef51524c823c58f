/*
 * Delivers the marketplace category list, or a success flag alone. Success defaults to true so the
 * list constructor needs no flag, while the boolean form leaves categories null.
 */
package com.elletor.android.api.event;

import com.elletor.android.discover.model.MarketplaceCategory;

import java.util.ArrayList;

public class MarketplaceCategoriesEvent {

    boolean success = true;
    private ArrayList<MarketplaceCategory> categories;

    public MarketplaceCategoriesEvent(ArrayList<MarketplaceCategory> categories) {
        this.categories = categories;
    }

    public MarketplaceCategoriesEvent(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public ArrayList<MarketplaceCategory> getCategories() {
        return categories;
    }
}
