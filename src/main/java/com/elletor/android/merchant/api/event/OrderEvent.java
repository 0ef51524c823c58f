package com.elletor.android.merchant.api.event;

import com.elletor.android.tracking.model.order.Order;

/**
 * Carries an order that changed, so order lists can show its new state.
 */
public class OrderEvent {
    private Order order;

    /**
     * Holds the order in its changed state, not the change.
     */
    public OrderEvent(Order order) {
        this.order = order;
    }

    public Order getOrder() {
        return order;
    }
}
