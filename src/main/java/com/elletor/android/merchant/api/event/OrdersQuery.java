/*
 * Search counterpart of the orders result. Besides the store id, order list, success flag and
 * fullRefresh flag, it keeps the query string that produced them, all fixed at construction.
 */
package com.elletor.android.merchant.api.event;

import com.elletor.android.tracking.model.order.Order;

import java.util.ArrayList;

public class OrdersQuery {
    private String storeId;
    private String query;
    private ArrayList<Order> orders;
    private boolean success;
    private boolean fullRefresh;

    /**
     * The booleans come in the order success then fullRefresh, the reverse of OrdersEvent's
     * constructor, so swapping them still compiles without complaint.
     */
    public OrdersQuery(String storeId, String query, ArrayList<Order> orders, boolean success, boolean fullRefresh) {
        this.storeId = storeId;
        this.query = query;
        this.orders = orders;
        this.success = success;
        this.fullRefresh = fullRefresh;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getQuery() {
        return query;
    }

    public ArrayList<Order> getOrders() {
        return orders;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFullRefresh() {
        return fullRefresh;
    }
}
