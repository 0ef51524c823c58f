/*
 * Reads store reviews, a store's review summary and the review for an order from the API host, all
 * through one Retrofit proxy built at class load. The reviews and order-review calls send an
 * authorization only when a user is logged in. Their callbacks are wrapped in AuthCallback with
 * the application context. The summary call has no auth header and passes its callback directly.
 */
package com.elletor.android.api;

import android.content.Context;

import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.api.util.AuthCallback;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.OrderReview;
import com.elletor.android.model.ReviewSummary;
import com.elletor.android.model.Reviews;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;
import retrofit.http.Query;

public class ReviewApiHelper {

    /**
     * Sent as the expand parameter so related products, users or selected statements come embedded
     * in the response.
     */
    private static final String EXPAND_REVIEWS = "reviews.products,reviews.user";
    private static final String EXPAND_ORDER_REVIEW = "order_review.data.selected_statements";
    private static final String REVIEWS = "/reviews/stores/{store_id}";
    private static final String REVIEW_SUMMARY = "/reviews/stores/{store_id}/summary";
    private static final String REVIEW_ORDER = "/reviews/order_context";

    private static final ReviewApi restAdapter;

    /**
     * The store id is filled into the {store_id} path segment, and the other values become query
     * parameters.
     */
    private interface ReviewApi {
        @GET("/v1.23" + REVIEWS)
        void getReviews(@Header("Authorization") String authorization,
                        @Path("store_id") String storeId,
                        @Query("expand") String expand,
                        @Query("limit") String limit,
                        @Query("locale") String locale,
                        @Query("page") String page,
                        AuthCallback<Reviews> callback);

        /**
         * Summary requests take no Authorization header.
         */
        @GET("/v1.23" + REVIEW_SUMMARY)
        void getReviewSummary(@Path("store_id") String storeId, Callback<ReviewSummary> callback);

        @GET("/v1.23" + REVIEW_ORDER)
        void getOrderReview(@Header("Authorization") String authorization,
                            @Query("order_id") String orderId,
                            @Query("expand") String expand,
                            AuthCallback<OrderReview> callback);
    }

    static {
        restAdapter = createRestAdapter();
    }

    private static ReviewApi createRestAdapter() {
        RestAdapter.Builder builder = ApiUtil.getRestAdapterBuilder();
        RestAdapter adapter = builder.setEndpoint("https://api.shop.example/").build();
        return adapter.create(ReviewApi.class);
    }

    public static void getReviews(final Context context,
                                  String storeId,
                                  Callback<Reviews> callback) {

        // Guests get a null authorization, while logged-in users send the token from ApiUtil.
        String authorization = null;
        if (UserManager.getInstance().hasUser()) {
            authorization = ApiUtil.getAuthorization(context);
        }
        // Limit and page are fixed at 5 and 1, so only the first five reviews are requested. The
        // locale comes from LocaleManager's supported locale.
        restAdapter.getReviews(authorization, storeId, EXPAND_REVIEWS, String.valueOf(5),
                LocaleManager.getSupportedLocale().toString(), String.valueOf(1),
                new AuthCallback<>(context.getApplicationContext(), callback));
    }

    public static void getReviewSummary(String storeId, Callback<ReviewSummary> callback) {
        restAdapter.getReviewSummary(storeId, callback);
    }

    public static void getOrderReview(final Context context, String orderId,
                                      Callback<OrderReview> callback) {

        // Same guest handling as getReviews: no user means a null authorization.
        String authorization = null;
        if (UserManager.getInstance().hasUser()) {
            authorization = ApiUtil.getAuthorization(context);
        }
        // The explicit type argument matches the diamond form used in getReviews. Both wrap the
        // caller's callback in AuthCallback.
        restAdapter.getOrderReview(authorization, orderId, EXPAND_ORDER_REVIEW,
                new AuthCallback<OrderReview>(context.getApplicationContext(), callback));
    }
}
