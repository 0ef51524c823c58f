/*
 * Static facade over a Retrofit interface for the order, tracking, order-list and dispute
 * endpoints; its proxy is built once when the class loads. Order and tracking lookups go out
 * without credentials. The order-list and dispute calls attach an Authorization value only when a
 * user is signed in, and they wrap the caller's callback in an AuthCallback bound to the
 * application context. All calls are asynchronous and deliver results only through the callback.
 */
package com.elletor.android.tracking.api;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.api.util.AuthCallback;
import com.elletor.android.manager.UserManager;
import com.elletor.android.tracking.model.order.Order;
import com.elletor.android.tracking.model.tracking.Tracking;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public class TrackingApiHelper {

    /**
     * Comma-separated expand list sent with both single-order and order-list requests.
     */
    public static final String EXPANDS_ORDER = "shipping_line,shipping_address,dispute_status,totals,items,fulfillment,adjustments,transactions";
    private static final String ORDER = "/orders/{order_token}";
    private static final String ORDERS = "/orders";
    private static final String TRACKINGS = "/trackings";
    private static final String DISPUTES = "/disputes";

    /**
     * Reason code values for reportOrder, which sends the given code unchanged as reason_code.
     */
    public static final String REASON_CODE_NOT_RECEIVED = "order_not_received";
    public static final String REASON_CODE_NOT_AS_DESCRIBED = "item_not_as_described";

    /**
     * Page size for getOrders, sent as a string query value.
     */
    private static final int ORDER_LIMIT = 20;

    private static final TrackingApi restAdapter = createRestAdapter();

    private static TrackingApi createRestAdapter() {

        RestAdapter restAdapter = ApiUtil.getRestAdapterBuilder()
                .setEndpoint("https://api.storefront.example/")
                .build();
        return restAdapter.create(TrackingApi.class);
    }

    public static void getOrder(String orderToken, Callback<Order> callback) {
        restAdapter.getOrder(orderToken, EXPANDS_ORDER, callback);
    }

    public static void getTrackings(String orderToken, Callback<ArrayList<Tracking>> callback) {
        restAdapter.getTrackings(orderToken, callback);
    }

    public static void getOrders(Context context, String userId, String createdAt, Callback<ArrayList<Order>> callback ) {
        // Stays null when no user is signed in; otherwise the value comes from ApiUtil.
        String authorization = null;
        if (UserManager.getInstance().hasUser()) {
            authorization = ApiUtil.getAuthorization(context);
        }
        // createdAt is sent as created_at_before together with the limit of 20.
        restAdapter.getOrders(authorization, userId, createdAt, EXPANDS_ORDER, String.valueOf(ORDER_LIMIT), new AuthCallback<>(context.getApplicationContext(), callback));
    }

    public static void reportOrder(Context context, String orderId, String reasonCode, String customerMessage, Callback<Void> callback ) {
        String authorization = null;
        if (UserManager.getInstance().hasUser()) {
            authorization = ApiUtil.getAuthorization(context);
        }
        // The dispute body is a JSON object holding order_id, customer_message and reason_code,
        // posted as is to the disputes path.
        JsonObject json = new JsonObject();
        json.addProperty("order_id", orderId);
        json.addProperty("customer_message", customerMessage);
        json.addProperty("reason_code", reasonCode);
        restAdapter.reportOrder(authorization, json, new AuthCallback<>(context.getApplicationContext(), callback));
    }

    /**
     * Every method ends in a callback, which makes it asynchronous. The tracking path uses version
     * v1, while the others use v1.23.
     */
    private interface TrackingApi {

        @GET("/v1.23" + ORDER)
        public void getOrder(@Path("order_token") String orderToken, @Query("expand") String expand, Callback<Order> callback);

        @GET("/v1.23" + ORDERS)
        public void getOrders(@Header("Authorization") String authorization,
                              @Query("user_id") String userId,
                              @Query("created_at_before") String createdAt,
                              @Query("expand") String expand,
                              @Query("limit") String limit,
                              AuthCallback<ArrayList<Order>> callback);

        @GET("/v1" + TRACKINGS)
        public void getTrackings(@Query("order_token") String orderToken, Callback<ArrayList<Tracking>> callback);

        @POST("/v1.23" + DISPUTES)
        public void reportOrder(@Header("Authorization") String authorization,
                                @Body JsonElement jsonBody,
                                AuthCallback<Void> callback);

    }

}
