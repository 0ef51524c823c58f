/*
 * Reports the result of saving terms for a store, holding the store id, the terms object and a
 * success flag.
 */
package com.elletor.android.merchant.api.event;

import com.elletor.android.merchant.model.terms.Terms;

public class TermsSaveEvent {
    private String storeId;
    private Terms terms;
    private boolean success;

    public TermsSaveEvent(String storeId, Terms terms, boolean success) {
        this.storeId = storeId;
        this.terms = terms;
        this.success = success;
    }

    public String getStoreId() {
        return storeId;
    }

    public Terms getTerms() {
        return terms;
    }

    public boolean isSuccess() {
        return success;
    }
}
