/*
 * Carries a store id, the list of payment alternatives returned for it and a success flag, all set
 * in the constructor and read through getters.
 */
package com.elletor.android.merchant.api.event;

import com.elletor.android.merchant.model.PaymentAlternative;

import java.util.ArrayList;

public class StorePaymentAlternativesEvent {
    private String storeId;
    /**
     * The constructor keeps the caller's list reference rather than a copy, and the getter hands
     * that same list out, so any change a receiver makes is visible to every holder.
     */
    private ArrayList<PaymentAlternative> paymentAlternatives;
    private boolean success;

    public StorePaymentAlternativesEvent(String storeId, ArrayList<PaymentAlternative> paymentAlternatives, boolean success) {
        this.storeId = storeId;
        this.paymentAlternatives = paymentAlternatives;
        this.success = success;
    }

    public String getStoreId() {
        return storeId;
    }

    public ArrayList<PaymentAlternative> getPaymentAlternatives() {
        return paymentAlternatives;
    }

    public boolean isSuccess() {
        return success;
    }
}
