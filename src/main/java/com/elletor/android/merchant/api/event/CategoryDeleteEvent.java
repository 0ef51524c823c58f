/*
 * Reports whether deleting a category succeeded, naming the store and the category by id only. All
 * three values are fixed in the constructor.
 */
package com.elletor.android.merchant.api.event;

public class CategoryDeleteEvent {
    private boolean success;
    private String storeId;
    private String categoryId;

    public CategoryDeleteEvent(boolean success, String storeId, String categoryId){
        this.success = success;
        this.storeId = storeId;
        this.categoryId = categoryId;
    }

    public String getStoreId(){
        return storeId;
    }

    public boolean isSuccess(){
        return success;
    }

    public String getCategoryId() {
        return categoryId;
    }
}
