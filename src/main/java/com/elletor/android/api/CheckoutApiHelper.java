package com.elletor.android.api;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.api.util.AuthCallback;
import com.elletor.android.consumer.model.Cart;
import com.elletor.android.consumer.model.CartItem;
import com.elletor.android.consumer.model.Checkout;
import com.elletor.android.manager.UserManager;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Helper class for communicating with the cart and checkout API.
 */
public class CheckoutApiHelper {

    /**
     * These are our API endpoints.
     */
    public final static String CARTS_END_POINT = "/carts";
    public final static String CART_END_POINT = "/carts/{cart_token}";
    public final static String CART_ITEM_END_POINT = "/carts/{cart_token}/items/{item_id}";
    public final static String CART_ITEMS_END_POINT = "/carts/{cart_token}/items";
    public final static String CHECKOUT_CREATE_END_POINT = "/checkouts";
    public final static String CHECKOUT_END_POINT = "/checkouts/{checkout_id}";
    public final static String CHECKOUT_SUBMIT_END_POINT = "/checkouts/{checkout_id}/submit";
    public final static String CHECKOUT_COMPLETE_END_POINT = "/checkouts/{checkout_id}/complete_transaction";
    public final static String CHECKOUT_CANCEL_END_POINT = "/checkouts/{checkout_id}/cancel_transaction";
    public final static String USER_CARTS_END_POINT = "/users/{user_id}/carts";

    /**
     * Error keys the API can return for cart and checkout requests; they are matched as exact
     * strings.
     */
    public final static String ERROR_KEY_DISCOUNT_NOT_APPLICABLE = "discount_not_applicable";
    public final static String ERROR_KEY_DISCOUNT_MIN_PRICE = "discount_minimum_price";
    public final static String ERROR_KEY_INVALID_PROMO_CODE = "invalid_promo_code";
    public final static String ERROR_KEY_INSUFFICIENT_STOCK = "insufficient_stock";

    /**
     * Keys read from the data attached to an error or response; they must match the server's field
     * names exactly.
     */
    public final static String DATA_KEY_MINIMUM_PRICE_CURRENCY = "minimum_price_currency";
    public final static String DATA_KEY_MINIMUM_PRICE_AMOUNT = "minimum_price_amount";
    public final static String DATA_KEY_PAYPAL_REDIRECT = "redirect";

    /**
     * Sent as the "expand" query value on cart requests.
     */
    public final static String EXPANDER = "store";
    public final static String ATTRIBUTION_ANDROID = "android";

    /**
     * Holds an instance of the Retrofit interface, set up with the correct endpoint.
     */
    private static final CartApi restAdapter = createCartApiService();

    /**
     * This restAdapter is using custom GSON serialization to include nulls for updating values on checkout.
     */
    private static final CheckoutApiUpdate updateRestAdapter = createCheckoutApiService();

    /**
     * Creates an instance of the Retrofit interface.
     */
    private static CartApi createCartApiService() {
        // Uses the shared builder from ApiUtil with the default converter, so null fields are left
        // out of request bodies.
        RestAdapter restAdapter = ApiUtil.getRestAdapterBuilder()
                .setEndpoint("https://api.shop.example/")
                .build();
        return restAdapter.create(CartApi.class);
    }

    /**
     * Creates a second adapter whose Gson converter serializes nulls, so a PATCH body can send
     * explicit nulls to clear checkout fields instead of leaving them out.
     */
    private static CheckoutApiUpdate createCheckoutApiService() {
        RestAdapter restAdapter = ApiUtil.getRestAdapterBuilder()
                .setEndpoint("https://api.shop.example/")
                .setConverter(new GsonConverter(new GsonBuilder().serializeNulls().create()))
                .build();
        return restAdapter.create(CheckoutApiUpdate.class);
    }

    /** Retrieves carts by their tokens. */
    public static void getCartsWithTokens(String[] tokens, Callback<ArrayList<Cart>> callback) {
        // Joins the tokens with commas, for example {"a", "b", "c"} becomes "a,b,c". An empty
        // array sends an empty tokens value.
        StringBuilder stringBuilder = new StringBuilder();
        // Expired and empty carts are never requested by this helper.
        boolean allowExpired = false, allowEmpty = false;

        for (String token : tokens) {
            // A comma is added only when something is already written, so there is no leading
            // separator. If the first token is empty, no comma follows it.
            if (!stringBuilder.toString().isEmpty()) {
                stringBuilder.append(",");
            }
            stringBuilder.append(token);
        }
        restAdapter.getCartsWithTokens(stringBuilder.toString(), EXPANDER, allowExpired, allowEmpty, callback);
    }

    /**
     * Loads the carts of the logged-in user. With no user, nothing is sent and the callback is
     * never called.
     */
    public static void getCartsWithUser(Context context, Callback<ArrayList<Cart>> callback) {
        if(UserManager.getInstance().hasUser()) {
            String userId = UserManager.getInstance().getMe().getUser().getId();
            boolean allowExpired = false, allowEmpty = false;

            // AuthCallback gets the application context so the request does not hold on to an
            // Activity.
            restAdapter.getCartsWithUser(ApiUtil.getAuthorization(context), userId, EXPANDER, allowExpired, allowEmpty, new AuthCallback<>(context.getApplicationContext(), callback));
        }
    }

    /**
     * Creates a new Cart, associated with the logged in user if there is one.
     * @param callback Retrofit callback for a created cart
     */
    public static void createCart(Context context, String storeId, Callback<Cart> callback) {
        // The attribution is always sent; user_id is added only when someone is logged in,
        // otherwise the cart is created anonymously.
        final String key = "attribution";

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty(key, ATTRIBUTION_ANDROID);
        jsonBody.addProperty("store_id", storeId);

        if (UserManager.getInstance().hasUser()) {
            jsonBody.addProperty("user_id", UserManager.getInstance().getMe().getUser().getId());
        }
        restAdapter.createCart(EXPANDER, jsonBody, callback);
    }

    /**
     * Associate a cart as created by an unauthenticated user to the logged in user.
     * @param cartToken     The token of the cart in question (not the cart_id).
     * @param callback      Retrofit callback for updated cart.
     */
    public static void associateCartToUser(Context context, String cartToken, Callback<Cart> callback) {
        // Does nothing, and never calls the callback, when no user is logged in or the token is
        // empty.
        if (UserManager.getInstance().hasUser() && !TextUtils.isEmpty(cartToken)) {
            final String key = "user_id";
            String userId = UserManager.getInstance().getMe().getUser().getId();

            JsonObject jsonBody = new JsonObject();
            jsonBody.addProperty(key, userId);
            restAdapter.associateCartToUser(cartToken, EXPANDER, jsonBody, callback);
        }
    }

    /**
     * Delete a cart.
     * @param cart      Cart to delete.
     * @param callback  Callback for the deletion.
     */
    public static void deleteCart(Context context, Cart cart, Callback<Void> callback) {
        // Carts are addressed by token, not by cart id.
        String cartToken = cart.getToken();
        restAdapter.deleteCart(cartToken, callback);
    }

    /**
     * Adds an item to the cart with a quantity of one.
     * @param cartToken     Token of the associated cart.
     * @param productId     Id of the product associated with the cart item.
     * @param variationId   Id of product variation associated with the cart item.
     * @param callback      Callback for the added item.
     */
    public static void addItemToCart(String cartToken, String productId, String variationId, Callback<CartItem> callback) {
        final String keyOne = "product_id";
        final String keyTwo = "variation_id";
        final String keyThree = "quantity";

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty(keyOne, productId);
        jsonBody.addProperty(keyTwo, variationId);
        // Quantity is always 1 here; updateCartItem changes it afterwards.
        jsonBody.addProperty(keyThree, 1);
        restAdapter.addItemToCart(cartToken, jsonBody, callback);
    }

    /**
     * Updates the quantity of a cart item.
     * @param cartToken     Token of the associated cart.
     * @param cartItemId    Id of the item we are updating quantity for.
     * @param quantity      Updated quantity.
     * @param callback      Callback for the updated item.
     */
    public static void updateCartItem(String cartToken, String cartItemId, String quantity, Callback<CartItem> callback) {
        final String keyOne = "quantity";

        JsonObject jsonBody = new JsonObject();
        // The quantity is sent as a JSON string, not a number.
        jsonBody.addProperty(keyOne, quantity);
        restAdapter.updateCartItem(cartToken, cartItemId, jsonBody, callback);
    }

    /**
     * Deletes an item from the cart.
     * @param cartToken     Token of the associated cart.
     * @param cartItemId    Id of the item to delete.
     * @param callback      Callback for the deletion.
     */
    public static void deleteCartItem(String cartToken, String cartItemId, Callback<Void> callback) {
        restAdapter.deleteCartItem(cartToken, cartItemId, callback);
    }

    /**
     * Creates a checkout associated with the current cart.
     * @param cart The cart associated with this checkout.
     * @param callback Callback for the checkout.
     */
    public static void createCheckout(Context context, Cart cart, Callback<Checkout> callback) {
        final String keyOne = "cart_token";
        JsonObject jsonBody = new JsonObject();

        jsonBody.addProperty(keyOne, cart.getToken());

        // The Authorization header is null for guests. Retrofit leaves out a header whose value is
        // null, so guest checkouts are sent without one.
        String authorization = null;
        if (UserManager.getInstance().hasUser()) {
            authorization = ApiUtil.getAuthorization(context);
        }
        restAdapter.createCheckout(authorization, jsonBody, callback);
    }

    /**
     * Fetches current checkout through checkout_id.
     * @param checkout Current checkout.
     * @param callback Callback for the checkout.
     */
    public static void getCheckout(Context context, Checkout checkout, Callback<Checkout> callback) {

        String authorization = null;
        if (UserManager.getInstance().hasUser()) {
            authorization = ApiUtil.getAuthorization(context);
        }
        restAdapter.getCheckout(authorization, checkout.getCheckoutId(), callback);
    }

    /**
     * Updates a current checkout with the given params; null values are sent as well.
     * @param checkout The checkout to update.
     * @param jsonBody Gson JSON object containing all updated params.
     * @param callback Callback for the checkout.
     */
    public static void updateCheckout(Context context, Checkout checkout, JsonObject jsonBody, Callback<Checkout> callback) {

        String authorization = null;
        if (UserManager.getInstance().hasUser()) {
            authorization = ApiUtil.getAuthorization(context);
        }
        // Uses the null-serializing adapter so that null members of jsonBody reach the server as
        // explicit nulls.
        updateRestAdapter.updateCheckout(authorization, checkout.getCheckoutId(), jsonBody, callback);
    }

    /**
     * Submits a current checkout along with its fingerprint.
     * @param checkout The checkout to submit.
     * @param callback Callback for the checkout.
     */
    public static void submitCheckout(Context context, Checkout checkout, Callback<JsonObject> callback) {

        String authorization = null;
        if (UserManager.getInstance().hasUser()) {
            authorization = ApiUtil.getAuthorization(context);
        }

        JsonObject jsonBody = new JsonObject();
        // The fingerprint from the checkout is sent with the submission so the server can match it
        // to the checkout state it expects.
        jsonBody.addProperty("fingerprint", checkout.getFingerprint());
        restAdapter.submitCheckout(authorization, checkout.getCheckoutId(), jsonBody, callback);
    }

    /**
     * Completes a current checkout with a payment provider specific payload.
     * @param checkout The checkout to complete.
     * @param transaction Transaction used for this checkout.
     * @param ppToken Payment provider token.
     * @param payerId Payment provider id for user ID.
     * @param callback Callback for the checkout.
     */
    public static void completeCheckout(Context context, Checkout checkout, String transaction, String ppToken, String payerId, Callback<JsonObject> callback) {

        String authorization = null;
        if (UserManager.getInstance().hasUser()) {
            authorization = ApiUtil.getAuthorization(context);
        }

        JsonObject jsonBody = new JsonObject();
        // The body is nested like this: {"transaction": ..., "gateway_params": {"payer_id": ...,
        // "token": ...}}.
        jsonBody.addProperty("transaction", transaction);

        JsonObject gatewayParamsJson = new JsonObject();
        gatewayParamsJson.addProperty("payer_id", payerId);
        gatewayParamsJson.addProperty("token", ppToken);
        jsonBody.add("gateway_params", gatewayParamsJson);

        restAdapter.completeCheckout(authorization, checkout.getCheckoutId(), jsonBody, callback);
    }

    /**
     * Cancels a payment transaction; the result is ignored.
     * @param checkout Checkout to reference on the server side.
     * @param transaction Transaction associated with the current checkout.
     */
    public static void cancelCheckout(Context context, Checkout checkout, String transaction) {

        String authorization = null;
        if (UserManager.getInstance().hasUser()) {
            authorization = ApiUtil.getAuthorization(context);
        }

        // Best-effort call: success and failure are both ignored, so the caller is never told the
        // result.
        restAdapter.cancelCheckout(authorization, checkout.getCheckoutId(), transaction, new JsonObject(), new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Every path is prefixed with "/v1.23", so changing the API version means editing every
     * annotation.
     */
    interface CartApi {

        @GET("/v1.23" + USER_CARTS_END_POINT)
        void getCartsWithUser(@Header("Authorization") String authorization,
                              @Path("user_id") String userId,
                              @Query("expand") String expander,
                              @Query("allow_expired") boolean allow_expired,
                              @Query("allow_empty") boolean allow_empty,
                              AuthCallback<ArrayList<Cart>> callback);

        @GET("/v1.23" + CARTS_END_POINT)
        void getCartsWithTokens(@Query("tokens") String tokens,
                                @Query("expand") String expander,
                                @Query("allow_expired") boolean allow_expired,
                                @Query("allow_empty") boolean allow_empty,
                                Callback<ArrayList<Cart>> callback);

        @POST("/v1.23" + CARTS_END_POINT)
        void createCart(@Query("expand") String expander,
                        @Body JsonElement jsonBody,
                        Callback<Cart> callback);

        @PATCH("/v1.23" + CART_END_POINT)
        void associateCartToUser(@Path("cart_token") String cartToken,
                                 @Query("expand") String expander,
                                 @Body JsonElement jsonBody,
                                 Callback<Cart> callback);

        @DELETE("/v1.23" + CART_END_POINT)
        void deleteCart(@Path("cart_token") String cartToken,
                        Callback<Void> callback);

        @POST("/v1.23" + CART_ITEMS_END_POINT)
        void addItemToCart(@Path("cart_token") String cartToken,
                           @Body JsonElement jsonBody,
                           Callback<CartItem> callback);

        @GET("/v1.23" + CART_ITEM_END_POINT)
        void getCartItem(@Path("cart_token") String cartToken,
                        @Path("item_id") String itemId,
                        Callback<CartItem> callback);

        @GET("/v1.23" + CART_ITEMS_END_POINT)
        void getCartItems(@Path("cart_token") String cartToken,
                          Callback<ArrayList<CartItem>> callback);

        @PATCH("/v1.23" + CART_ITEM_END_POINT)
        void updateCartItem(@Path("cart_token") String cartToken,
                            @Path("item_id") String cartItemId,
                            @Body JsonElement jsonBody,
                            Callback<CartItem> callback);

        @DELETE("/v1.23" + CART_ITEM_END_POINT)
        void deleteCartItem(@Path("cart_token") String cartToken,
                            @Path("item_id") String cartItemId,
                            Callback<Void> callback);

        @POST("/v1.23" + CHECKOUT_CREATE_END_POINT)
        void createCheckout(@Header("Authorization") String authorization,
                              @Body JsonElement jsonBody,
                              Callback<Checkout> callback);

        @GET("/v1.23" + CHECKOUT_END_POINT)
        void getCheckout(@Header("Authorization") String authorization,
                        @Path("checkout_id") String checkoutId,
                        Callback<Checkout> callback);

        @POST("/v1.23" + CHECKOUT_SUBMIT_END_POINT)
        void submitCheckout(@Header("Authorization") String authorization,
                            @Path("checkout_id") String checkoutId,
                            @Body JsonElement jsonBody,
                            Callback<JsonObject> callback);

        @POST("/v1.23" + CHECKOUT_COMPLETE_END_POINT)
        void completeCheckout(@Header("Authorization") String authorization,
                            @Path("checkout_id") String checkoutId,
                            @Body JsonElement jsonBody,
                            Callback<JsonObject> callback);

        @POST("/v1.23" + CHECKOUT_CANCEL_END_POINT)
        void cancelCheckout(@Header("Authorization") String authorization,
                            @Path("checkout_id") String checkoutId,
                            @Query("transaction") String transaction,
                            @Body JsonElement jsonBody,
                            Callback<Void> callback);
    }

    /**
     * This interface is kept separate so that only updateCheckout uses the converter that
     * serializes nulls.
     */
    interface CheckoutApiUpdate {

        @PATCH("/v1.23" + CHECKOUT_END_POINT)
        void updateCheckout(@Header("Authorization") String authorization,
                                  @Path("checkout_id") String checkoutId,
                                  @Body JsonObject jsonBody,
                                  Callback<Checkout> callback);
    }
}
