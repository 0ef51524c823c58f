/*
 * Carries an orders result for one store over the bus. It holds the list, an int type chosen by
 * the sender, a fullRefresh flag and a success flag, all set in the single constructor and
 * returned unchanged by the getters.
 */
package com.elletor.android.merchant.api.event;

import com.elletor.android.tracking.model.order.Order;

import java.util.ArrayList;

public class OrdersEvent {

    private String storeId;
    private ArrayList<Order> orders;
    private int type;
    private boolean fullRefresh;
    private boolean success;

    public OrdersEvent(
            String storeId, ArrayList<Order> orders, int type, boolean fullRefresh, boolean success) {

        this.storeId = storeId;
        this.orders = orders;
        this.type = type;
        this.fullRefresh = fullRefresh;
        this.success = success;
    }

    public ArrayList<Order> getOrders() {
        return orders;
    }

    public boolean isFullRefresh() {
        return fullRefresh;
    }

    public int getType() {
        return type;
    }

    public String getStoreId() {
        return storeId;
    }

    public boolean isSuccess() {
        return success;
    }
}
