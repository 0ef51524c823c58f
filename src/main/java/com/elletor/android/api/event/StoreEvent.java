/*
 * Carries either a loaded store or the Retrofit error from loading it, always with the store id so
 * listeners can match it to their request.
 */
package com.elletor.android.api.event;

import com.elletor.android.model.Store;

import retrofit.RetrofitError;

public class StoreEvent {

    private String storeId;
    private Store store;
    private RetrofitError error;

    /**
     * Takes the id from the store itself, so the store must not be null.
     */
    public StoreEvent(Store _store) {
        this.storeId = _store.getId();
        this.store = _store;
    }

    public StoreEvent(String storeId, RetrofitError error) {
        this.storeId = storeId;
        this.error = error;
    }

    public Store getStore() {
        return this.store;
    }

    public RetrofitError getError() {
        return this.error;
    }

    public String getStoreId() {
        return this.storeId;
    }

    /**
     * Success means only that no error was given, so the second constructor with a null error
     * counts as a success with a null store.
     */
    public boolean isSuccess() {
        return this.error == null;
    }
}
