/*
 * Reports whether adding a category to a store succeeded. It echoes the requested title and parent
 * id next to the resulting StoreCategory, so the request's details travel with the event whatever
 * the outcome.
 */
package com.elletor.android.merchant.api.event;

import com.elletor.android.model.StoreCategory;

public class CategoryAddEvent {
    private boolean success;
    private String storeId;
    private String title;
    private String parentId;
    private StoreCategory storeCategory;

    /**
     * Stores the values exactly as given; nothing here checks that storeCategory is present when
     * success is true.
     */
    public CategoryAddEvent(boolean success, String storeId, String title, String parentId, StoreCategory storeCategory){
        this.success = success;
        this.storeId = storeId;
        this.title = title;
        this.parentId = parentId;
        this.storeCategory = storeCategory;
    }

    public String getStoreId(){
        return storeId;
    }

    public boolean isSuccess(){
        return success;
    }

    public String getTitle() {
        return title;
    }

    public StoreCategory getStoreCategory() {
        return storeCategory;
    }

    public String getParentId() {
        return parentId;
    }
}
