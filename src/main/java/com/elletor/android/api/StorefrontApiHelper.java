/*
 * Wraps a versioned storefront REST API behind static methods that build Retrofit 1 calls on one
 * shared adapter. The adapter is created once when the class loads. Each public method turns its
 * int arguments into query strings, adds fixed query values, and then either forwards the caller's
 * Callback or uses an inner callback. Those inner callbacks post the result to the BusProvider
 * event bus and only log failures. The endpoint templates are joined with a "/v1.23" prefix in the
 * StorefrontApi annotations, and ProductLikersResult holds one page of likers.
 */
package com.elletor.android.api;

import android.content.Context;

import com.elletor.android.api.event.ShippingEvent;
import com.elletor.android.api.event.UsersEvent;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.model.Product;
import com.elletor.android.model.ShippingAlternative;
import com.elletor.android.model.Store;
import com.elletor.android.model.StoreCategory;
import com.elletor.android.model.User;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;
import retrofit.http.Query;

public class StorefrontApiHelper {
    /**
     * Page size used by the overloads that post to the bus instead of taking a caller's limit.
     */
    private static final int USER_LIMIT = 20;

    /**
     * Sent as the page query by overloads that only ever ask for the first page.
     */
    private static final String FIRST_PAGE = "1";
    /**
     * Built during class initialisation, so every method shares this single proxy; if creation
     * throws, the class fails to load and every call fails.
     */
    private static final StorefrontApi storefrontRestAdapter = createStorefrontService();

    /*
        Magic words
     */
    public static final String STATUS_PUBLISHED = "published";
    /**
     * Sent as the order_by value by getProducts only.
     */
    public static final String POSITION = "position";
    /**
     * Sent as the order value by getLatestProducts and getProductsWithCategory.
     */
    public static final String DESC = "desc";
    /**
     * Passed as the expand query on store followers, not on any product endpoint.
     */
    public static final String EXPAND_PRODUCTS = "products";

    /*
       End points
    */
    public static final String PRODUCTS_WITH_STORE_END_POINT = "/stores/{store_id}/products";
    public static final String CATEGORY_WITH_STORE_END_POINT = "/stores/{store_id}/categories";
    public static final String STORE_FOLLOWERS_END_POINT = "/stores/{store_id}/followers";
    public static final String STORE_INFO_END_POINT = "/stores/{store_id}";
    public static final String SIMILAR_STORE_END_POINT = "/stores/{store_id}/similar";
    public static final String PRODUCT_WITH_ID = "/stores/{store_id}/products/{product_id}";
    public static final String PRODUCT_LIKES_END_POINT = "/stores/{store_id}/products/{product_id}/likers";
    public static final String RELATED_PRODUCTS_END_POINT = "/stores/{store_id}/products/{product_id}/related";
    public static final String SHIPPING_ALTERNATIVE_END_POINT = "/stores/{store_id}/shipping_alternatives";


    /*
       RetroFit adapter Creation
     */

    private static StorefrontApi createStorefrontService() {
        // Starts from ApiUtil's shared builder, so any client or converter set there applies here
        // too, with only the endpoint overridden.
        RestAdapter restAdapter = ApiUtil.getRestAdapterBuilder()
                .setEndpoint("https://api.shop.example/")
                .build();
        // Retrofit generates the StorefrontApi implementation from its annotations.
        return restAdapter.create(StorefrontApi.class);
    }

    /*
        Actual API calls
     */
    public static void getStoreInfo(String storeId, Callback<Store> callback) {
        // The id goes straight into the {store_id} path slot.
        storefrontRestAdapter.getStoreInfo(storeId, callback);
    }

    public static void getStoreInfoWithSubdomain(String subdomain, Callback<Store> callback) {
        // Reuses the store-info endpoint with "s_" glued before the subdomain, e.g. "acme"
        // requests /stores/s_acme.
        storefrontRestAdapter.getStoreInfo("s_" + subdomain, callback);
    }

    /**
     * Fetches one page of USER_LIMIT followers and reports it through the bus rather than a
     * callback, so callers must be subscribed before the response arrives.
     */
    public static void getStoreFollowers(Context context, final String storeId, int page) {
        storefrontRestAdapter.getStoreFollowers(storeId,
                EXPAND_PRODUCTS,
                String.valueOf(USER_LIMIT),
                String.valueOf(page),
                new Callback<ArrayList<User>>() {
                    @Override
                    public void success(ArrayList<User> users, Response response) {
                        // The integer is passed to UsersEvent as it stands, and the event also
                        // carries the store id of this request.
                        BusProvider.getInstance().post(new UsersEvent(9586, storeId, users));
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // No event is posted on failure, so a subscriber gets nothing back for a
                        // failed page.
                        LogHelper.logError("Error", retrofitError.getMessage());
                    }
                }
        );
    }

    /**
     * Caller-sized first page with products expanded, delivered to the caller's callback.
     */
    public static void getStoreFollowers(Context context, String storeId, int limit, Callback<ArrayList<User>> callback) {
        storefrontRestAdapter.getStoreFollowers(storeId, EXPAND_PRODUCTS, String.valueOf(limit), FIRST_PAGE, callback);
    }

    public static void getLastStoreFollowers(Context context, String storeId, int limit, Callback<ArrayList<User>> callback) {
        // Unlike the other follower calls this one sends an Authorization header and passes
        // "-created_at" as order_by, without the expand parameter.
        storefrontRestAdapter.getLastFollowers(ApiUtil.getAuthorization(context), storeId, String.valueOf(limit), FIRST_PAGE, "-created_at", callback);
    }

    /**
     * First page only; the result exposes both the users and the total count.
     */
    public static void getProductLikes(String storeId, String productId, int limit, Callback<ProductLikersResult> callback) {
        storefrontRestAdapter.getProductLikes(storeId, productId, String.valueOf(limit), FIRST_PAGE, callback);
    }

    /**
     * Paged variant that reports to the bus, with a page size of USER_LIMIT.
     */
    public static void getProductLikes(final String storeId,
                                       final String productId,
                                       int page) {
        storefrontRestAdapter.getProductLikes(storeId,
                productId,
                String.valueOf(USER_LIMIT),
                String.valueOf(page),
                new Callback<ProductLikersResult>() {
                    @Override
                    public void success(ProductLikersResult productLikersResult, Response response) {
                        // The event is tagged with the product id rather than the store id, and
                        // carries whatever getUsers returns, which may be null.
                        BusProvider.getInstance().post(new UsersEvent(9587, productId, productLikersResult.getUsers()));
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        LogHelper.logError("Error", retrofitError.getMessage());
                    }
                });
    }

    public static void getCategoriesWithStore(Context context, String storeId, Callback<ArrayList<StoreCategory>> callback) {
        // The Authorization header value comes from ApiUtil.getAuthorizationIfStorekeeper; if it
        // is null, Retrofit leaves the header out.
        storefrontRestAdapter.getCategoriesWithStore(ApiUtil.getAuthorizationIfStorekeeper(context, storeId), storeId, callback);
    }

    public static void getProducts(Context context, String storeId, int limit, int page, Callback<ArrayList<Product>> callback) {
        // A limit or page of -1 becomes null, and Retrofit 1 drops null query parameters; e.g.
        // limit -1 and page 2 send only page=2.
        storefrontRestAdapter.getProductsWithStore(ApiUtil.getAuthorizationIfStorekeeper(context, storeId),
                storeId,
                limit == -1 ? null : String.valueOf(limit),
                page != -1 ? String.valueOf(page) : null,
                POSITION,
                STATUS_PUBLISHED,
                callback);
    }

    /**
     * Same endpoint as getProducts, but it sends order=desc instead of order_by=position.
     */
    public static void getLatestProducts(Context context, String storeId, int limit, int page, Callback<ArrayList<Product>> callback) {
        storefrontRestAdapter.getLatestProductsWithStore(ApiUtil.getAuthorizationIfStorekeeper(context, storeId),
                storeId,
                limit == -1 ? null : String.valueOf(limit),
                page != -1 ? String.valueOf(page) : null,
                DESC,
                STATUS_PUBLISHED,
                callback);
    }

    /**
     * The category id is sent as the categories query, with descending order and the published
     * status filter.
     */
    public static void getProductsWithCategory(Context context, String storeId, String storeCategoryId, int limit, int page, Callback<ArrayList<Product>> callback) {
        storefrontRestAdapter.getProductsWithCategory(ApiUtil.getAuthorizationIfStorekeeper(context, storeId),
                storeId,
                storeCategoryId,
                limit == -1 ? null : String.valueOf(limit),
                page != -1 ? String.valueOf(page) : null,
                DESC,
                STATUS_PUBLISHED,
                callback);
    }

    /**
     * The locale comes from LocaleManager on every call, and "store.products" is sent as the
     * expand value.
     */
    public static void getSimilarStores(String storeId, int limit, Callback<ArrayList<Store>> callback) {
        storefrontRestAdapter.getSimilarStore(storeId,
                limit == -1 ? null : String.valueOf(limit),
                LocaleManager.getSupportedLocale().toString(),
                "store.products",
                callback);
    }

    /**
     * The Product itself is posted to the bus with no wrapper, so subscribers receive it by type.
     */
    public static void getProductWithId(final String storeId, final String productId) {
        storefrontRestAdapter.getProductWitId(storeId, productId, new Callback<Product>() {
            @Override
            public void success(Product product, Response response) {
                BusProvider.getInstance().post(product);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                LogHelper.logError("Error", retrofitError.getMessage());
            }
        });
    }

    public static void getRelatedProducts(String storeId,
                                          String productId,
                                          int limit,
                                          Callback<ArrayList<Product>> callback) {
        // The -1 limit is treated as in getProducts, and the current supported locale is added as
        // the locale query.
        storefrontRestAdapter.getRelatedProducts(storeId,
                productId,
                limit == -1 ? null : String.valueOf(limit),
                LocaleManager.getSupportedLocale().toString(),
                callback);
    }

    /**
     * Posts a ShippingEvent with the store id so subscribers can match it to their store; failures
     * are only logged.
     */
    public static void getShippingAlternatives(final String storeId) {
        storefrontRestAdapter.getShippingAlternative(storeId, new Callback<ArrayList<ShippingAlternative>>() {
            @Override
            public void success(ArrayList<ShippingAlternative> shippingAlternatives, Response response) {
                BusProvider.getInstance().post(new ShippingEvent(shippingAlternatives, storeId));
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                LogHelper.logError("Error", retrofitError.getMessage());
            }
        });
    }

    /**
     * Same endpoint filtered by the country query, delivered to the caller instead of the bus.
     */
    public static void getShippingAlternatives(String storeId, String countryCode, Callback<ArrayList<ShippingAlternative>> callBack) {
        storefrontRestAdapter.getShippingAlternative(storeId, countryCode, callBack);
    }

    public static void getProductInfoWithSubdomain(final String subdomain, final String sluggedTitle, Callback<ArrayList<Product>> callback) {
        // Looks up the product by slug on the products list endpoint, using the "s_" store prefix
        // as getStoreInfoWithSubdomain does, so the caller gets a list.
        storefrontRestAdapter.getProductInfo("s_" + subdomain, sluggedTitle, callback);
    }

    /*
        REST Adapter
     */

    interface StorefrontApi {

        /**
         * Every method returns void and takes a trailing Callback, which makes Retrofit 1 run the
         * request asynchronously.
         */
        @GET("/v1.23" + STORE_INFO_END_POINT)
        public void getStoreInfo(@Path("store_id") String storeId,
                                 Callback<Store> callback);

        @GET("/v1.23" + STORE_FOLLOWERS_END_POINT)
        void getStoreFollowers(@Path("store_id") String storeId,
                               @Query("expand") String expandProducts,
                               @Query("limit") String limit,
                               @Query("page") String page,
                               Callback<ArrayList<User>> callback);

        @GET("/v1.23" + PRODUCT_LIKES_END_POINT)
        public void getProductLikes(@Path("store_id") String storeId,
                                    @Path("product_id") String productId,
                                    @Query("limit") String limit,
                                    @Query("page") String page,
                                    Callback<ProductLikersResult> callback);

        @GET("/v1.23" + CATEGORY_WITH_STORE_END_POINT)
        void getCategoriesWithStore(@Header("Authorization") String hash,
                                    @Path("store_id") String storeId,
                                    Callback<ArrayList<StoreCategory>> callback);

        @GET("/v1.23" + PRODUCTS_WITH_STORE_END_POINT)
        void getProductsWithStore(@Header("Authorization") String hash,
                                  @Path("store_id") String storeId,
                                  @Query("limit") String limit,
                                  @Query("page") String page,
                                  @Query("order_by") String orderBy,
                                  @Query("status") String status,
                                  Callback<ArrayList<Product>> callback);

        /**
         * Shares its path with getProductsWithStore but names the sort parameter order rather than
         * order_by.
         */
        @GET("/v1.23" + PRODUCTS_WITH_STORE_END_POINT)
        void getLatestProductsWithStore(@Header("Authorization") String hash,
                                        @Path("store_id") String storeId,
                                        @Query("limit") String limit,
                                        @Query("page") String page,
                                        @Query("order") String orderBy,
                                        @Query("status") String status,
                                        Callback<ArrayList<Product>> callback);

        @GET("/v1.23" + PRODUCTS_WITH_STORE_END_POINT)
        void getProductsWithCategory(@Header("Authorization") String hash,
                                     @Path("store_id") String storeId,
                                     @Query("categories") String categories,
                                     @Query("limit") String limit,
                                     @Query("page") String page,
                                     @Query("order") String orderBy,
                                     @Query("status") String status,
                                     Callback<ArrayList<Product>> callback);

        @GET("/v1.23" + STORE_FOLLOWERS_END_POINT)
        void getLastFollowers(@Header("Authorization") String hash,
                              @Path("store_id") String storeId,
                              @Query("limit") String limit,
                              @Query("page") String page,
                              @Query("order_by") String orderBy,
                              Callback<ArrayList<User>> callback);

        @GET("/v1.23" + SIMILAR_STORE_END_POINT)
        void getSimilarStore(@Path("store_id") String storeId,
                             @Query("limit") String limit,
                             @Query("locale") String locale,
                             @Query("expand") String expandProducts,
                             Callback<ArrayList<Store>> callback);

        @GET("/v1.23" + PRODUCT_WITH_ID)
        void getProductWitId(@Path("store_id") String storeId,
                             @Path("product_id") String productId,
                             Callback<Product> callback);

        @GET("/v1.23" + RELATED_PRODUCTS_END_POINT)
        void getRelatedProducts(@Path("store_id") String storeId,
                                @Path("product_id") String productId,
                                @Query("limit") String limit,
                                @Query("locale") String locale,
                                Callback<ArrayList<Product>> callback);

        @GET("/v1.23" + SHIPPING_ALTERNATIVE_END_POINT)
        void getShippingAlternative(@Path("store_id") String storeId,
                                    Callback<ArrayList<ShippingAlternative>> callBack);

        /**
         * Overload of the method above; Retrofit tells them apart by their parameter lists.
         */
        @GET("/v1.23" + SHIPPING_ALTERNATIVE_END_POINT)
        void getShippingAlternative(@Path("store_id") String storeId,
                                    @Query("country") String countryCode,
                                    Callback<ArrayList<ShippingAlternative>> callBack);

        /**
         * Products path with only a slug query; no limit, page or status is sent.
         */
        @GET("/v1.23" + PRODUCTS_WITH_STORE_END_POINT)
        void getProductInfo(@Path("store_id") String storeId,
                            @Query("slug") String sluggedTitle,
                            Callback<ArrayList<Product>> callback);

    }

    /*
       Response Objects
     */

    public static class ProductLikersResult {
        /**
         * Stays null when the response has no pagination object.
         */
        private Pagination pagination;
        private ArrayList<User> users;

        public int getTotalCount() {
            // Returns -1 instead of throwing when pagination is absent, so callers can detect an
            // unknown total.
            return pagination == null ? -1 : pagination.getTotalCount();
        }

        public ArrayList<User> getUsers() {
            // Returned as held, without a copy, and may be null.
            return users;
        }
    }
}
