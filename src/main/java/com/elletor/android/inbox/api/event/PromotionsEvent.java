/*
 * Reports a page of promotions for a store, along with its pagination, a cached flag and a success
 * flag. Each value is set once in a constructor and only read through getters.
 */
package com.elletor.android.inbox.api.event;

import com.elletor.android.inbox.model.Pagination;
import com.elletor.android.inbox.model.Promotion;

import java.util.ArrayList;

public class PromotionsEvent {

    private String storeId;
    private ArrayList<Promotion> promotions;
    private Pagination pagination;
    private boolean cached;
    private boolean success;

    /**
     * A short form for events with no data: promotions and pagination stay null and cached stays
     * false, whatever success is passed. For events built this way, getPromotions and
     * getPagination return null.
     */
    public PromotionsEvent(String storeId, boolean success) {
        this.storeId = storeId;
        this.success = success;
    }

    public PromotionsEvent(String storeId,
                           ArrayList<Promotion> promotions,
                           Pagination pagination,
                           boolean cached,
                           boolean success) {
        this.storeId = storeId;
        this.promotions = promotions;
        this.pagination = pagination;
        this.cached = cached;
        this.success = success;
    }

    public String getStoreId() {
        return storeId;
    }

    public ArrayList<Promotion> getPromotions() {
        return promotions;
    }

    public Pagination getPagination() {
        return pagination;
    }

    public boolean isCached() {
        return cached;
    }

    public boolean isSuccess() {
        return success;
    }
}
