/*
 * Bus message for the outcome of updating a category. It holds the store id, a success flag and
 * the StoreCategory given to the constructor, none of which can change afterwards.
 */
package com.elletor.android.merchant.api.event;

import com.elletor.android.model.StoreCategory;

public class CategoryUpdateEvent {
    private boolean success;
    private String storeId;
    private StoreCategory storeCategory;

    public CategoryUpdateEvent(boolean success, String storeId, StoreCategory storeCategory){
        this.success = success;
        this.storeId = storeId;
        this.storeCategory = storeCategory;
    }

    public String getStoreId(){
        return storeId;
    }

    public boolean isSuccess(){
        return success;
    }

    public StoreCategory getStoreCategory() {
        return storeCategory;
    }
}
