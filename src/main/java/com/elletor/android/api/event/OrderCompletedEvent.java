/*
 * Holds an order id together with the checkout id passed alongside it. The constructor takes the
 * checkout id first.
 */
package com.elletor.android.api.event;

public class OrderCompletedEvent {

    private String orderId;
    private String checkoutId;

    public OrderCompletedEvent(String checkoutId, String orderId) {
        this.checkoutId = checkoutId;
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getCheckoutId() {
        return checkoutId;
    }

}
