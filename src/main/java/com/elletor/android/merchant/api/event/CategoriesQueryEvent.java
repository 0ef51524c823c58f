/*
 * Pairs a category search string with the category list returned for it. Both fields are final and
 * set only in the constructor, and the event has no success flag.
 */
package com.elletor.android.merchant.api.event;

import com.elletor.android.merchant.model.Category;

import java.util.ArrayList;

public class CategoriesQueryEvent {

    private final String query;

    private final ArrayList<Category> result;

    public CategoriesQueryEvent(String query, ArrayList<Category> result) {
        this.query = query;
        this.result = result;
    }

    public String getQuery() {
        return query;
    }

    public ArrayList<Category> getResult() {
        return result;
    }

}
