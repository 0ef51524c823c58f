/*
 * Pairs an order with whether refunding it succeeded; the constructor sets both values, and no
 * setter changes them afterwards.
 */
package com.elletor.android.merchant.api.event;

import com.elletor.android.tracking.model.order.Order;

/**
 * Result of the refund request for an order.
 */
public class OrderRefundEvent {
    private Order order;
    private boolean success;

    public OrderRefundEvent(Order order, boolean success) {
        this.order = order;
        this.success = success;
    }

    public Order getOrder() {
        return order;
    }

    public boolean isSuccess() {
        return success;
    }
}
