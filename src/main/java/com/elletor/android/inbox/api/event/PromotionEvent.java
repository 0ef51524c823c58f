/*
 * Pairs a single Promotion with the id of its store; both are fixed at construction and exposed
 * read-only.
 */
package com.elletor.android.inbox.api.event;

import com.elletor.android.inbox.model.Promotion;

public class PromotionEvent {
    private String storeId;
    private Promotion promotion;

    public PromotionEvent(String storeId, Promotion promotion) {
        this.storeId = storeId;
        this.promotion = promotion;
    }

    public String getStoreId() {
        return storeId;
    }

    public Promotion getPromotion() {
        return promotion;
    }
}
