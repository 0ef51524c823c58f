/*
 * Reports the outcome of a category-order request for one store, with a separate flag for a
 * conflict.
 */
package com.elletor.android.api.event;

public class StoreCategoryOrderEvent {

    private String storeId;
    /**
     * Package-private, so other classes in this package can read or set it directly without the
     * getter.
     */
    boolean success;
    boolean conflict;

    public StoreCategoryOrderEvent(String storeId, boolean isSuccess, boolean isConflict) {
        this.storeId = storeId;
        this.success = isSuccess;
        this.conflict = isConflict;
    }

    public String getStoreId() {
        return storeId;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isConflict() {
        return conflict;
    }
}
