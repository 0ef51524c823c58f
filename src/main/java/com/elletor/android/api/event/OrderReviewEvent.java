/*
 * Delivers the review of an order, or a failure flag for that order.
 */
package com.elletor.android.api.event;

import com.elletor.android.model.OrderReview;

public class OrderReviewEvent {

    private String orderId;
    private boolean success;
    private OrderReview review = null;

    public OrderReviewEvent(String orderId, OrderReview review) {
        this.orderId = orderId;
        this.review = review;
        this.success = true;
    }

    /**
     * The review stays null in this form, so passing true yields a success with no review.
     */
    public OrderReviewEvent(String orderId, boolean success) {
        this.orderId = orderId;
        this.success = success;
    }

    public String getOrderId() {
        return orderId;
    }

    public OrderReview getReview() {
        return review;
    }

    public boolean isSuccess() {
        return success;
    }
}
