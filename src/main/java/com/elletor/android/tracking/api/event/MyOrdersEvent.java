/*
 * Bus event carrying a user's order-list result: one constructor stores the orders and the other
 * stores the error. Success means only that no error was stored, so an event built with a null
 * list still reports success.
 */
package com.elletor.android.tracking.api.event;

import com.elletor.android.tracking.model.order.Order;

import java.util.ArrayList;

import retrofit.RetrofitError;

public class MyOrdersEvent {

    private String userId;
    private ArrayList<Order> orders;
    private RetrofitError error;

    public MyOrdersEvent(final String userId, final ArrayList<Order> orders) {
        this.userId = userId;
        this.orders = orders;
    }

    public MyOrdersEvent(final String userId, final RetrofitError error) {
        this.userId = userId;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public ArrayList<Order> getOrders() {
        return orders;
    }

    public RetrofitError getError() {
        return error;
    }

    public String getUserId() {
        return userId;
    }
}
