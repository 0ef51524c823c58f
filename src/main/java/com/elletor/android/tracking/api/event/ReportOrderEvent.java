/*
 * Carries an order id and whether reporting a problem with that order succeeded, so a listener can
 * match the result to its order.
 */
package com.elletor.android.tracking.api.event;

/**
 * Result of reporting a problem with an order.
 */
public class ReportOrderEvent {

    private String orderId;
    private boolean success;

    public ReportOrderEvent(final String orderId, final boolean success) {
        this.orderId = orderId;
        this.success = success;
    }

    public String getOrderId() {
        return orderId;
    }

    public boolean isSuccess() {
        return success;
    }
}
