/*
 * Carries the outcome of a carriers request for one store over the bus. The four-argument
 * constructor reports the list and whether it came from a cache; the two-argument one reports only
 * the store id and success flag.
 */
package com.elletor.android.merchant.api.event;

import com.elletor.android.merchant.model.Carrier;

import java.util.ArrayList;

public class CarriersEvent {
    private String storeId;
    private ArrayList<Carrier> carriers;
    private boolean success;
    private boolean cached;

    public CarriersEvent(String storeId, ArrayList<Carrier> carriers, boolean success, boolean cached) {
        this.storeId = storeId;
        this.carriers = carriers;
        this.success = success;
        this.cached = cached;
    }

    /**
     * Leaves carriers null and cached false, so a subscriber must handle a null list.
     */
    public CarriersEvent(String storeId, boolean success) {
        this.storeId = storeId;
        this.success = success;
    }

    public String getStoreId() {
        return storeId;
    }

    public ArrayList<Carrier> getCarriers() {
        return carriers;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isCached() {
        return cached;
    }
}
