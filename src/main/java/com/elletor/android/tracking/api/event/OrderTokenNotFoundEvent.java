/*
 * Bus event naming an order token whose order lookup failed with HTTP 404.
 */
package com.elletor.android.tracking.api.event;

public class OrderTokenNotFoundEvent {

    private String orderToken;

    public OrderTokenNotFoundEvent(final String orderToken) {
        this.orderToken = orderToken;
    }

    public String getOrderToken() {
        return orderToken;
    }
}
