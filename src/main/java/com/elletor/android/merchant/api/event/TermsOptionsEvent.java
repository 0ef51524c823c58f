/*
 * Carries the terms options fetched for a store together with the store id and a success flag, all
 * set once in the constructor and read through getters.
 */
package com.elletor.android.merchant.api.event;

import com.elletor.android.merchant.model.terms.TermsOptions;

public class TermsOptionsEvent {
    private String storeId;
    private TermsOptions termsOptions;
    private boolean success;

    public TermsOptionsEvent(String storeId, TermsOptions termsOptions, boolean success) {
        this.storeId = storeId;
        this.termsOptions = termsOptions;
        this.success = success;
    }

    public String getStoreId() {
        return storeId;
    }

    public TermsOptions getTermsOptions() {
        return termsOptions;
    }

    public boolean isSuccess() {
        return success;
    }
}
