/*
 * Requests OAuth password-grant tokens from the auth host, using form-encoded POSTs. A successful
 * login saves the token, records the current user, and starts refreshing profile, cart, inbox,
 * config and store caches. Password change first asks for a token for the stored email and old
 * password under a narrower scope, then passes that token to UserApiHelper.updatePassword.
 * Change-password failures are posted on the event bus as ChangePasswordEvent, not returned to a
 * callback.
 */
package com.elletor.android.api;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.MyProfileIntentService;
import com.elletor.android.api.event.ChangePasswordEvent;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.consumer.manager.CartManager;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.inbox.InboxManager;
import com.elletor.android.inbox.PusherService;
import com.elletor.android.manager.ConfigManager;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Me;
import com.elletor.android.model.Token;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class LoginApiHelper {

    private final static String AUTH_API_URL_DEV = "https://shopdev.example/oauth";
    private final static String AUTH_API_URL_PROD = "https://shop.example/oauth";

    /**
     * Host used by both login and password change. Swapping in the dev constant redirects both
     * calls.
     */
    private final static String AUTH_API_URL = AUTH_API_URL_PROD;

    /**
     * Gson model of an OAuth error body. error_description is mapped onto errorDescription.
     */
    public class AuthError {

        String error;

        @SerializedName("error_description")
        String errorDescription;

        public String getError() {
            return error;
        }

        public String getErrorDescription() {
            return errorDescription;
        }
    }

    private static final String LOGIN_END_POINT = "/token";

    /**
     * Error code callers can compare with AuthError.getError().
     */
    public static final String INVALID_GRANT = "invalid_grant";

    private static final Login loginRestAdapter;

    /**
     * Retrofit appends the path to AUTH_API_URL, so the token request goes to the oauth base plus
     * /v1.24/token.
     */
    interface Login {

        @FormUrlEncoded
        @POST("/v1.24" + LOGIN_END_POINT)
        void login(@Field("username") String username,
                   @Field("password") String password,
                   @Field("grant_type") String grant_type,
                   @Field("scope") String scope,
                   @Field("client_id") String clientId,
                   Callback<Token> callback);
    }

    static {
        loginRestAdapter = createLoginService();
    }

    private static Login createLoginService() {
        RestAdapter adapter = ApiUtil.getRestAdapterBuilder()
                .setEndpoint(AUTH_API_URL)
                .build();
        return adapter.create(Login.class);
    }

    /**
     * Only email and password come from the caller. Grant type, scope and client id are fixed.
     */
    public static void login(final Context context,
                             final String email,
                             String password,
                             final Callback<Token> callback) {

        final Context applicationContext = context.getApplicationContext();

        // Password grant with the "elletor.mobile" scope.
        loginRestAdapter.login(email,
                password,
                "password",
                "elletor.mobile",
                "YOUR_CLIENT_ID",
                new Callback<Token>() {
                    @Override
                    public void success(Token token, Response response) {
                        // The token is saved and Me is set before the caller's success runs, so
                        // the caller sees a logged-in state. The refresh steps after
                        // callback.success run only if it returns without throwing.
                        ApiUtil.saveToken(applicationContext, token);
                        // Save me
                        UserManager.getInstance().setMe(new Me(token.getUser(), token.getStores()));
                        UserManager.getInstance().fetchUserInfo(applicationContext);

                        // Fetch my profile from server
                        MyProfileIntentService.launch(applicationContext);

                        // Mixpanel
                        MixpanelHelper.identifyUserAndLinkPreviousDistinctId(applicationContext, UserManager.getInstance().getMe());

                        // Callback
                        callback.success(token, response);

                        // Update carts with user_id
                        CartManager.getInstance().updateCartsWithMyself(applicationContext);

                        // Start pusher service
                        PusherService.start(applicationContext);

                        // Update inbox
                        InboxManager.getInstance().getChannels(applicationContext);

                        // Update config
                        ConfigManager.getInstance().updateConfig(applicationContext);

                        // Clear merchant store cache
                        MerchantStoreManager.clearCache(applicationContext);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // The error is logged with the email that was tried, then passed on
                        // unchanged.
                        LogHelper.logApiExceptionToFabric(retrofitError, email);
                        // Callback
                        callback.failure(retrofitError);
                    }
                });
    }

    /**
     * Needs a logged-in user, because the id and email come from UserManager before any request is
     * made.
     */
    public static void changePassword(final Context context, String oldPassword, final String newPassword) {
        final Context applicationContext = context.getApplicationContext();
        final String userId = UserManager.getInstance().getMe().getUser().getId();
        final String userEmail = UserManager.getInstance().getMe().getUser().getEmail();

        // The old password is checked by asking for a token with the user.password.update scope
        // instead of the mobile scope.
        loginRestAdapter.login(userEmail,
                oldPassword,
                "password",
                "user.password.update",
                "YOUR_CLIENT_ID",
                new Callback<Token>() {

                    @Override
                    public void success(Token token, Response response) {
                        // A success with no token is reported as a failed change that carries no
                        // error.
                        if (token == null) {
                            BusProvider.getInstance().post(new ChangePasswordEvent(false));
                            return;
                        }

                        // The scoped token authorizes the real password change, which
                        // UserApiHelper performs.
                        UserApiHelper.updatePassword(applicationContext, userId, userEmail, token, newPassword);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        BusProvider.getInstance().post(new ChangePasswordEvent(false, error));
                    }
                });
    }
}
