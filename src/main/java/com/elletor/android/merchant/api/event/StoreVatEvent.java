/*
 * Carries a store id, a success flag and an optional tax-settings error.
 */
package com.elletor.android.merchant.api.event;

import com.elletor.android.merchant.model.TaxSettingsUpdateError;

public class StoreVatEvent {
    private String storeId;
    /**
     * Package-private, unlike the other fields, so code in this package can read or change it
     * without the getter.
     */
    boolean success;
    private TaxSettingsUpdateError error;

    /**
     * Leaves error null, so hasError() returns false for events built this way.
     */
    public StoreVatEvent(String storeId, boolean success) {
        this.storeId = storeId;
        this.success = success;
    }

    public StoreVatEvent(String storeId, boolean success, TaxSettingsUpdateError error) {
        this.storeId = storeId;
        this.success = success;
        this.error = error;
    }

    public String getStoreId() {
        return storeId;
    }

    public boolean isSuccess() {
        return success;
    }

    public TaxSettingsUpdateError getError() {
        return error;
    }

    /**
     * True only when the three-argument constructor was given a non-null error.
     */
    public boolean hasError() {
        return error != null;
    }
}
