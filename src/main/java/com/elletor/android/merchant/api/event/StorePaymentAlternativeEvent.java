/*
 * Bundles the result of a payment-alternative call for one store: store id, payment id, a previous
 * email string and a success flag, all set in the constructor and only read afterwards.
 */
package com.elletor.android.merchant.api.event;

public class StorePaymentAlternativeEvent {
    private String storeId;
    private String paymentId;
    /**
     * Stored and returned as given; nothing in this class checks or uses the value.
     */
    private String previousEmail;
    private boolean success;

    public StorePaymentAlternativeEvent(String storeId, String paymentId, String previousEmail, boolean success) {
        this.storeId = storeId;
        this.paymentId = paymentId;
        this.previousEmail = previousEmail;
        this.success = success;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPreviousEmail() {
        return previousEmail;
    }

    public boolean isSuccess() {
        return success;
    }
}
