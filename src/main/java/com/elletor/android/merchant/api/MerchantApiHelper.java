/*
 * Wraps the merchant side of the store back end's REST API. A Retrofit interface declares each
 * HTTP call, and public static helpers add the authorization header from ApiUtil, build the
 * request body and wrap the caller's callback. Three proxies of that one interface are built at
 * class load and differ only in their JSON converter: one keeps the builder's converter, one
 * writes null fields, and one limits products to @Expose fields with custom adapters. Most helpers
 * wrap the caller's Callback in a MerchantAuthCallback built with the application context and
 * store id. Note, fulfill, refund and store-creation calls use AuthCallback, carriers use the raw
 * callback, and a few helpers post their results on the BusProvider event bus instead of calling
 * back.
 */
package com.elletor.android.merchant.api;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.event.PrivateStoreUpdatedEvent;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.api.util.AuthCallback;
import com.elletor.android.api.util.MerchantAuthCallback;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.api.event.ProductsCategoryEvent;
import com.elletor.android.merchant.api.event.ProductsQuery;
import com.elletor.android.merchant.api.event.StoreErrorEvent;
import com.elletor.android.merchant.model.Carrier;
import com.elletor.android.merchant.model.Discount;
import com.elletor.android.merchant.model.PaymentAlternative;
import com.elletor.android.merchant.model.PrimaryAddress;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.merchant.model.ShippingMessage;
import com.elletor.android.merchant.model.StoreVat;
import com.elletor.android.merchant.model.Subdomain;
import com.elletor.android.merchant.model.stats.Stats;
import com.elletor.android.merchant.model.terms.Option;
import com.elletor.android.merchant.model.terms.Terms;
import com.elletor.android.merchant.model.terms.TermsOptions;
import com.elletor.android.model.Insights;
import com.elletor.android.model.Product;
import com.elletor.android.model.ProductImage;
import com.elletor.android.model.ShippingAlternative;
import com.elletor.android.model.StoreCategory;
import com.elletor.android.model.ElletorImage;
import com.elletor.android.model.Variation;
import com.elletor.android.tracking.model.order.InternalNote;
import com.elletor.android.tracking.model.order.Order;
import com.elletor.android.tracking.model.order.Transaction;
import com.elletor.android.util.DateUtil;
import com.elletor.android.util.json.ProductTypeAdapterFactory;
import com.elletor.android.util.json.VariationTypeAdapterFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.HEAD;
import retrofit.http.Header;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Every member is static, so callers use the class directly. Each helper starts an asynchronous
 * Retrofit call and returns at once; the outcome reaches the caller later through a callback, a
 * bus event, or both.
 */
public class MerchantApiHelper {

    private static final String AUTHORIZATION = "Authorization";

    private static final String STORES = "/stores/{store_id}";
    private static final String STORES_CREATE = "/stores";
    private static final String STORES_CHECK_SUBDOMAIN = "/stores/{store_id}/validate";
    private static final String STORES_WALLPAPER = "/stores/{store_id}";
    /**
     * Both insights paths start under /insights instead of /stores, but they still carry the store
     * id as a path segment filled from the store_id argument.
     */
    private static final String STORES_METRICS_OVERVIEW = "/stores/{store_id}/metrics/overview";
    private static final String STORES_INSIGHTS_VIEWS_STORE = "/insights/{store_id}/views/store";
    private static final String STORES_INSIGHTS_ORDERS = "/insights/{store_id}/orders";
    /**
     * Only ever requested with HEAD, so a reply carries headers and no body.
     */
    private static final String STORES_SAVES = "/stores/{store_id}/likes";
    private static final String STORES_SHIPPING_ALTERNATIVE_END_POINT = "/stores/{store_id}/shipping_alternatives";
    private static final String STORES_SHIPPING_ALTERNATIVE_ID = "/stores/{store_id}/shipping_alternatives/{alternative_id}";
    private static final String STORES_PAYMENT_ALTERNATIVES = "/stores/{store_id}/payment_alternatives";
    private static final String STORES_PAYMENT_ALTERNATIVES_ID = "/stores/{store_id}/payment_alternatives/{payment_id}";
    private static final String STORES_TERMS = "/stores/{store_id}/terms";
    /**
     * Not scoped to a store in the path; getTermsOptions sends the store id and the locale as
     * query parameters instead.
     */
    private static final String TERMS_OPTIONS = "/terms";
    private static final String STORES_SHIPPING_MESSAGE = "/stores/{store_id}/templates/shipping_message";
    private static final String STORES_DISCOUNTS = "/stores/{store_id}/discounts";
    private static final String STORES_DISCOUNT = "/stores/{store_id}/discounts/{discount_id}";
    private static final String STORES_PRODUCTS = "/stores/{store_id}/products";
    private static final String STORES_PRODUCT = "/stores/{store_id}/products/{product_id}";
    private static final String STORE_ACTIVITY = "/stores/{store_id}/activity";

    /**
     * Used with the bare /v1 prefix and with no authorization header, unlike every other path in
     * this class.
     */
    private static final String CARRIERS = "/carriers";

    /**
     * Sort direction sent in the order query by the category product listing and by the product
     * search.
     */
    private static final String DESC = "desc";
    /**
     * Values for the expand query of the store read. getStore sends the address value alone, while
     * getPrivateStore joins both with a comma to give primary_address,locked.
     */
    private static final String EXPAND_PRIMARY_ADDRESS = "primary_address";
    private static final String EXPAND_LOCKED = "locked";

    /**
     * Most order paths are top-level, so the store id travels as a store_id query parameter. Only
     * ship and cancel put the store id in the path, and note, fulfill and refund send no store id
     * at all.
     */
    private static final String STORES_ORDERS = "/orders";
    private static final String STORES_ORDER = "/orders/{order_id}";
    private static final String STORES_ORDER_FULFILL = "/orders/{order_id}/fulfill";
    private static final String STORES_ORDER_SHIP = "/stores/{store_id}/orders/{order_id}/ship";
    private static final String STORES_ORDER_CANCEL = "/stores/{store_id}/orders/{order_id}/cancel";
    private static final String STORES_ORDER_NOTES = "/orders/{order_id}/notes";
    private static final String STORES_ORDER_NOTE = "/orders/{order_id}/notes/{note_id}";
    private static final String STORES_ORDER_TRANSACTION = "/orders/{order_id}/transactions";

    /**
     * Comma-separated list sent as the expand query by both getStoreOrders and getStoreOrder, so
     * the list and the single-order read ask for the same nested parts. It is public, so other
     * classes can read the same value.
     */
    public static final String EXPAND_ORDERS = "shipping_address,shipping_line,tax_total,items,subtotal,adjustments,messages," +
            "internal_notes,transactions,refundable_total";
    /**
     * categories_order is a separate resource that receives the whole ordering in one PUT, while
     * STORES_CATEGORY addresses a single category by id.
     */
    private static final String STORES_CATEGORIES = "/stores/{store_id}/categories";
    private static final String STORES_CATEGORIES_ORDER = "/stores/{store_id}/categories_order";
    private static final String STORES_CATEGORY = "/stores/{store_id}/categories/{category_id}";

    /**
     * The three proxies are built once, during class initialization and in declaration order, and
     * are then shared by every call. restAdapter keeps whatever converter ApiUtil's builder sets
     * and serves every call that does not need one of the other two.
     */
    private static final Stores restAdapter = createStoresService();
    /**
     * Used only when the wallpaper is cleared, where the null image has to be written out as an
     * explicit JSON null instead of being left out of the body.
     */
    private static final Stores restAdapterSerializeNull = createStoresServiceSerializeNulls();
    private static final Stores restAdapterRemovePrice = createStoreServiceRemovePrice();

    interface Stores {

        /**
         * Takes no store id. Its helper therefore wraps the callback in AuthCallback, which is
         * built without a store id, and not in MerchantAuthCallback.
         */
        @POST("/v1.23" + STORES_CREATE)
        void createStore(
                @Header(AUTHORIZATION) String authorization,
                @Body CreateStoreBody body,
                AuthCallback<PrivateStore> privateStoreCallback);

        /**
         * The reply is typed as Object and never read. checkSubdomain decides availability only
         * from whether the call succeeded or failed, and from the failure kind.
         */
        @POST("/v1.23" + STORES_CHECK_SUBDOMAIN)
        void checkSubdomain(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Body Subdomain body,
                MerchantAuthCallback<Object> callback);

        /**
         * The body carries only a wallpapers object. Which proxy sends it decides whether a null
         * image appears as an explicit null or is dropped.
         */
        @PATCH("/v1.23" + STORES_WALLPAPER)
        void setStoreWallpaper(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Body SetWallpaperBody body,
                MerchantAuthCallback<PrivateStore> callback);

        /**
         * Reads the store's metrics overview; getStoreStats hands the Stats result straight to its
         * wrapped callback.
         */
        @GET("/v1.23" + STORES_METRICS_OVERVIEW)
        void getStats(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                MerchantAuthCallback<Stats> callback);

        /**
         * The helpers fill start with a date seven days back, formatted by DateUtil, and set
         * interval to the fixed value 1d.
         */
        @GET("/v1.23" + STORES_INSIGHTS_VIEWS_STORE)
        void getInsightsViewsStore(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Query("start") String start,
                @Query("interval") String interval,
                MerchantAuthCallback<Insights> callback);

        /**
         * Same query shape as the store-views call, pointed at the order insights path of the same
         * store.
         */
        @GET("/v1.23" + STORES_INSIGHTS_ORDERS)
        void getInsightsOrders(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Query("start") String start,
                @Query("interval") String interval,
                MerchantAuthCallback<Insights> callback);

        /**
         * HEAD returns headers only, so the Void callback receives no value, and any figure must
         * be read from the Response passed with it.
         */
        @HEAD("/v1.23" + STORES_SAVES)
        void getStoreSaves(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                MerchantAuthCallback<Void> callback);

        /**
         * PRODUCTS
         */
        @GET("/v1.23" + STORES_PRODUCTS)
        void getProductsWithStore(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Query("limit") int limit,
                @Query("page") int page,
                @Query("order_by") String sort_order,
                @Query("status") String status,
                MerchantAuthCallback<ArrayList<Product>> callback);

        /**
         * Same path as the plain product listing, with a query string added. limit is a boxed
         * Integer, so a null would drop the parameter. The sort goes under the order key here,
         * while the plain listing uses order_by.
         */
        @GET("/v1.23" + STORES_PRODUCTS)
        void queryProducts(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Query("query") String query,
                @Query("page") int page,
                @Query("limit") Integer limit,
                @Query("order") String order,
                @Query("status") String status,
                MerchantAuthCallback<ArrayList<Product>> callback);

        /**
         * The product_id slot receives a comma-joined list of ids built by getProductsWithIds, and
         * the reply is typed as a list of products rather than a single one.
         */
        @GET("/v1.23" + STORES_PRODUCT)
        void getProductsWithIds(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Path("product_id") String ids,
                MerchantAuthCallback<ArrayList<Product>> callback);

        /**
         * Filters by the categories query. The helper passes one category id there, with DESC as
         * the order and an int limit that is always sent.
         */
        @GET("/v1.23" + STORES_PRODUCTS)
        void getProductsWithStoreAndCategory(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Query("categories") String categories,
                @Query("limit") int limit,
                @Query("order") String sort_order,
                MerchantAuthCallback<ArrayList<Product>> callback);

        /**
         * Single-product read. The same product path also serves the position, delete and both
         * update calls, each with a different HTTP method.
         */
        @GET("/v1.23" + STORES_PRODUCT)
        void getProduct(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Path("product_id") String productId,
                MerchantAuthCallback<Product> callback);

        /**
         * Posts a body holding only an attribution string; the reply is Void.
         */
        @POST("/v1.23" + STORE_ACTIVITY)
        void recordStoreActivity(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Body StoreActivityBody body,
                MerchantAuthCallback<Void> callback);

        /**
         * Uses the /v1.26 prefix, as updateProduct does, while every other product call stays on
         * /v1.23. The helper always sends it through the expose-only proxy.
         */
        @POST("/v1.26" + STORES_PRODUCTS)
        void addNewProduct(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Body Product product,
                MerchantAuthCallback<Product> callback);

        /**
         * The new position goes in the query string; the body is an empty object.
         */
        @PUT("/v1.23" + STORES_PRODUCT)
        void setProductPosition(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Path("product_id") String productId,
                @Query("position") int newPosition,
                @Body JsonElement body,
                MerchantAuthCallback<Void> callback);

        /**
         * Deletes by product id only, and the reply is typed as a Product.
         */
        @DELETE("/v1.23" + STORES_PRODUCT)
        void deleteProduct(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Path("product_id") String productId,
                MerchantAuthCallback<Product> callback);

        @PATCH("/v1.26" + STORES_PRODUCT)
        void updateProduct(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Path("product_id") String productId,
                @Body Product product,
                MerchantAuthCallback<Product> callback);

        /**
         * PATCH on the same product path as updateProduct, but under /v1.23 and through the
         * default proxy, with a body holding just the id and the images list.
         */
        @PATCH("/v1.23" + STORES_PRODUCT)
        void updateProductImages(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Path("product_id") String productId,
                @Body ProductImages images,
                MerchantAuthCallback<Product> productCallback);

        /**
         * CATEGORIES
         */

        @GET("/v1.23" + STORES_CATEGORIES)
        void getStoreCategories(
                @Header(AUTHORIZATION) String authorization,
                @Path("store_id") String storeId,
                MerchantAuthCallback<ArrayList<StoreCategory>> callback);

        /**
         * Creates a category from a StoreCategoryBody. Besides the title and parent, that body
         * also carries the id and position copied from the given category.
         */
        @POST("/v1.23" + STORES_CATEGORIES)
        void addStoreCategory(
                @Header(AUTHORIZATION) String authorization,
                @Path("store_id") String storeId,
                @Body StoreCategoryBody body,
                MerchantAuthCallback<StoreCategory> callback);

        /**
         * PUT with the full category body, so title, parent and position are all sent again on
         * every update, not only the field that changed.
         */
        @PUT("/v1.23" + STORES_CATEGORY)
        void updateStoreCategory(
                @Header(AUTHORIZATION) String authorization,
                @Path("store_id") String storeId,
                @Path("category_id") String categoryId,
                @Body StoreCategoryBody body,
                MerchantAuthCallback<StoreCategory> callback);

        @DELETE("/v1.23" + STORES_CATEGORY)
        void deleteStoreCategory(
                @Header(AUTHORIZATION) String authorization,
                @Path("store_id") String storeId,
                @Path("category_id") String categoryId,
                MerchantAuthCallback<Object> callback);

        /**
         * Sends the complete ordering at once as a list of category ids. The reply is typed as
         * Object and unused by the helper.
         */
        @PUT("/v1.23" + STORES_CATEGORIES_ORDER)
        void updateStoreCategoryOrder(
                @Header(AUTHORIZATION) String authorization,
                @Path("store_id") String storeId,
                @Body StoreCategoryOrderBody body,
                MerchantAuthCallback<Object> callback);

        /**
         * STORES
         */
        @GET("/v1.23" + STORES)
        void getStore(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Query("expand") String expand,
                MerchantAuthCallback<PrivateStore> callback);

        /**
         * Like the other PATCH calls on the store path below, this one differs from its neighbours
         * only in the body type, and each body holds one or two fields.
         */
        @PATCH("/v1.23" + STORES)
        void updateStoreShortDescription(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Body UpdateStoreBody body,
                MerchantAuthCallback<PrivateStore> callback);

        @PATCH("/v1.23" + STORES)
        void updateStoreContactEmail(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Body StoreContactEmail body,
                MerchantAuthCallback<PrivateStore> callback);

        @PATCH("/v1.23" + STORES)
        void updateStoreCurrency(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Body StoreCurrency body,
                MerchantAuthCallback<PrivateStore> callback);

        @PATCH("/v1.23" + STORES)
        void updateStoreCountry(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Body StoreCountry body,
                MerchantAuthCallback<PrivateStore> callback);

        @PATCH("/v1.23" + STORES)
        void updateStoreState(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Body StoreState body,
                MerchantAuthCallback<PrivateStore> callback);

        @PATCH("/v1.23" + STORES)
        void updateStoreSubdomain(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Body StoreSubdomain body,
                MerchantAuthCallback<PrivateStore> callback);

        /**
         * The only GET among the store-setting calls; it reads the shipping message template on
         * its own path.
         */
        @GET("/v1.23" + STORES_SHIPPING_MESSAGE)
        void getStoresShippingMessage(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                MerchantAuthCallback<ShippingMessage> callback);

        @PATCH("/v1.23" + STORES)
        void updateStoreVat(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Body StoreVatBody body,
                MerchantAuthCallback<PrivateStore> callback);

        @PATCH("/v1.23" + STORES)
        void updateStorePrimaryAddress(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Body StorePrimaryAddressBody body,
                MerchantAuthCallback<PrivateStore> callback);

        @PATCH("/v1.23" + STORES)
        void updateStoreOnlineStatus(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Body StoreOnlineBody body,
                MerchantAuthCallback<PrivateStore> callback);

        /**
         * PAYMENT ALTERNATIVES
         */
        @GET("/v1.23" + STORES_PAYMENT_ALTERNATIVES)
        void getPaymentAlternatives(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                MerchantAuthCallback<ArrayList<PaymentAlternative>> callback);

        /**
         * Deletes by payment id. updatePaymentAlternativeEmail chains this call with
         * addPaymentAlternativeEmail to replace an email.
         */
        @DELETE("/v1.23" + STORES_PAYMENT_ALTERNATIVES_ID)
        void deletePaymentAlternative(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Path("payment_id") String paymentId,
                MerchantAuthCallback<Object> callback);

        /**
         * The body pairs the payment alternative's id with the email address.
         */
        @POST("/v1.23" + STORES_PAYMENT_ALTERNATIVES)
        void addPaymentAlternativeEmail(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Body PaymentAlternativeEmailBody body,
                MerchantAuthCallback<PaymentAlternative> callback);

        /**
         * SHIPPING
         */
        @GET("/v1.23" + STORES_SHIPPING_ALTERNATIVE_END_POINT)
        void getShippingAlternatives(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                MerchantAuthCallback<ArrayList<ShippingAlternative>> callback);

        /**
         * The ShippingAlternative model itself is the request body here and in the update call,
         * and it is also the reply type.
         */
        @POST("/v1.23" + STORES_SHIPPING_ALTERNATIVE_END_POINT)
        void addShippingAlternative(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Body ShippingAlternative body,
                MerchantAuthCallback<ShippingAlternative> callback);

        /**
         * PUT sends the whole alternative, and the path id is read from that same model by the
         * helper.
         */
        @PUT("/v1.23" + STORES_SHIPPING_ALTERNATIVE_ID)
        void updateShippingAlternative(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Path("alternative_id") String alternativeId,
                @Body ShippingAlternative body,
                MerchantAuthCallback<ShippingAlternative> callback);

        @DELETE("/v1.23" + STORES_SHIPPING_ALTERNATIVE_ID)
        void deleteShippingAlternative(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Path("alternative_id") String alternativeId,
                MerchantAuthCallback<Object> callback);

        /**
         * TERMS AND CONDITIONS
         */
        @POST("/v1.23" + STORES_TERMS)
        void setTerms(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Body StoreTermsOptionsBody body,
                MerchantAuthCallback<Terms> callback);

        /**
         * GET without a store path segment; store and locale are query parameters, and a null
         * value for either would be left out.
         */
        @GET("/v1.23" + TERMS_OPTIONS)
        void getTermsOptions(
                @Header(AUTHORIZATION) String authentication,
                @Query("store_id") String storeId,
                @Query("locale") String locale,
                MerchantAuthCallback<TermsOptions> callback);

        /**
         * DISCOUNTS
         */

        @POST("/v1.23" + STORES_DISCOUNTS)
        void createDiscount(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Body Discount body,
                MerchantAuthCallback<Discount> callback);

        /**
         * The discount id for the path is read from the Discount model by updateStoresDiscount,
         * and the model is also the body.
         */
        @PUT("/v1.23" + STORES_DISCOUNT)
        void updateDiscount(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Path("discount_id") String discountId,
                @Body Discount body,
                MerchantAuthCallback<Discount> callback);

        @GET("/v1.23" + STORES_DISCOUNTS)
        void getDiscounts(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                MerchantAuthCallback<ArrayList<Discount>> callback);

        @DELETE("/v1.23" + STORES_DISCOUNT)
        void deleteDiscount(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Path("discount_id") String discountId,
                MerchantAuthCallback<Object> callback);

        /**
         * CARRIERS
         */

        @GET("/v1" + CARRIERS)
        void getCarriers(
                @Query("type") String carrierType,
                @Query("country") String country,
                Callback<ArrayList<Carrier>> arrayListCallback);


        /**
         * ORDERS
         */

        @GET("/v1.23" + STORES_ORDERS)
        void getOrders(
                @Header(AUTHORIZATION) String authentication,
                @Query("store_id") String storeId,
                @Query("created_at_before") String createdAtBeforeStr,
                @Query("limit") Integer limit,
                @Query("fulfillment_status") String fulStatus,
                @Query("payment_status") String payStatus,
                @Query("status") String status,
                @Query("expand") String expand,
                MerchantAuthCallback<ArrayList<Order>> callback);

        /**
         * Free-text search over orders. The helper fixes the sort to created_at descending, and
         * limit is a primitive int, so it is always sent.
         */
        @GET("/v1.23" + STORES_ORDERS)
        void queryOrders(
                @Header(AUTHORIZATION) String authentication,
                @Query("store_id") String storeId,
                @Query("query") String query,
                @Query("created_at_before") String createdAtBeforeStr,
                @Query("limit") int limit,
                @Query("order_by") String orderBy,
                @Query("order") String order,
                MerchantAuthCallback<ArrayList<Order>> callback);

        /**
         * HEAD form of the order listing with only the three status filters, so the Void callback
         * receives no value.
         */
        @HEAD("/v1.23" + STORES_ORDERS)
        void getOrdersCount(
                @Header(AUTHORIZATION) String authentication,
                @Query("store_id") String storeId,
                @Query("fulfillment_status") String fulStatus,
                @Query("payment_status") String payStatus,
                @Query("status") String status,
                MerchantAuthCallback<Void> callback);

        /**
         * order_id is declared before store_id here, and getStoreOrder passes its two string
         * arguments in that same order.
         */
        @GET("/v1.23" + STORES_ORDER)
        void getOrder(
                @Header(AUTHORIZATION) String authentication,
                @Path("order_id") String orderId,
                @Query("store_id") String storeId,
                @Query("expand") String expand,
                MerchantAuthCallback<Order> callback);

        /**
         * Store-scoped, like cancel. The body holds the email message, provider, tracking number
         * and carrier id.
         */
        @POST("/v1.23" + STORES_ORDER_SHIP)
        void shipOrder(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Path("order_id") String orderId,
                @Body ShipOrderBody body,
                MerchantAuthCallback<Void> callback);

        /**
         * The body is a hand-built JSON object with text and note_id. The callback is an
         * AuthCallback because no store id is involved.
         */
        @POST("/v1.23" + STORES_ORDER_NOTES)
        void addNote(
                @Header(AUTHORIZATION) String authentication,
                @Path("order_id") String orderId,
                @Body JsonElement body,
                AuthCallback<InternalNote> callback);

        /**
         * Both ids are path segments, and no store id is sent; AuthCallback wraps the caller's
         * callback.
         */
        @DELETE("/v1.23" + STORES_ORDER_NOTE)
        void removeNote(
                @Header(AUTHORIZATION) String authentication,
                @Path("order_id") String orderId,
                @Path("note_id") String noteId,
                AuthCallback<Void> callback);

        /**
         * The body is always an empty object, so the order id in the path is the only input.
         */
        @POST("/v1.23" + STORES_ORDER_FULFILL)
        void fulfillOrder(
                @Header(AUTHORIZATION) String authentication,
                @Path("order_id") String orderId,
                @Body JsonElement body,
                AuthCallback<Void> callback);

        /**
         * Posts an empty object like fulfill, but the path is store-scoped and the callback is a
         * MerchantAuthCallback.
         */
        @POST("/v1.23" + STORES_ORDER_CANCEL)
        void cancelOrder(
                @Header(AUTHORIZATION) String authentication,
                @Path("store_id") String storeId,
                @Path("order_id") String orderId,
                @Body JsonElement body,
                MerchantAuthCallback<Void> callback);

        /**
         * Refunds are posted to the order's transactions collection, and the reply is read as a
         * Transaction.
         */
        @POST("/v1.23" + STORES_ORDER_TRANSACTION)
        void refundOrder(
                @Header(AUTHORIZATION) String authentication,
                @Path("order_id") String orderId,
                @Body JsonElement body,
                AuthCallback<Transaction> callback);
    }

    /**
     * Plain proxy that keeps the converter of ApiUtil's builder and only sets the endpoint.
     */
    private static Stores createStoresService() {
        RestAdapter restAdapter = ApiUtil.getRestAdapterBuilder()
                .setEndpoint("https://api.shop-platform.example/")
                .build();
        return restAdapter.create(Stores.class);
    }

    /**
     * Replaces the converter with a Gson built with serializeNulls, so null fields are written
     * out. A Gson without that setting leaves a null field out of the JSON entirely.
     */
    private static Stores createStoresServiceSerializeNulls() {
        RestAdapter restAdapter = ApiUtil.getRestAdapterBuilder()
                .setConverter(new GsonConverter(new GsonBuilder().serializeNulls().create()))
                .setEndpoint("https://api.shop-platform.example/")
                .build();
        return restAdapter.create(Stores.class);
    }

    private static Stores createStoreServiceRemovePrice() {
        // The two factories handle Product and Variation conversion, serializeNulls keeps null
        // fields, and excludeFieldsWithoutExposeAnnotation limits reflective serialization to
        // fields annotated with @Expose.
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(new ProductTypeAdapterFactory())
                .registerTypeAdapterFactory(new VariationTypeAdapterFactory())
                .serializeNulls()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        RestAdapter restAdapter = ApiUtil.getRestAdapterBuilder()
                .setConverter(new GsonConverter(gson))
                .setEndpoint("https://api.shop-platform.example/")
                .build();
        return restAdapter.create(Stores.class);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Orders
    ///////////////////////////////////////////////////////////////////////////

    public static void getStoreOrders(Context context, String storeId, String initialDate, int limit, int filter, Callback<ArrayList<Order>> callback) {
        // All three filters start as null, and Retrofit leaves null query values out. Any filter
        // value other than 1 therefore requests orders with no status filtering.
        String ordersType = null, payStatus = null, ordersFilter = null;
        // Filter 1 asks for open, unfulfilled, paid orders, the same combination that
        // getStoreOrdersCount counts.
        if (filter == 1)  {
            ordersType = "open";
            ordersFilter = "unfulfilled";
            payStatus = "paid";
        }
        // TextUtils.isEmpty treats null and an empty string alike, so either one makes the cutoff
        // the current time from DateUtil.getUnlocalizedNow. A non-empty value is passed through
        // unchanged as created_at_before.
        initialDate = TextUtils.isEmpty(initialDate) ? DateUtil.getUnlocalizedNow() : initialDate;
        // Arguments follow the interface order: the fulfillment filter goes before payment status,
        // and ordersType fills the status query. All three are strings, so a swap would still
        // compile.
        restAdapter.getOrders(ApiUtil.getAuthorization(context), storeId, initialDate, limit, ordersFilter, payStatus, ordersType , EXPAND_ORDERS,
                new MerchantAuthCallback<ArrayList<Order>>(context.getApplicationContext(), storeId, callback));
    }

    public static void getStoreOrdersCount(Context context, String storeId, Callback<Void> callback)  {
        // The status filters are fixed to unfulfilled, paid and open, matching filter 1 in
        // getStoreOrders, so the count and that filtered list describe the same set.
        restAdapter.getOrdersCount(ApiUtil.getAuthorization(context), storeId, "unfulfilled", "paid", "open",
                new MerchantAuthCallback<Void>(context.getApplicationContext(), storeId, callback));
    }

    public static void getStoreOrder(Context context, String storeId, String orderId, Callback<Order> callback) {
        // orderId is passed before storeId because getOrder declares the path id first. Swapping
        // the two strings would still compile.
        restAdapter.getOrder(ApiUtil.getAuthorization(context), orderId, storeId, EXPAND_ORDERS,
                new MerchantAuthCallback<Order>(context.getApplicationContext(), storeId, callback));
    }

    public static void queryStoreOrders(Context context, String storeId, String query, String initialDate, int limit, Callback<ArrayList<Order>> callback) {
        // Same empty-date default as getStoreOrders: null or an empty string becomes the current
        // unlocalized time.
        initialDate = TextUtils.isEmpty(initialDate) ? DateUtil.getUnlocalizedNow() : initialDate;
        // Results are ordered by created_at, newest first. limit is always sent because the
        // interface takes it as an int.
        restAdapter.queryOrders(ApiUtil.getAuthorization(context), storeId, query, initialDate, limit, "created_at", "desc",
                new MerchantAuthCallback<ArrayList<Order>>(context.getApplicationContext(), storeId, callback));
    }

    public static void shipOrder(Context context, String storeId, String orderId, String emailMessage, String provider,
                                 String trackingNumber, String carrierId, Callback<Void> callback) {
        // All four values go into the body exactly as given, with no checks here; the body's field
        // annotations give the JSON keys.
        ShipOrderBody shipOrderBody = new ShipOrderBody(emailMessage, provider, trackingNumber, carrierId);
        restAdapter.shipOrder(ApiUtil.getAuthorization(context), storeId, orderId, shipOrderBody,
                new MerchantAuthCallback<Void>(context.getApplicationContext(), storeId, callback));
    }

    public static void fulfillOrder(Context context, String orderId, Callback<Void> callback) {
        // An empty JSON object, {} in the body, is posted, so the order id in the path is the only
        // input.
        JsonObject emptyObject = new JsonObject();
        restAdapter.fulfillOrder(ApiUtil.getAuthorization(context), orderId, emptyObject,
                new AuthCallback<Void>(context.getApplicationContext(), callback));
    }

    public static void cancelOrder(Context context, String storeId, Order order, Callback<Void> callback) {
        // order must be non-null because its id is read here for the path; the body is an empty
        // object.
        restAdapter.cancelOrder(ApiUtil.getAuthorization(context), storeId, order.getId(), new JsonObject(),
                new MerchantAuthCallback<Void>(context.getApplicationContext(), storeId, callback));
    }

    public static void refundOrder(Context context, Order order, String refundReason, boolean restock, String refundAmount, Callback<Transaction> callback) {
        // Example: reason damaged, restock true and a null amount give a body with only
        // refund_reason and restock. With amount 10.00, the same body also gets amount 10.00 and
        // the order's currency.
        JsonObject body = new JsonObject();
        body.addProperty("refund_reason", refundReason);
        body.addProperty("restock", restock);
        // Amount and currency are added together or not at all. The currency always comes from the
        // order, never from the caller.
        if (refundAmount != null) {
            body.addProperty("amount", refundAmount);
            body.addProperty("currency", order.getCurrency());
        }
        restAdapter.refundOrder(ApiUtil.getAuthorization(context), order.getId(), body,
                new AuthCallback<Transaction>(context.getApplicationContext(), callback));
    }

    public static void addNewInternalNote(Context context, String orderId, String newNote, Callback<InternalNote> callback) {
        // note_id is produced on the device by ApiUtil.createUUID on each call and sent together
        // with the note text.
        JsonObject body = new JsonObject();
        body.addProperty("text", newNote);
        body.addProperty("note_id", ApiUtil.createUUID());
        restAdapter.addNote(ApiUtil.getAuthorization(context), orderId, body,
                new AuthCallback<InternalNote>(context.getApplicationContext(), callback));
    }

    public static void deleteInternalNote(Context context, String orderId, String noteId, Callback<Void> callback) {
        restAdapter.removeNote(ApiUtil.getAuthorization(context), orderId, noteId,
                new AuthCallback<Void>(context.getApplicationContext(), callback));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Stats
    ///////////////////////////////////////////////////////////////////////////

    public static void getStoreStats(Context context, String storeId, Callback<Stats> callback) {
        // Passes the overview metrics straight to the wrapped callback without any processing.
        restAdapter.getStats(ApiUtil.getAuthorization(context), storeId,
                new MerchantAuthCallback<Stats>(context.getApplicationContext(), storeId, callback));
    }

    public static void getStoreInsightsViewsStore(Context context, String storeId, Callback<Insights> callback) {
        // The start is this moment minus seven days. Calendar.add carries across month and year
        // boundaries, so early in a month the start falls in the previous month.
        // DateUtil.getApiTimezoneDate formats it, and 1d is sent as the interval.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -7);
        restAdapter.getInsightsViewsStore(ApiUtil.getAuthorization(context), storeId, DateUtil.getApiTimezoneDate(calendar), "1d",
                new MerchantAuthCallback<Insights>(context.getApplicationContext(), storeId, callback));
    }

    public static void getStoreInsightsOrders(Context context, String storeId, Callback<Insights> callback) {
        // Same seven-day window and 1d interval as getStoreInsightsViewsStore, aimed at the order
        // insights path.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -7);
        restAdapter.getInsightsOrders(ApiUtil.getAuthorization(context), storeId, DateUtil.getApiTimezoneDate(calendar), "1d",
                new MerchantAuthCallback<Insights>(context.getApplicationContext(), storeId, callback));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Saves
    ///////////////////////////////////////////////////////////////////////////

    public static void getStoreSavesCount(Context context, String storeId, Callback<Void> callback) {
        // HEAD request, so any saves figure has to be read from the Response handed to the
        // callback, since there is no body.
        restAdapter.getStoreSaves(ApiUtil.getAuthorization(context), storeId,
                new MerchantAuthCallback<Void>(context.getApplicationContext(), storeId, callback));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Products
    ///////////////////////////////////////////////////////////////////////////

    public static void getProductsWithStore(Context context, boolean all, String storeId, String status, int limit, int page, Callback<ArrayList<Product>> callback) {
        // all decides whether the authorization header is sent: true sends it, false passes null.
        // Sorting is fixed to position, and status goes straight to the status query. The category
        // listing below uses the opposite mapping of all.
        String auth = all ? ApiUtil.getAuthorization(context) : null;
        restAdapter.getProductsWithStore(auth, storeId, limit, page, "position", status,
                new MerchantAuthCallback<ArrayList<Product>>(context.getApplicationContext(), storeId, callback));
    }

    public static void getProductsWithIds(Context context, String storeId, String[] productIds, Callback<ArrayList<Product>> callback) {
        String auth = ApiUtil.getAuthorization(context);
        // Joins the ids with commas and no spaces, putting a comma before every id except the
        // first. Ids a, b and c become a,b,c, a single id stays as it is, and an empty array
        // yields an empty string.
        StringBuilder stringIds = new StringBuilder();
        for (String productId : productIds) {
            if (stringIds.length() > 0) {
                stringIds.append(",");
            }
            stringIds.append(productId);
        }
        restAdapter.getProductsWithIds(auth, storeId, stringIds.toString(),
                new MerchantAuthCallback<ArrayList<Product>>(context.getApplicationContext(), storeId, callback));
    }

    /**
     * Nothing is returned to the caller. Success and failure are both posted as a
     * ProductsCategoryEvent on the bus, carrying the store id, category id, fullRefresh and a
     * success flag.
     */
    public static void getProductsWithStoreAndCategory(final Context context, final String storeId, final String categoryId,
                                                       final int limit, boolean all, final boolean fullRefresh) {
        // Here all set to true sends no authorization and false sends it, which is the reverse of
        // getProductsWithStore.
        String auth = all ? null : ApiUtil.getAuthorization(context);
        Callback<ArrayList<Product>> callback = new Callback<ArrayList<Product>>() {
            @Override
            public void success(ArrayList<Product> products, Response response) {
                BusProvider.getInstance().post(new ProductsCategoryEvent(storeId, categoryId, products, true, fullRefresh));
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the event carries a null list and false, so subscribers must check
                // the flag before reading the products.
                BusProvider.getInstance().post(new ProductsCategoryEvent(storeId, categoryId, null, false, fullRefresh));
            }
        };
        restAdapter.getProductsWithStoreAndCategory(auth, storeId, categoryId, limit, DESC,
                new MerchantAuthCallback<ArrayList<Product>>(context.getApplicationContext(), storeId, callback));
    }

    public static void updateStoreBasicInfo(Context context, String storeId,
                final String name, final String shortDescription, final Callback<PrivateStore> callback) {
        // Name and short description travel in one PATCH body as name and short_description.
        final UpdateStoreBody updateStore = new UpdateStoreBody(name, shortDescription);
        Callback<PrivateStore> privateStoreCallback = new Callback<PrivateStore>() {
            @Override
            public void success(PrivateStore retrofitStore, Response response) {
                // PrivateStoreUpdatedEvent goes onto the bus before the caller is told. The
                // caller's callback is optional and may be null.
                BusProvider.getInstance().post(new PrivateStoreUpdatedEvent(retrofitStore));
                if (callback != null) {
                    callback.success(retrofitStore, response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A failure is not posted to the bus; only a non-null caller callback hears about
                // it.
                if (callback != null) {
                    callback.failure(error);
                }
            }
        };
        restAdapter.updateStoreShortDescription(ApiUtil.getAuthorization(context), storeId, updateStore,
                new MerchantAuthCallback<PrivateStore>(context.getApplicationContext(), storeId, privateStoreCallback));
    }

    /**
     * A null image clears the wallpaper and any other image sets it. Both routes share the
     * callback that posts PrivateStoreUpdatedEvent and then forwards the result to the optional
     * caller callback.
     */
    public static void setStoresWallpaper(Context context, String storeId, ElletorImage image, final Callback<PrivateStore> callback) {
        Callback<PrivateStore> cb = new Callback<PrivateStore>() {
            @Override
            public void success(PrivateStore store, Response response) {
                BusProvider.getInstance().post(new PrivateStoreUpdatedEvent(store));
                if (callback != null) {
                    callback.success(store, response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (callback != null) {
                    callback.failure(error);
                }
            }
        };

        // With a null image the body is wallpapers holding iphone set to null. Sent through the
        // null-writing proxy, it becomes wallpapers: {iphone: null}; a Gson without serializeNulls
        // would send wallpapers: {} and transmit no null.
        if (image == null) {
            restAdapterSerializeNull.setStoreWallpaper(ApiUtil.getAuthorization(context), storeId, new SetWallpaperBody(null),
                    new MerchantAuthCallback<PrivateStore>(context.getApplicationContext(), storeId, cb));
        } else {
            restAdapter.setStoreWallpaper(ApiUtil.getAuthorization(context), storeId, new SetWallpaperBody(image),
                    new MerchantAuthCallback<PrivateStore>(context.getApplicationContext(), storeId, cb));
        }
    }

    public static void recordStoreActivity(Context context, String storeId, Callback<Void> callback) {
        // The attribution is a fixed string, the same one createStore sends when a store is
        // created.
        restAdapter.recordStoreActivity(ApiUtil.getAuthorization(context), storeId, new StoreActivityBody("tt_android"),
                new MerchantAuthCallback<Void>(context.getApplicationContext(), storeId, callback));
    }

    public static void setProductPosition(Context context, String storeId, String productId, int newPosition, Callback<Void> callback) {
        // The new position travels in the query string, and the body is an empty JSON object.
        restAdapter.setProductPosition(ApiUtil.getAuthorization(context), storeId, productId, newPosition, new JsonObject(),
                new MerchantAuthCallback<Void>(context.getApplicationContext(), storeId, callback));
    }

    public static void addNewProduct(Context context, String storeId, Product product, Callback<Product> callback) {
        // prepareProductForApi changes the caller's Product in place before it is serialized, so
        // the object passed in stays modified even if the request later fails.
        prepareProductForApi(product);
        restAdapterRemovePrice.addNewProduct(ApiUtil.getAuthorization(context), storeId, product,
                new MerchantAuthCallback<Product>(context.getApplicationContext(), storeId, callback));
    }

    public static void updateProduct(Context context, String storeId, Product product, Callback<Product> callback) {
        prepareProductForApi(product);
        // The product's own id fills the path, so it must already be set. The same in-place
        // preparation runs before serialization.
        restAdapterRemovePrice.updateProduct(ApiUtil.getAuthorization(context), storeId, product.getId(), product,
                new MerchantAuthCallback<Product>(context.getApplicationContext(), storeId, callback));
    }

    public static void getProduct(Context context, String storeId, String productId, Callback<Product> callback) {
        restAdapter.getProduct(ApiUtil.getAuthorization(context), storeId, productId,
                new MerchantAuthCallback<Product>(context.getApplicationContext(), storeId, callback));
    }

    public static void updateProductImages(Context context, String storeId, String productId, ArrayList<ProductImage> images, Callback<Product> callback) {
        // Wraps the id and images in ProductImages and sends them through the default proxy, not
        // the expose-only one used for full product writes.
        restAdapter.updateProductImages(ApiUtil.getAuthorization(context), storeId, productId, new ProductImages(productId, images),
                new MerchantAuthCallback<Product>(context.getApplicationContext(), storeId, callback));
    }

    public static void checkSubdomain(Context context, String storeId, final String subdomain, final SubdomainCallback callback) {
        // Maps three outcomes. Any success means available, a NETWORK failure calls
        // onConnectionError, and every other failure kind reports unavailable. callback is used
        // without a null check, so it must be non-null.
        Callback<Object> stringCallback = new Callback<Object>() {
            @Override
            public void success(Object retrofitSubdomainAvailability, Response response) {
                callback.onResponse(subdomain, true);
            }

            @Override
            public void failure(RetrofitError error) {
                // Only RetrofitError.Kind.NETWORK counts as a connection problem. CONVERSION, HTTP
                // and UNEXPECTED failures all fall into the unavailable branch.
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    callback.onConnectionError(subdomain);
                } else {
                    callback.onResponse(subdomain, false);
                }
            }
        };
        restAdapter.checkSubdomain(ApiUtil.getAuthorization(context), storeId, new Subdomain(subdomain),
                new MerchantAuthCallback<Object>(context.getApplicationContext(), storeId, stringCallback));
    }

    /**
     * Each result comes with the subdomain that was checked, so a caller with several checks in
     * flight can match replies to their requests.
     */
    public interface SubdomainCallback {
        void onResponse(String subdomain, boolean available);
        void onConnectionError(String subdomain);
    }

    /**
     * Search results go to the bus as ProductsQuery events, like the category listing, carrying
     * the store id, query and fullRefresh back to subscribers together with a success flag.
     */
    public static void queryStoreProducts(Context context, final String storeId, final String query, int page, String status, int limit, final boolean fullRefresh) {
        Callback<ArrayList<Product>> callback = new Callback<ArrayList<Product>>() {
            @Override
            public void success(ArrayList<Product> products, Response response) {
                BusProvider.getInstance().post(new ProductsQuery(storeId, query, products, true, fullRefresh));
            }

            @Override
            public void failure(RetrofitError error) {
                BusProvider.getInstance().post(new ProductsQuery(storeId, query, null, false, fullRefresh));
            }
        };
        // The int limit is boxed to Integer here, so it is always non-null and always sent.
        // Sorting is DESC under the order key.
        restAdapter.queryProducts(ApiUtil.getAuthorization(context), storeId, query, page, limit, DESC, status,
                new MerchantAuthCallback<ArrayList<Product>>(context.getApplicationContext(), storeId, callback));
    }

    /**
     * Mutates in place: each image gets fixRequiredApiProperties and each variation gets
     * fixApiProperties. A null images or variations list is skipped, but each element inside a
     * list must be non-null.
     */
    private static void prepareProductForApi(Product product) {
        if (product.getImages() != null) {
            for (ProductImage image : product.getImages()) {
                image.fixRequiredApiProperties();
            }
        }
        if (product.getVariations() != null) {
            for (Variation variation : product.getVariations()) {
                variation.fixApiProperties();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Categories
    ///////////////////////////////////////////////////////////////////////////

    public static void getStoreCategories(Context context, String storeId, Callback<ArrayList<StoreCategory>> callback) {
        restAdapter.getStoreCategories(ApiUtil.getAuthorization(context), storeId,
                new MerchantAuthCallback<ArrayList<StoreCategory>>(context.getApplicationContext(), storeId, callback));
    }

    /**
     * The request body is built from storeCategory alone, with StoreCategoryBody copying its id,
     * parent id, title and position.
     */
    public static void addStoreCategory(Context context, String storeId, String parentId, final StoreCategory storeCategory, final AuthCallback<StoreCategory> callback) {
        restAdapter.addStoreCategory(ApiUtil.getAuthorization(context), storeId, new StoreCategoryBody(storeCategory),
                new MerchantAuthCallback<StoreCategory>(context.getApplicationContext(), storeId, callback));
    }

    public static void updateStoreCategory(Context context, String storeId, StoreCategory storeCategory, final AuthCallback<StoreCategory> callback) {
        // The category id for the path is read from storeCategory, and the same four fields go
        // into the PUT body.
        restAdapter.updateStoreCategory(ApiUtil.getAuthorization(context), storeId, storeCategory.getId(), new StoreCategoryBody(storeCategory),
                new MerchantAuthCallback<StoreCategory>(context.getApplicationContext(), storeId, callback));
    }

    public static void deleteCategory(Context context, String storeId, String categoryId, AuthCallback<Object> callback) {
        restAdapter.deleteStoreCategory(ApiUtil.getAuthorization(context), storeId, categoryId,
                new MerchantAuthCallback<Object>(context.getApplicationContext(), storeId, callback));
    }

    public static void updateCategoryOrder(Context context, String storeId, List<StoreCategory> storeCategories, final AuthCallback<Object> callback) {
        // The list order becomes the order that is sent: categories with ids 7 and 3, in that
        // order, produce categories_order [7, 3].
        restAdapter.updateStoreCategoryOrder(ApiUtil.getAuthorization(context), storeId, new StoreCategoryOrderBody(storeCategories),
                new MerchantAuthCallback<Object>(context.getApplicationContext(), storeId, callback));
    }

    ///////////////////////////////////////////////////////////////////////////
    // General Store
    ///////////////////////////////////////////////////////////////////////////

    public static void deleteProduct(Context context, String storeId, Product product, AuthCallback<Product> callback) {
        // Only the product's id is used, for the path; the reply is typed as Product.
        restAdapter.deleteProduct(ApiUtil.getAuthorization(context), storeId, product.getId(),
                new MerchantAuthCallback<Product>(context.getApplicationContext(), storeId, callback));
    }

    public static void getStore(Context context, final String storeId) {
        // Success posts the PrivateStore object itself on the bus, not a wrapper event. Failure
        // posts a StoreErrorEvent with the store id, so subscribers can tell which store failed.
        Callback<PrivateStore> callback = new Callback<PrivateStore>() {
            @Override
            public void success(PrivateStore store, Response response) {
                BusProvider.getInstance().post(store);
            }

            @Override
            public void failure(RetrofitError error) {
                BusProvider.getInstance().post(new StoreErrorEvent(storeId));
            }
        };
        // Expands only the primary address, unlike getPrivateStore.
        restAdapter.getStore(ApiUtil.getAuthorization(context), storeId, EXPAND_PRIMARY_ADDRESS,
                new MerchantAuthCallback<PrivateStore>(context.getApplicationContext(), storeId, callback));
    }

    public static void getPrivateStore(Context context, String storeId, Callback<PrivateStore> callback) {
        // Same request as getStore, but it also expands locked and hands the result to the
        // caller's callback instead of the bus.
        restAdapter.getStore(ApiUtil.getAuthorization(context), storeId, EXPAND_PRIMARY_ADDRESS + "," + EXPAND_LOCKED,
                new MerchantAuthCallback<PrivateStore>(context.getApplicationContext(), storeId, callback));
    }

    public static void updateStoreContactEmail(Context context, String storeId, String contactEmail, Callback<PrivateStore> callback) {
        // Sends only contact_email. Currency, country, state and subdomain below follow the same
        // one-field PATCH pattern.
        restAdapter.updateStoreContactEmail(ApiUtil.getAuthorization(context), storeId, new StoreContactEmail(contactEmail),
                new MerchantAuthCallback<PrivateStore>(context.getApplicationContext(), storeId, callback));
    }

    public static void updateStoreCurrency(Context context, String storeId, String currency, Callback<PrivateStore> callback) {
        restAdapter.updateStoreCurrency(ApiUtil.getAuthorization(context), storeId, new StoreCurrency(currency),
                new MerchantAuthCallback<PrivateStore>(context.getApplicationContext(), storeId, callback));
    }

    public static void updateStoreCountry(Context context, String storeId, String country, Callback<PrivateStore> callback) {
        restAdapter.updateStoreCountry(ApiUtil.getAuthorization(context), storeId, new StoreCountry(country),
                new MerchantAuthCallback<PrivateStore>(context.getApplicationContext(), storeId, callback));
    }

    public static void updateStoreState(Context context, String storeId, String state, Callback<PrivateStore> callback) {
        restAdapter.updateStoreState(ApiUtil.getAuthorization(context), storeId, new StoreState(state),
                new MerchantAuthCallback<PrivateStore>(context.getApplicationContext(), storeId, callback));
    }

    public static void updateStoreSubdomain(Context context, String storeId, String subdomain, Callback<PrivateStore> callback) {
        restAdapter.updateStoreSubdomain(ApiUtil.getAuthorization(context), storeId, new StoreSubdomain(subdomain),
                new MerchantAuthCallback<PrivateStore>(context.getApplicationContext(), storeId, callback));
    }

    public static void getStoresShippingMessage(Context context, String storeId, Callback<ShippingMessage> callback) {
        restAdapter.getStoresShippingMessage(ApiUtil.getAuthorization(context), storeId,
                new MerchantAuthCallback<ShippingMessage>(context.getApplicationContext(), storeId, callback));
    }

    public static void updateStoreVat(Context context, String storeId, StoreVat storeVat, Callback<PrivateStore> callback) {
        // The StoreVat model is nested under the vat key of the PATCH body.
        restAdapter.updateStoreVat(ApiUtil.getAuthorization(context), storeId, new StoreVatBody(storeVat),
                new MerchantAuthCallback<PrivateStore>(context.getApplicationContext(), storeId, callback));
    }

    public static void updateStorePrimaryAddress(Context context, String storeId, PrimaryAddress address, Callback<PrivateStore> callback) {
        // The address model is nested under the primary_address key of the PATCH body.
        restAdapter.updateStorePrimaryAddress(ApiUtil.getAuthorization(context), storeId,
                new StorePrimaryAddressBody(address), new MerchantAuthCallback<PrivateStore>(context.getApplicationContext(), storeId, callback));
    }

    public static void updateStoreOnlineStatus(final Context context, final String storeId, final boolean online, final Callback<PrivateStore> callback) {
        // Taken once, so the success handler holds the application context rather than the context
        // passed in.
        final Context applicationContext = context.getApplicationContext();
        Callback<PrivateStore> privateStoreCallback = new Callback<PrivateStore>() {
            @Override
            public void success(PrivateStore retrofitStore, Response response) {
                // UserManager is updated first, then the store is posted on the bus, then the
                // analytics event is tracked, then the caller's callback runs, so each later step
                // runs after the manager has received the returned store.
                UserManager.getInstance().privateStoreWasUpdated(retrofitStore);
                BusProvider.getInstance().post(retrofitStore);
                // The event name follows the online flag the caller requested, not a value read
                // from the returned store.
                MixpanelHelper.track(applicationContext,
                        online ? "Store Settings: Set Store Online" : "Store Settings: Set Store Offline",
                        MixpanelHelper.getStoreParams(storeId));
                if (callback != null) {
                    callback.success(retrofitStore, response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A failure skips the manager, the bus and analytics, and reaches only a non-null
                // caller callback.
                if (callback != null) {
                    callback.failure(error);
                }
            }
        };

        restAdapter.updateStoreOnlineStatus(ApiUtil.getAuthorization(context), storeId, new StoreOnlineBody(online),
                new MerchantAuthCallback<PrivateStore>(context.getApplicationContext(), storeId, privateStoreCallback));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Payments
    ///////////////////////////////////////////////////////////////////////////

    public static void getPaymentAlternatives(Context context, String storeId, Callback<ArrayList<PaymentAlternative>> callback) {
        restAdapter.getPaymentAlternatives(ApiUtil.getAuthorization(context), storeId,
                new MerchantAuthCallback<ArrayList<PaymentAlternative>>(context.getApplicationContext(), storeId, callback));
    }

    /**
     * Changes an email in two requests: delete the payment alternative, then add one with the same
     * id and the new email. The add starts only after the delete succeeds.
     */
    public static void updatePaymentAlternativeEmail(Context context, final String storeId, final String paymentId,
                                                   final String email, final Callback<PaymentAlternative> callback) {
        final Context applicationContext = context.getApplicationContext();
        Callback<Object> paymentAlternativeCallback = new Callback<Object>() {
            @Override
            public void success(Object ok, Response response) {
                // Runs only after a successful delete. If this add fails, the caller receives that
                // failure even though the delete has already gone through.
                addPaymentAlternativeEmail(applicationContext, storeId, paymentId, email, callback);
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed delete ends the chain, so the add request is never sent.
                if (callback != null) {
                    callback.failure(error);
                }
            }
        };
        restAdapter.deletePaymentAlternative(ApiUtil.getAuthorization(context), storeId, paymentId,
                new MerchantAuthCallback<Object>(context.getApplicationContext(), storeId, paymentAlternativeCallback));
    }

    public static void addPaymentAlternativeEmail(Context context, String storeId, String paymentId, String email, Callback<PaymentAlternative> callback) {
        // The body pairs the payment id with the email under the keys id and email.
        restAdapter.addPaymentAlternativeEmail(ApiUtil.getAuthorization(context), storeId, new PaymentAlternativeEmailBody(paymentId, email),
                new MerchantAuthCallback<PaymentAlternative>(context.getApplicationContext(), storeId, callback));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Shipping Alternatives
    ///////////////////////////////////////////////////////////////////////////

    public static void getShippingAlternatives(Context context, String storeId, Callback<ArrayList<ShippingAlternative>> callback) {
        restAdapter.getShippingAlternatives(ApiUtil.getAuthorization(context), storeId,
                new MerchantAuthCallback<ArrayList<ShippingAlternative>>(context.getApplicationContext(), storeId, callback));
    }

    public static void updateShippingAlternatives(Context context, String storeId, ShippingAlternative shipping, Callback<ShippingAlternative> callback) {
        // The path id comes from the model itself, so it must be set before updating. The same
        // object is also the PUT body.
        restAdapter.updateShippingAlternative(ApiUtil.getAuthorization(context), storeId, shipping.getId(), shipping,
                new MerchantAuthCallback<ShippingAlternative>(context.getApplicationContext(), storeId, callback));
    }

    public static void addShippingAlternatives(Context context, String storeId, ShippingAlternative shipping, Callback<ShippingAlternative> callback) {
        // A new alternative is posted as the body, and the reply is typed as a
        // ShippingAlternative.
        restAdapter.addShippingAlternative(ApiUtil.getAuthorization(context), storeId, shipping,
                new MerchantAuthCallback<ShippingAlternative>(context.getApplicationContext(), storeId, callback));
    }

    public static void deleteShippingAlternative(Context context, String storeId, ShippingAlternative shipping, Callback<Object> callback) {
        restAdapter.deleteShippingAlternative(ApiUtil.getAuthorization(context), storeId, shipping.getId(),
                new MerchantAuthCallback<Object>(context.getApplicationContext(), storeId, callback));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Terms and Conditions
    ///////////////////////////////////////////////////////////////////////////

    public static void setStoresTermsAndConditions(Context context, String storeId, Option option, String terms, Callback<Terms> callback) {
        // Always sends option custom with both custom texts: the caller's new terms and the return
        // policy copied from the current option, so the existing return policy is sent again
        // unchanged.
        StoreTermsOptionsBody storeTermsOptionsBody = new StoreTermsOptionsBody("custom");
        storeTermsOptionsBody.customTerms = terms;
        storeTermsOptionsBody.customReturnPolicy = option.getReturnPolicy();
        restAdapter.setTerms(ApiUtil.getAuthorization(context), storeId, storeTermsOptionsBody,
                new MerchantAuthCallback<Terms>(context.getApplicationContext(), storeId, callback));
    }

    public static void setStoresReturnPolicy(Context context, String storeId, Option option, String returnPolicy, Callback<Terms> callback) {
        // Mirror of the terms setter. Example: an option holding terms T and policy P, with
        // returnPolicy Q, sends custom_terms T and custom_return_policy Q.
        StoreTermsOptionsBody storeTermsOptionsBody = new StoreTermsOptionsBody("custom");
        storeTermsOptionsBody.customTerms = option.getTerms();
        storeTermsOptionsBody.customReturnPolicy = returnPolicy;
        restAdapter.setTerms(ApiUtil.getAuthorization(context), storeId, storeTermsOptionsBody,
                new MerchantAuthCallback<Terms>(context.getApplicationContext(), storeId, callback));
    }

    public static void createStore(Context context, String locale, Callback<PrivateStore> callback) {
        // locale and the fixed attribution string form the body. There is no store id yet, so
        // AuthCallback wraps the callback.
        restAdapter.createStore(ApiUtil.getAuthorization(context), new CreateStoreBody(locale, "tt_android"),
                new AuthCallback<PrivateStore>(context.getApplicationContext(), callback));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Discounts
    ///////////////////////////////////////////////////////////////////////////

    public static void getStoresDiscounts(Context context, String storeId, Callback<ArrayList<Discount>> callback) {
        restAdapter.getDiscounts(ApiUtil.getAuthorization(context), storeId,
                new MerchantAuthCallback<ArrayList<Discount>>(context.getApplicationContext(), storeId, callback));
    }

    public static void createStoresDiscount(Context context, String storeId, Discount discount, Callback<Discount> callback) {
        // The Discount model is the request body for both create and update.
        restAdapter.createDiscount(ApiUtil.getAuthorization(context), storeId, discount,
                new MerchantAuthCallback<Discount>(context.getApplicationContext(), storeId, callback));
    }

    public static void updateStoresDiscount(Context context, String storeId, Discount discount, Callback<Discount> callback) {
        // The path id is read from discount.getId(), so the discount must already carry one.
        restAdapter.updateDiscount(ApiUtil.getAuthorization(context), storeId, discount.getId(), discount,
                new MerchantAuthCallback<Discount>(context.getApplicationContext(), storeId, callback));
    }

    public static void deleteStoresDiscount(Context context, String storeId, String discountId, Callback<Object> callback) {
        restAdapter.deleteDiscount(ApiUtil.getAuthorization(context), storeId, discountId,
                new MerchantAuthCallback<Object>(context.getApplicationContext(), storeId, callback));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Request bodies
    ///////////////////////////////////////////////////////////////////////////

    private static class CreateStoreBody {
        /**
         * Serialized under the keys locale and attribution.
         */
        private String locale;
        private String attribution;

        public CreateStoreBody(String locale, String attribution) {
            this.locale = locale;
            this.attribution = attribution;
        }
    }

    /**
     * Selects an option by id only. The two custom text fields stay null, so whether they appear
     * in the JSON depends on the converter's null handling.
     */
    public static void setTerms(Context context, String storeId, String optionId, Callback<Terms> callback) {
        restAdapter.setTerms(ApiUtil.getAuthorization(context), storeId, new StoreTermsOptionsBody(optionId),
                new MerchantAuthCallback<Terms>(context.getApplicationContext(), storeId, callback));
    }

    public static void getTermsOptions(Context context, String storeId, String locale, Callback<TermsOptions> callback) {
        restAdapter.getTermsOptions(ApiUtil.getAuthorization(context), storeId, locale,
                new MerchantAuthCallback<TermsOptions>(context.getApplicationContext(), storeId, callback));
    }

    public static void getCarriers(String carrierType, String country, Callback<ArrayList<Carrier>> callback) {
        // Calls straight through with no authorization header, and the caller's callback is not
        // wrapped.
        restAdapter.getCarriers(carrierType, country, callback);
    }

    private static class UpdateStoreBody {
        private String name;
        @SerializedName("short_description")
        private String shortDescription;

        public UpdateStoreBody(String name, String short_description) {
            this.name = name;
            this.shortDescription = short_description;
        }
    }

    /**
     * Nests the image two levels deep: the JSON is wallpapers, then iphone, then the image object.
     */
    private static class SetWallpaperBody {
        Wallpapers wallpapers;

        public SetWallpaperBody(ElletorImage image) {
            wallpapers = new Wallpapers(image);
        }
    }

    private static class StoreActivityBody {
        private String attribution;

        public StoreActivityBody(String attribution) {
            this.attribution = attribution;
        }
    }

    /**
     * Holds the image under the iphone key. When the image is null, whether that key appears
     * depends on the converter's serializeNulls setting.
     */
    private static class Wallpapers {
        ElletorImage iphone;

        private Wallpapers(ElletorImage iphone) {
            this.iphone = iphone;
        }
    }

    /**
     * The annotations give the snake_case keys email_message, tracking_number and carrier_id,
     * while provider keeps its own name.
     */
    private static class ShipOrderBody {
        @SerializedName("email_message")
        private String emailMessage;
        private String provider;
        @SerializedName("tracking_number")
        private String trackingNumber;
        @SerializedName("carrier_id")
        private String carrierId;

        ShipOrderBody(String emailMessage, String provider, String trackingNumber, String carrierId) {
            this.emailMessage = emailMessage;
            this.provider = provider;
            this.trackingNumber = trackingNumber;
            this.carrierId = carrierId;
        }
    }

    /**
     * Wraps the StoreVat model under the vat key.
     */
    private static class StoreVatBody {
        private StoreVat vat;

        StoreVatBody(StoreVat vat) {
            this.vat = vat;
        }
    }

    private static class StorePrimaryAddressBody {
        @SerializedName("primary_address")
        private PrimaryAddress primaryAddress;

        StorePrimaryAddressBody(PrimaryAddress primaryAddress) {
            this.primaryAddress = primaryAddress;
        }
    }

    private static class StoreContactEmail {
        @SerializedName("contact_email")
        private String contactEmail;

        StoreContactEmail(String contactEmail) {
            this.contactEmail = contactEmail;
        }
    }

    /**
     * This body and the three after it each hold a single field whose Java name is also its JSON
     * key.
     */
    private static class StoreCurrency {
        private String currency;

        StoreCurrency(String currency) {
            this.currency = currency;
        }
    }

    private static class StoreCountry {
        private String country;

        StoreCountry(String country) {
            this.country = country;
        }
    }

    private static class StoreState {
        private String state;

        StoreState(String state) {
            this.state = state;
        }
    }

    private static class StoreSubdomain {
        private String subdomain;

        StoreSubdomain(String subdomain) {
            this.subdomain = subdomain;
        }
    }

    /**
     * A primitive boolean, so online is always written as true or false and never as null.
     */
    private static class StoreOnlineBody {
        private boolean online;

        StoreOnlineBody(boolean online) {
            this.online = online;
        }
    }

    /**
     * id and email become the keys of the posted payment alternative.
     */
    private static class PaymentAlternativeEmailBody {
        private String id;
        private String email;

        PaymentAlternativeEmailBody(String id, String email) {
            this.id = id;
            this.email = email;
        }
    }

    /**
     * option holds either the id passed to setTerms or custom. The two custom texts are only
     * filled by the terms and return-policy setters.
     */
    private static class StoreTermsOptionsBody {
        @SerializedName("custom_terms")
        private String customTerms;
        @SerializedName("custom_return_policy")
        private String customReturnPolicy;
        private String option;

        public StoreTermsOptionsBody(String option) {
            this.option = option;
        }
    }

    /**
     * Copies four values from StoreCategory at construction. position is a primitive int, so it is
     * always written.
     */
    private static class StoreCategoryBody {
        private String id;
        @SerializedName("parent_id")
        private String parentId;
        private String title;
        private int position;

        public StoreCategoryBody(StoreCategory storeCategory) {
            this.id = storeCategory.getId();
            this.parentId = storeCategory.getParentId();
            this.title = storeCategory.getTitle();
            this.position = storeCategory.getPosition();
        }
    }

    /**
     * Holds only ids, in the list's order, under categories_order. The list is built when the body
     * is created, so later changes to the category objects do not alter it.
     */
    private static class StoreCategoryOrderBody {
        @SerializedName("categories_order")
        private List<String> categoryIds;

        public StoreCategoryOrderBody (List<StoreCategory> categories) {
            this.categoryIds = new ArrayList<String>();
            for (StoreCategory category: categories) {
                this.categoryIds.add(category.getId());
            }
        }
    }

    /**
     * id and images go into the PATCH body, and the images list is stored as given without
     * copying.
     */
    private static class ProductImages {
        private String id;
        private ArrayList<ProductImage> images;

        public ProductImages(String id, ArrayList<ProductImage> images) {
            this.id = id;
            this.images = images;
        }
    }
}
