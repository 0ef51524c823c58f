/*
 * Wraps the user-related REST calls of the marketplace API: each public static method gathers its
 * inputs (the signed-in user's id from UserManager, an Authorization value from ApiUtil, the
 * application context) and forwards them to one of two Retrofit proxies built from the nested
 * UserApi interface when the class is first used. Both proxies target the same endpoint, but the
 * second uses a Gson whose String deserializer reduces each JSON object to its "id", which is how
 * the "...Ids" calls return plain id lists. Request bodies are either JsonObject instances or the
 * small nested body classes, which Gson serializes by field name. Results arrive asynchronously
 * through the caller's Retrofit callback, mostly wrapped in an AuthCallback; password changes
 * instead report on the event bus.
 */
package com.elletor.android.api;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.elletor.android.api.event.ChangePasswordEvent;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.api.util.AuthCallback;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Me;
import com.elletor.android.model.PrivateUser;
import com.elletor.android.model.Product;
import com.elletor.android.model.Store;
import com.elletor.android.model.ElletorImage;
import com.elletor.android.model.Token;
import com.elletor.android.model.User;
import com.elletor.android.model.UserAddress;

import java.lang.reflect.Type;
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
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public class UserApiHelper {

    public static final String SIGN_UP_END_POINT = "/users";
    public static final String RESET_PWD_END_POINT = "/users/{email}/reset_password";
    public static final String LINK_SERVICE_END_POINT = "/users/{user_id}/{service_name}";
    public static final String FOLLOW_USER_END_POINT = "/users/{user_id}/user_follows";
    public static final String UNFOLLOW_USER_END_POINT = "/users/{current_user_id}/user_follows/{user_id}";
    public static final String GET_FOLLOWING_END_POINT = "/users/{user_id}/user_follows";
    public static final String GET_FOLLOWERS_END_POINT = "/users/{user_id}/user_followers";
    public static final String USER_END_POINT = "/users/{user_id}";
    public static final String ME = "/me";
    public static final String LIKE_PRODUCT_END_POINT = "/users/{user_id}/likes";
    public static final String UNLIKE_PRODUCT_END_POINT = "/users/{user_id}/likes/{product_id}";
    public static final String GET_LIKES_END_POINT = "/users/{user_id}/likes";
    public static final String FOLLOW_STORE_END_POINT = "/users/{user_id}/follows";
    public static final String UNFOLLOW_STORE_END_POINT = "/users/{user_id}/follows/{store_id}";
    public static final String GET_FOLLOWED_STORES_END_POINT = "/users/{user_id}/follows";

    /**
     * Value sent as the "expand" query by getUserFollowedStores.
     */
    public static final String EXPAND_PRODUCTS = "products";

    /**
     * Value sent as the "order" query for liked products and followed stores.
     */
    public static final String DESC = "desc";
    public static final String USER_ADDRESSES_POINT = "/users/{user_id}/addresses";
    /**
     * Appends the address id to the list path, giving /users/{user_id}/addresses/{address_id} for
     * update and delete.
     */
    public static final String USER_ADDRESS_POINT = USER_ADDRESSES_POINT + "/{address_id}";

    /**
     * Both proxies are created once, in this order, during class initialization; userRestAdapter
     * keeps whatever converter ApiUtil's builder supplies, while userIdsRestAdapter is used only
     * by the three methods that fetch id lists.
     */
    private static final UserApi userRestAdapter = createUserApiService();
    private static final UserApi userIdsRestAdapter = createUserIdsApiService();

    private static UserApi createUserApiService() {

        final RestAdapter restAdapter = ApiUtil.getRestAdapterBuilder()
                .setEndpoint("https://api.marketplace.example/")
                .build();

        return restAdapter.create(UserApi.class);
    }

    private static UserApi createUserIdsApiService() {

        // Same endpoint as createUserApiService, but the converter from getIdsCustomGson turns
        // each String in a response into the "id" of a JSON object, so ArrayList<String> results
        // can be read from lists of objects.
        final RestAdapter restAdapter = ApiUtil.getRestAdapterBuilder()
                .setEndpoint("https://api.marketplace.example/")
                .setConverter(new GsonConverter(getIdsCustomGson()))
                .build();

        return restAdapter.create(UserApi.class);
    }

    /**
     * Joins the two name parts with one space before delegating; with an empty last name, "John"
     * becomes "John ", which the other overload trims back to "John", and if both parts are empty
     * the lone space trims away and no name is sent.
     */
    public static void signUp(final Context context, final String firstName, final String lastName, final String email,
                              final String password, final Callback<Token> callback) {

        /* We join field first name and last name => "John Doe"*/
        final String joinedName = firstName + " " + lastName;

        signUp(context, joinedName, email, password, callback);
    }

    /**
     * Registers a new account and, on success, logs in straight away with the same email and
     * password, so the caller's callback receives a Token from LoginApiHelper.login rather than
     * the created User. name must not be null, because it is trimmed before the emptiness check.
     */
    public static void signUp(final Context context, final String name, final String email,
                              final String password, final Callback<Token> callback) {

        // Only the application context is kept, because it is used after the asynchronous sign-up
        // returns, when the calling screen may be gone.
        final Context applicationContext = context.getApplicationContext();

        final JsonObject jsonBody = new JsonObject();
        // A whitespace-only name is left out of the body entirely instead of being sent as an
        // empty string.
        if (!TextUtils.isEmpty(name.trim())) {
            jsonBody.addProperty("name", name.trim());
        }
        jsonBody.addProperty("email", email);
        jsonBody.addProperty("password", password);

        // Locale items
        jsonBody.addProperty("country", LocaleManager.getUserLocale().getCountry());
        // Country comes from the user's locale, while language is the supported locale's toString
        // form (for example en_US), so the two can differ.
        jsonBody.addProperty("language", LocaleManager.getSupportedLocale().toString());

        // Tos
        jsonBody.addProperty("tos_version", String.valueOf(3));

        // The User returned by sign-up is ignored; success only triggers the login, whose result
        // goes straight to callback.
        userRestAdapter.signUp(jsonBody, new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                LoginApiHelper.login(applicationContext, email, password, callback);
            }

            @Override
            public void failure(RetrofitError error) {
                // Report API error
                LogHelper.logApiExceptionToFabric(error, email);
                // Only sign-up failures pass through here, logged together with the email before
                // callback is told.
                callback.failure(error);
            }
        });
    }

    public static void resetPassword(final String email, final Callback<JsonObject> callback) {
        // An empty JSON object is sent as the POST body; the email travels only in the path.
        userRestAdapter.resetPassword(email, new JsonObject(), callback);
    }

    /**
     * Posts the given service token under /users/{user_id}/{service_name}; the context is used
     * only to obtain the Authorization header.
     */
    public static void linkService(Context context, final String userId, final String serviceName, final String token,
                                   Callback<JsonObject> callback) {
        final JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("token", token);

        userRestAdapter.linkService(ApiUtil.getAuthorization(context), userId, serviceName, jsonBody, callback);
    }

    public static void getPrivateUser(Context context, final String userId, final Callback<PrivateUser> callback) {
        // Authenticated read of the same path as getUser, differing only by the header, the result
        // type PrivateUser and the AuthCallback wrapper.
        userRestAdapter.getPrivateUser(ApiUtil.getAuthorization(context), userId, new AuthCallback<>(context.getApplicationContext(), callback));
    }

    public static void getUser(final String userId, final Callback<User> callback) {
        userRestAdapter.getUser(userId, callback);
    }

    public static void getMe(Context context, final Callback<Me> callback) {
        String auth = ApiUtil.getAuthorization(context);
        // When ApiUtil returns no authorization, no request is sent and callback is never called,
        // so callers cannot rely on hearing back in that case.
        if (!TextUtils.isEmpty(auth)) {
            userRestAdapter.getMe(auth, new AuthCallback<>(context.getApplicationContext(), callback));
        }
    }

    public static void updateUser(Context context, ElletorImage avatar, final Callback<Void> callback) {
        // Avatar-only update: the text fields are passed as null so the full overload leaves them
        // unset in the patch body.
        updateUser(context, null, null, null, null, avatar, callback);
    }

    public static void updateUser(Context context, String newName, String newUserName, final Callback<Void> callback) {
        updateUser(context, newName, newUserName, null, null, null, callback);
    }

    /**
     * Builds a partial UserPatchBody for the signed-in user. Name and username are set only when
     * non-empty, while bio and link are set whenever they are non-null; so newName="" keeps the
     * old name, but newBio="" puts short_bio "" into the patch. The user id is read from
     * UserManager, which must already hold the current user.
     */
    public static void updateUser(Context context, String newName, String newUserName,
                                  String newBio, String newLink, final ElletorImage avatar,
                                  final Callback<Void> callback) {
        final String userId = UserManager.getInstance().getMe().getUser().getId();
        UserPatchBody userPatchBody = new UserPatchBody();

        if(!TextUtils.isEmpty(newName)) {
            userPatchBody.setName(newName);
        }

        if(!TextUtils.isEmpty(newUserName)) {
            userPatchBody.setUsername(newUserName);
        }

        if(newBio != null) {
            userPatchBody.setBio(newBio);
        }

        if(newLink != null) {
            userPatchBody.setUrl(newLink);
        }

        if(avatar != null) {
            userPatchBody.setAvatar(avatar);
        }

        userRestAdapter.updateUser(ApiUtil.getAuthorization(context), userId, userPatchBody, new AuthCallback<>(context.getApplicationContext(), callback));
    }

    /**
     * Changes the password using an explicitly supplied access token, then logs in again with the
     * new password. Nothing is returned through a callback: a ChangePasswordEvent is posted on the
     * bus, true only when both the PATCH and the re-login succeed, false with the error when
     * either one fails.
     */
    static void updatePassword(final Context context, final String userId, final String userEmail,
                               final Token accessToken, final String newPassword) {

        final Context applicationContext = context.getApplicationContext();
        final Callback<Void> callback = new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                // The re-login starts only after the PATCH has succeeded, so its outcome alone
                // decides the event posted.
                LoginApiHelper.login(applicationContext, userEmail, newPassword, new Callback<Token>() {
                    @Override
                    public void success(Token token, Response response) {
                        BusProvider.getInstance().post(new ChangePasswordEvent(true));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        BusProvider.getInstance().post(new ChangePasswordEvent(false, error));
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                BusProvider.getInstance().post(new ChangePasswordEvent(false, error));
            }
        };

        // Only password is set, so no other profile field is placed in this patch.
        final UserPatchBody userPatchBody = new UserPatchBody();
        userPatchBody.setPassword(newPassword);
        // The header is built here as "Bearer " plus the token's access token instead of coming
        // from ApiUtil.getAuthorization, so the request carries the token that was passed in.
        userRestAdapter.updateUser("Bearer " + accessToken.getAccessToken(), userId, userPatchBody,
                new AuthCallback<>(context.getApplicationContext(), callback));
    }

    public static void updateToS(final Context context, final Callback<Void> callback) {

        final String userId = UserManager.getInstance().getMe().getUser().getId();
        final UserPatchBody userPatchBody = new UserPatchBody();
        // signUp sends the same String.valueOf(3) as tos_version, so a change to this value has to
        // be made in both places.
        userPatchBody.setTosVersion(String.valueOf(3));

        // Wraps the caller's callback to log each outcome through LogHelper before passing it on
        // unchanged.
        final Callback<Void> updateCallback = new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                LogHelper.logError("API","Terms and conditions updated");
                callback.success(aVoid, response);
            }

            @Override
            public void failure(RetrofitError error) {
                LogHelper.logError("Error", error.getMessage());
                callback.failure(error);
            }
        };

        userRestAdapter.updateUser(ApiUtil.getAuthorization(context), userId, userPatchBody,
                new AuthCallback<>(context.getApplicationContext(), updateCallback));
    }

    /**
     * Pages through a user's liked products newest first, using lastId as the "before" cursor and
     * limit as a string. With a null context no Authorization value is sent and the raw callback
     * is used; otherwise the header comes from ApiUtil.getAuthorizationIfMe for this userId and
     * the callback is wrapped in AuthCallback.
     */
    public static void getUserLikes(Context context, final String userId, final String lastId,
                                    final int limit, final Callback<ArrayList<Product>> callback) {
        if (context == null) {
            userRestAdapter.getLikedProducts(null, userId, lastId, String.valueOf(limit), DESC, callback);
        } else {
            userRestAdapter.getLikedProducts(ApiUtil.getAuthorizationIfMe(context, userId), userId,
                    lastId, String.valueOf(limit), DESC, new AuthCallback<>(context.getApplicationContext(), callback));
        }
    }

    /**
     * Same likes list reduced to product ids: fields=id asks for ids only, and the ids adapter
     * turns each {"id":...} object into its string, so [{"id":"a"},{"id":"b"}] becomes ["a","b"].
     * Unlike getUserLikes, context must not be null here.
     */
    public static void getLikedProductIds(final Context context, final String userId, final String lastId,
                                          final int limit, final Callback<ArrayList<String>> callback) {
        userIdsRestAdapter.getLikedProductIds(ApiUtil.getAuthorization(context), userId,
                lastId, "id", String.valueOf(limit), new AuthCallback<>(context.getApplicationContext(), callback));
    }

    public static void likeProduct(final Context context, final String productId, final Callback<Product> callback) {
    	// The counter is incremented before the request is sent, so it counts attempts whether or
    	// not the like succeeds.
    	MixpanelHelper.incrementCountByOne(context, "Liked Products");
        final String userId = UserManager.getInstance().getMe().getUser().getId();

        // The body serializes as {"product": productId}, and the result is the liked Product.
        userRestAdapter.likeProduct("application/json", ApiUtil.getAuthorization(context), userId, new LikeRequestBody(productId),
                new AuthCallback<>(context.getApplicationContext(), callback));
    }

    public static void unlikeProduct(final Context context, final String productId, final Callback<Void> callback) {
        final String userId = UserManager.getInstance().getMe().getUser().getId();

        // The product id goes in the DELETE path; no body is sent, though a Content-Type header is
        // still passed.
        userRestAdapter.unlikeProduct("application/json", ApiUtil.getAuthorization(context), userId, productId,
                new AuthCallback<>(context.getApplicationContext(), callback));
    }

    /**
     * Followed stores use page-number paging rather than a cursor and ask the server to expand
     * their products; the null-context branch works as in getUserLikes.
     */
    public static void getUserFollowedStores(Context context, final String userId, final int pageNumber, final int limit,
                                             final Callback<ArrayList<Store>> callback) {
        if (context == null) {
            userRestAdapter.getFollowedStores(null, userId, EXPAND_PRODUCTS, String.valueOf(limit), DESC, String.valueOf(pageNumber), callback);
        } else {
            userRestAdapter.getFollowedStores(ApiUtil.getAuthorizationIfMe(context, userId), userId,
                    EXPAND_PRODUCTS, String.valueOf(limit), DESC, String.valueOf(pageNumber), new AuthCallback<>(context.getApplicationContext(), callback));
        }
    }

    public static void getFollowedStoreIds(final Context context, final String userId, final int pageNumber, final int limit,
                                           final Callback<ArrayList<String>> callback) {
        // Page of followed store ids through the ids adapter; unlike getUserFollowedStores it
        // always sends the full authorization and needs a non-null context.
        userIdsRestAdapter.getFollowedStoreIds(ApiUtil.getAuthorization(context), userId, "id", String.valueOf(limit), String.valueOf(pageNumber),
                new AuthCallback<>(context.getApplicationContext(), callback));
    }

    public static void followStore(final Context context, final String storeId, final Callback<Store> callback) {
    	// Counts the follow attempt before the request, then posts {"store": storeId} for the
    	// current user.
    	MixpanelHelper.incrementCountByOne(context, "Followed Stores");
        final String userId = UserManager.getInstance().getMe().getUser().getId();

        userRestAdapter.followStore("application/json", ApiUtil.getAuthorization(context), userId, new FollowRequestBody(storeId),
                new AuthCallback<>(context.getApplicationContext(), callback));
    }

    public static void unfollowStore(final Context context, final String storeId, final Callback<Void> callback) {
        final String userId = UserManager.getInstance().getMe().getUser().getId();

        userRestAdapter.unfollowStore("application/json", ApiUtil.getAuthorization(context), userId, storeId,
                new AuthCallback<>(context.getApplicationContext(), callback));
    }

    /**
     * Followers are requested by page number only, with no limit or order query; a null context
     * means no Authorization value and an unwrapped callback.
     */
    public static void getUserFollowers(Context context, String userId, int pageNumber, Callback<ArrayList<User>> callback) {
        if (context == null) {
            userRestAdapter.getUserFollowers(null, userId, String.valueOf(pageNumber), callback);
        } else {
            userRestAdapter.getUserFollowers(ApiUtil.getAuthorizationIfMe(context, userId),
                    userId, String.valueOf(pageNumber), new AuthCallback<>(context.getApplicationContext(), callback));
        }
    }

    public static void getFollowedUserIds(Context context, String userId, int pageNumber, int limit, Callback<ArrayList<String>> callback) {
        // Ids of the users this user follows, from the same path as getUserFollowing with
        // fields=id and a limit, decoded by the ids adapter.
        userIdsRestAdapter.getFollowedUserIds(ApiUtil.getAuthorization(context), userId, String.valueOf(pageNumber),
                "id", String.valueOf(limit), new AuthCallback<>(context.getApplicationContext(), callback));
    }

    public static void getUserFollowing(Context context, String userId, int pageNumber, Callback<ArrayList<User>> callback) {
        if (context == null) {
            userRestAdapter.getUserFollowing(null, userId, String.valueOf(pageNumber), callback);
        } else {
            userRestAdapter.getUserFollowing(ApiUtil.getAuthorizationIfMe(context, userId),
                    userId, String.valueOf(pageNumber), new AuthCallback<>(context.getApplicationContext(), callback));
        }
    }

    /**
     * Posts {"user_id": userId} to the current user's follows; the parameter is the account being
     * followed, and the follower is the signed-in user.
     */
    public static void followUser(final Context context, final String userId, final Callback<User> callback) {
        final String currentUserId = UserManager.getInstance().getMe().getUser().getId();
        userRestAdapter.followUser("application/json", ApiUtil.getAuthorization(context), currentUserId, new UserFollowRequestBody(userId),
                new AuthCallback<>(context.getApplicationContext(), callback));
    }

    public static void unfollowUser(final Context context, final String userId, final Callback<Void> callback) {
        final String currentUserId = UserManager.getInstance().getMe().getUser().getId();
        // Both ids go in the path: current_user_id is the follower and user_id the account being
        // unfollowed.
        userRestAdapter.unfollowUser("application/json", ApiUtil.getAuthorization(context), currentUserId, userId,
                new AuthCallback<>(context.getApplicationContext(), callback));
    }

    public static void getAddresses(final Context context, final Callback<ArrayList<UserAddress>> callback) {
        // Each address call checks UserManager.hasUser() first; without a user no request is made
        // and callback is never called.
        if (UserManager.getInstance().hasUser()) {
            final String userId = UserManager.getInstance().getMe().getUser().getId();
            userRestAdapter.getAddresses(ApiUtil.getAuthorization(context), userId, new AuthCallback<>(context.getApplicationContext(), callback));
        }
    }

    public static void addAddress(final Context context, final UserAddress address, final Callback<UserAddress> callback) {
        if (UserManager.getInstance().hasUser()) {
            final String userId = UserManager.getInstance().getMe().getUser().getId();
            userRestAdapter.addAddress(ApiUtil.getAuthorization(context), userId, address, new AuthCallback<>(context.getApplicationContext(), callback));
        }
    }

    public static void updateAddress(final Context context, final UserAddress address, final Callback<UserAddress> callback) {
        if (UserManager.getInstance().hasUser()) {
            final String userId = UserManager.getInstance().getMe().getUser().getId();
            // address.getId() fills the {address_id} segment while the whole object is sent as the
            // PUT body, so the address must already carry its server id.
            userRestAdapter.updateAddress(ApiUtil.getAuthorization(context), userId, address.getId(), address, new AuthCallback<>(context.getApplicationContext(), callback));
        }
    }

    public static void deleteAddress(final Context context, final String addressId, final Callback<Void> callback) {
        if (UserManager.getInstance().hasUser()) {
            final String userId = UserManager.getInstance().getMe().getUser().getId();
            userRestAdapter.deleteAddress(ApiUtil.getAuthorization(context), userId, addressId, new AuthCallback<>(context.getApplicationContext(), callback));
        }
    }

    /**
     * Builds the Gson for the ids adapter. Its deserializer replaces the default for String, so
     * each String in a response must be a JSON object holding an "id"; a bare string or an object
     * without "id" makes parsing fail.
     */
    private static Gson getIdsCustomGson() {
        return new GsonBuilder().registerTypeAdapter(String.class, new JsonDeserializer<String>() {
            @Override
            public String deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // Get ID from the JSonElement
                return json.getAsJsonObject().get("id").getAsString();
            }
        }).create();
    }

    interface UserApi {
        @GET("/v1.23" + USER_END_POINT)
        void getUser(@Path("user_id") String userId,
                     Callback<User> callback);

        @GET("/v1.23" + USER_END_POINT)
        void getPrivateUser(@Header("Authorization") String authorization,
                            @Path("user_id") String userId,
                            AuthCallback<PrivateUser> callback);

        /**
         * The single PATCH behind every profile change: names, bio, link, avatar, password and
         * tos_version all travel in UserPatchBody.
         */
        @PATCH("/v1.23" + USER_END_POINT)
        void updateUser(@Header("Authorization") String authorization,
                @Path("user_id") String userId,
                        @Body UserPatchBody userPatchBody,
                        AuthCallback<Void> callback);

        @GET("/v1.23" + ME)
        void getMe(@Header("Authorization") String authorization,
                   AuthCallback<Me> callback);

        @POST("/v1.23" + SIGN_UP_END_POINT)
        void signUp(@Body JsonElement jsonBody,
                    Callback<User> callback);

        @POST("/v1.23" + RESET_PWD_END_POINT)
        void resetPassword(@Path("email") String email,
                           @Body JsonElement jsonBody,
                           Callback<JsonObject> callback);

        @POST("/v1.23" + LINK_SERVICE_END_POINT)
        void linkService(@Header("Authorization") String authorization,
                         @Path("user_id") String userId,
                         @Path("service_name") String serviceName,
                         @Body JsonElement token,
                         Callback<JsonObject> callback);

        @POST("/v1.23" + FOLLOW_USER_END_POINT)
        void followUser(@Header("Content-Type") String contentType,
                 @Header("Authorization") String authorization,
                 @Path("user_id") String userId,
                 @Body UserFollowRequestBody userRequestBody,
                 AuthCallback<User> callback);

        @DELETE("/v1.23" + UNFOLLOW_USER_END_POINT)
        void unfollowUser(@Header("Content-Type") String contentType,
                          @Header("Authorization") String authorization,
                          @Path("current_user_id") String currentUserId,
                          @Path("user_id") String userId,
                          AuthCallback<Void> callback);

        /**
         * before carries the lastId cursor from getUserLikes, and order is DESC.
         */
        @GET("/v1.23" + GET_LIKES_END_POINT)
        void getLikedProducts(@Header("Authorization") String authorization,
                              @Path("user_id") String userId,
                              @Query("before") String lastId,
                              @Query("limit") String limit,
                              @Query("order") String order,
                              Callback<ArrayList<Product>> callback);

        /**
         * Same path as getLikedProducts, with fields in place of order; only called through
         * userIdsRestAdapter.
         */
        @GET("/v1.23" + GET_LIKES_END_POINT)
        void getLikedProductIds(@Header("Authorization") String authorization,
                              @Path("user_id") String userId,
                              @Query("before") String lastId,
                              @Query("fields") String fields,
                              @Query("limit") String limit,
                              AuthCallback<ArrayList<String>> callback);

        @POST("/v1.23" + LIKE_PRODUCT_END_POINT)
        void likeProduct(@Header("Content-Type") String type,
                         @Header("Authorization") String authorization,
                         @Path("user_id") String userId,
                         @Body LikeRequestBody likeRequestBody,
                         AuthCallback<Product> callback);

        @DELETE("/v1.23" + UNLIKE_PRODUCT_END_POINT)
        void unlikeProduct(@Header("Content-Type") String type,
                           @Header("Authorization") String authorization,
                           @Path("user_id") String userId,
                           @Path("product_id") String productId,
                           AuthCallback<Void> callback);

        @GET("/v1.23" + GET_FOLLOWED_STORES_END_POINT)
        void getFollowedStores(@Header("Authorization") String authorization,
                               @Path("user_id") String userId,
                               @Query("expand") String expand,
                               @Query("limit") String limit,
                               @Query("order") String order,
                               @Query("page") String pageNumber,
                               Callback<ArrayList<Store>> callback);

        @GET("/v1.23" + GET_FOLLOWED_STORES_END_POINT)
        void getFollowedStoreIds(@Header("Authorization") String authorization,
                                 @Path("user_id") String userId,
                                 @Query("fields") String fields,
                                 @Query("limit") String limit,
                                 @Query("page") String pageNumber,
                                 AuthCallback<ArrayList<String>> callback);

        @POST("/v1.23" + FOLLOW_STORE_END_POINT)
        void followStore(@Header("Content-Type") String contentType,
                         @Header("Authorization") String authorization,
                         @Path("user_id") String userId,
                         @Body FollowRequestBody followRequestBody,
                         AuthCallback<Store> callback);

        @DELETE("/v1.23" + UNFOLLOW_STORE_END_POINT)
        void unfollowStore(@Header("Content-Type") String contentType,
                           @Header("Authorization") String authorization,
                           @Path("user_id") String userId,
                           @Path("store_id") String storeId,
                           AuthCallback<Void> callback);

        @GET("/v1.23" + GET_FOLLOWERS_END_POINT)
        void getUserFollowers(@Header("Authorization") String authorization,
                              @Path("user_id") String userId,
                              @Query("page") String pageNumber,
                              Callback<ArrayList<User>> callback);

        /**
         * Shares GET_FOLLOWING_END_POINT with getUserFollowing; the fields and limit queries plus
         * the ids adapter make it return ids.
         */
        @GET("/v1.23" + GET_FOLLOWING_END_POINT)
        void getFollowedUserIds(@Header("Authorization") String authorization,
                                @Path("user_id") String userId,
                                @Query("page") String pageNumber,
                                @Query("fields") String fields,
                                @Query("limit") String limit,
                                AuthCallback<ArrayList<String>> callback);

        @GET("/v1.23" + GET_FOLLOWING_END_POINT)
        void getUserFollowing(@Header("Authorization") String authorization,
                              @Path("user_id") String userId,
                              @Query("page") String pageNumber,
                              Callback<ArrayList<User>> callback);

        @GET("/v1.23" + USER_ADDRESSES_POINT)
        void getAddresses(@Header("Authorization") String authorization,
                          @Path("user_id") String userId,
                          AuthCallback<ArrayList<UserAddress>> callback);

        @POST("/v1.23" + USER_ADDRESSES_POINT)
        void addAddress(@Header("Authorization") String authorization,
                        @Path("user_id") String userId,
                        @Body UserAddress address,
                        AuthCallback<UserAddress> callback);

        @PUT("/v1.23" + USER_ADDRESS_POINT)
        void updateAddress(@Header("Authorization") String authorization,
                           @Path("user_id") String userId,
                           @Path("address_id") String addressId,
                           @Body UserAddress address,
                           AuthCallback<UserAddress> callback);

        @DELETE("/v1.23" + USER_ADDRESS_POINT)
        void deleteAddress(@Header("Authorization") String authorization,
                           @Path("user_id") String userId,
                           @Path("address_id") String addressId,
                           AuthCallback<Void> callback);
    }

    /**
     * Partial-update body for PATCH /users/{user_id}: each field starts null and is set only by
     * the caller that needs it, and tosVersion and bio go out under the JSON names tos_version and
     * short_bio.
     */
    public static class UserPatchBody {

        private String name = null;
        private String username = null;

        private String password = null;
        @SerializedName("tos_version")
        private String tosVersion = null;

        private ElletorImage avatar = null;

        @SerializedName("short_bio")
        private String bio = null;

        private String url = null;

        public void setName(String name) {
            this.name = name;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setTosVersion(String tosVersion) {
            this.tosVersion = tosVersion;
        }

        public void setAvatar(ElletorImage avatar) {
            this.avatar = avatar;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setBio(String bio) {
            this.bio = bio;
        }
    }

    /**
     * Body of followUser; the field name user_id is itself the JSON key, so renaming the field
     * changes the request.
     */
    public static class UserFollowRequestBody {
    	final String user_id;
    	
    	UserFollowRequestBody(String userId){
    		this.user_id = userId;
    	}
    }
    
    /**
     * Body of followStore, serialized as {"store": id}.
     */
    public static class FollowRequestBody {
    	final String store;
    	
    	FollowRequestBody(String storeId){
    		this.store = storeId;
    	}
    }

    /**
     * Body of likeProduct, serialized as {"product": id}.
     */
    public static class LikeRequestBody {
    	final String product;
    	
    	LikeRequestBody(String productId){
    		this.product = productId;
    	}
    }
}
