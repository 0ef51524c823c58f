/*
 * Bus event for an order or tracking lookup. On failure the pair is null and success is false.
 * Cached is true only when TrackingManager replays its cache before a refresh, so another event
 * for the same token may follow.
 */
package com.elletor.android.tracking.api.event;

import com.elletor.android.tracking.model.OrderTracking;

public class TrackingsEvent {

    private String orderToken;
    OrderTracking orderTracking;
    private boolean cached;
    private boolean success;

    public TrackingsEvent(final String orderToken, final OrderTracking orderTracking, boolean success, boolean cached) {
        this.orderToken = orderToken;
        this.orderTracking = orderTracking;
        this.success = success;
        this.cached = cached;
    }

    public String getOrderToken() {
        return orderToken;
    }

    public OrderTracking getOrderTracking() {
        return orderTracking;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isCached() {
        return cached;
    }

}
