/*
 * Singleton that loads an order and its tracking entries by order token, keeps each pair in a
 * small LRU cache, and reports outcomes by posting events on the bus instead of returning them.
 * getOrderTracking replays any cached pair, and then it stops, fetches only the trackings, or
 * fetches the order and chains into the tracking fetch. A shared set of in-flight keys blocks a
 * repeat request for the same key. Every callback removes its key on both success and failure.
 */
package com.elletor.android.tracking;

import android.content.Context;
import android.support.v4.util.LruCache;

import com.elletor.android.api.BusProvider;
import com.elletor.android.tracking.api.TrackingApiHelper;
import com.elletor.android.tracking.api.event.OrderTokenNotFoundEvent;
import com.elletor.android.tracking.api.event.ReportOrderEvent;
import com.elletor.android.tracking.api.event.TrackingsEvent;
import com.elletor.android.tracking.model.OrderTracking;
import com.elletor.android.tracking.model.order.Order;
import com.elletor.android.tracking.model.tracking.Tracking;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TrackingManager {

    private static final String OPERATION_PREFIX_REPORT = "OPERATION_PREFIX_REPORT";
    public static final String OPERATION_PREFIX = "ORDER_TOKEN";

    private static final TrackingManager instance = new TrackingManager();

    /**
     * Holds at most two tokens, so a third token's pair evicts the least recently used one, and
     * later fetches for that token start from nothing.
     */
    private static final int CACHE_SIZE = 2;

    private final LruCache<String, OrderTracking> cache;

    /**
     * Keys of pending requests, built as a prefix plus the token or order id. Order and tracking
     * fetches for one token share the same key, so each blocks the other.
     */
    private final Set<String> operations;

    private TrackingManager() {
        cache = new LruCache<>(CACHE_SIZE);
        operations = new HashSet<>();
    }

    public static TrackingManager getInstance() {
        return instance;
    }

    public void getOrderTracking(final String orderToken, boolean doForceRefresh) {

        OrderTracking fromCache = cache.get(orderToken);
        if(fromCache != null) {
            BusProvider.getInstance().post(new TrackingsEvent(orderToken, fromCache, true, true));
            // A cached pair is always posted first, flagged as cached. It ends the call only when
            // the refresh is not forced and both the order and the trackings are present.
            if(!doForceRefresh && fromCache.isComplete()) {
                return;
            }
        }
        // The order is known but the trackings are missing, for example after an earlier tracking
        // failure, so only the trackings are fetched and the cached order is reused.
        if(!doForceRefresh && fromCache != null && fromCache.hasOrder()) {
            getTracking(orderToken);
            return;
        }
        if(isInOperation(getTokenCode(orderToken))) {
            return;
        }
        setInOperation(getTokenCode(orderToken), true);
        TrackingApiHelper.getOrder(orderToken, new Callback<Order>() {
            @Override
            public void success(Order order, Response response) {
                // The key must be cleared before getTracking below, which would otherwise find it
                // taken and skip the tracking fetch.
                setInOperation(getTokenCode(orderToken), false);
                OrderTracking cacheItem = updateCache(orderToken, order);
                getTracking(orderToken);
                // Posts the order as soon as it is cached; the tracking callback posts a second
                // event for the same token.
                BusProvider.getInstance().post(new TrackingsEvent(orderToken, cacheItem, true, false));
            }

            @Override
            public void failure(RetrofitError error) {
                setInOperation(getTokenCode(orderToken), false);
                // HTTP 404 means the token matches no order and gets its own event. Any other
                // failure, including one with no response, posts an unsuccessful TrackingsEvent
                // with no data.
                if(error != null && error.getResponse() != null && error.getResponse().getStatus() == 404 ) {
                    BusProvider.getInstance().post(new OrderTokenNotFoundEvent(orderToken));
                } else {
                    BusProvider.getInstance().post(new TrackingsEvent(orderToken, null, false, false));
                }
            }
        });
    }


    /**
     * Fetches only the tracking list and merges it into the cached pair. It is skipped while
     * anything under the token key is pending.
     */
    private void getTracking(final String orderToken) {
        if(isInOperation(getTokenCode(orderToken))) {
            return;
        }
        setInOperation(getTokenCode(orderToken), true);
        TrackingApiHelper.getTrackings(orderToken, new Callback<ArrayList<Tracking>>() {
            @Override
            public void success(ArrayList<Tracking> trackings, Response response) {
                setInOperation(getTokenCode(orderToken), false);
                OrderTracking cacheItem = updateCache(orderToken, trackings);
                BusProvider.getInstance().post(new TrackingsEvent(orderToken, cacheItem, true, false));
            }

            @Override
            public void failure(RetrofitError error) {
                setInOperation(getTokenCode(orderToken), false);
                BusProvider.getInstance().post(new TrackingsEvent(orderToken, null, false, false));

            }
        });
    }

    /**
     * Merges a fetched order into the cached pair, or into a new pair if the token was never
     * cached or was evicted. The tracking overload does the same, so a pair can hold trackings
     * without an order.
     */
    private OrderTracking updateCache(String key, Order order) {
        OrderTracking orderTracking = cache.get(key);
        orderTracking = orderTracking == null ? new OrderTracking() : orderTracking;
        orderTracking.setOrder(order);
        return setCache(key, orderTracking);
    }

    private OrderTracking updateCache(String key, ArrayList<Tracking> trackings) {
        OrderTracking orderTracking = cache.get(key);
        orderTracking = orderTracking == null ? new OrderTracking() : orderTracking;
        orderTracking.setTrackings(trackings);
        return setCache(key, orderTracking);
    }

    private OrderTracking setCache(String key, OrderTracking orderTracking) {
        cache.put(key, orderTracking);
        return orderTracking;
    }

    /**
     * The order id, not the token, forms the guard key here. The outcome arrives as a
     * ReportOrderEvent with a success flag.
     */
    public void reportOrder(Context context, final String orderId, String reasonCode, String customerMesasage) {

        if(isInOperation(getReportCode(orderId))) {
            return;
        }

        setInOperation(getReportCode(orderId), true);
        TrackingApiHelper.reportOrder(context, orderId, reasonCode, customerMesasage, new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                setInOperation(getReportCode(orderId), false);
                BusProvider.getInstance().post(new ReportOrderEvent(orderId, true));
            }

            @Override
            public void failure(RetrofitError error) {
                setInOperation(getReportCode(orderId), false);
                BusProvider.getInstance().post(new ReportOrderEvent(orderId, false));
            }
        });
    }

    private String getReportCode(String orderNumber) {
        return OPERATION_PREFIX_REPORT + orderNumber;
    }

    private String getTokenCode(String orderToken) {
        return OPERATION_PREFIX + orderToken;
    }

    private void setInOperation(String key, boolean value) {
        if(value) {
            operations.add(key);
        } else {
            operations.remove(key);
        }
    }

    private boolean isInOperation(String key) {
        return operations.contains(key);
    }

    /**
     * True while either an order or a tracking fetch for the token is pending, since both use this
     * key.
     */
    public boolean isLoadingOrder(String orderToken) {
        return isInOperation(getTokenCode(orderToken));
    }
}
