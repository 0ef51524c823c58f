/*
 * Gathers the API client's shared settings and helpers: base URLs, version paths, client ids and
 * public page addresses, plus token storage, header building and reading of error bodies. The
 * access token is saved to and read from the default shared preferences. getAuthorization and its
 * two guarded variants build the Bearer header from that token. Every RestAdapter builder from
 * getRestAdapterBuilder shares one static interceptor that adds a User-Agent and the user's locale
 * to each request.
 */
package com.elletor.android.api.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Token;

import java.util.List;
import java.util.UUID;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.mime.TypedByteArray;

public class ApiUtil {

    public static final String API_URL_PROD = "https://api.marketplace.example/";
    public static final String API_URL_DEV = "https://api.marketplace-dev.example/";
    /**
     * Same value as API_URL_PROD; likewise BASE_CLIENT_ID and DOMAIN_COOKIE match their _PROD
     * counterparts.
     */
    public static final String API_URL = "https://api.marketplace.example/";
    /**
     * Version path segments; each starts with a slash and has none at the end.
     */
    public static final String versionBase = "/v1.23";
    public static final String version1 = "/v1";
    public static final String version24 = "/v1.24";
    public static final String version26 = "/v1.26";

    public static final String BASE_CLIENT_ID_PROD = "YOUR_CLIENT_ID";
    public static final String BASE_CLIENT_ID_DEV = "YOUR_DEV_CLIENT_ID";
    public static final String BASE_CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String BASE_GRANT_TYPE = "password";
    public static final String BASE_SCOPE = "elletor.mobile";
    public static final String CHANGE_PWD_SCOPE = "user.password.update";

    public static final String ATTRIBUTION = "tt_android";

    public static final String ELLETOR_DOMAIN_NAME = "marketplace.example";

    public static final String URL_TERMS_STRIPE = "https://stripe.com/ie/connect-account/legal";

    public static final String MEDIA_URL = "https://marketplace.example";

    public static final String MARKETPLACE_URL = "https://marketplace.example/";
    public static final String CONTACT_SUPPORT_URL = "https://marketplace.example/ask";

    /**
     * Key under which the access token string is stored in the default shared preferences.
     */
    public static final String TOKEN_KEY = "TOKEN_KEY";

    public static final String DOMAIN_COOKIE_PROD = "marketplace.example";
    public static final String DOMAIN_COOKIE_DEV = "marketplace-dev.example";
    public static final String DOMAIN_COOKIE = "marketplace.example";

    private static final String SERVICE_FACEBOOK_NAME = "facebook";
    private static final String SERVICE_FACEBOOK_DISPLAY_NAME = "Facebook";
    /**
     * Codes for sign-in services, mapped to names by getServiceName and getServiceDisplayName.
     */
    public static final int SERVICE_FACEBOOK_CODE = 8372;
    public static final int SERVICE_GOOGLE_CODE = 8374;

    private static final String SERVICE_GOOGLE_NAME = "google";
    private static final String SERVICE_GOOGLE_DISPLAY_NAME = "Google";

    public static final String URL_PRIVACY_POLICY = "https://marketplace.example/privacy-policy";
    public static final String URL_TERMS = "https://marketplace.example/terms-of-service";
    public static final String URL_TERMS_2017 = "https://marketplace.example/terms-of-service-2017";

    public static void saveToken(Context context, Token token) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editPrefs = prefs.edit();
        // Only the access token string is kept. apply writes to disk in the background but updates
        // the in-memory preferences at once, so getToken sees the new value right away.
        editPrefs.putString(TOKEN_KEY, token.getAccessToken()).apply();
    }

    public static String getToken(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when no token has been saved.
        return prefs.getString(TOKEN_KEY, null);
    }

    public static String getAuthorization(Context context) {
        String token = getToken(context);
        // A missing or empty token gives null instead of a header.
        if (TextUtils.isEmpty(token)) {
            return null;
        }

        // Example: a stored token abc gives "Bearer abc".
        return "Bearer " + token;
    }

    public static String getAuthorizationIfStorekeeper(Context context, String storeId) {
        // Sends the token only when the current user keeps this store; every other caller gets
        // null.
        if (UserManager.getInstance().currentUserIsStorekeeperOfStore(storeId)) {
            return getAuthorization(context);
        } else {
            return null;
        }
    }

    public static String getAuthorizationIfMe(Context context, String userId) {
        // hasUser is checked first, so getMe is reached only when a user exists. userId must not
        // be null, since equals is called on it.
        if (UserManager.getInstance().hasUser() && userId.equals(UserManager.getInstance().getMe().getUser().getId())) {
            return getAuthorization(context);
        } else {
            return null;
        }
    }

    public static String getServiceName(int service) {
        String name = "";
        // Unknown codes fall through and give the empty string; for example, 8372 gives facebook
        // and 8374 gives google.
        switch (service) {
            case ApiUtil.SERVICE_FACEBOOK_CODE :
                name = SERVICE_FACEBOOK_NAME;
                break;
            case ApiUtil.SERVICE_GOOGLE_CODE :
                name = SERVICE_GOOGLE_NAME;
                break;
        }

        return name;
    }

    public static String getServiceDisplayName(int service) {
        String displayName = "";
        // Same mapping as getServiceName but with display names; unknown codes give "".
        switch(service) {
            case ApiUtil.SERVICE_FACEBOOK_CODE :
                displayName = SERVICE_FACEBOOK_DISPLAY_NAME;
                break;
            case ApiUtil.SERVICE_GOOGLE_CODE :
                displayName = SERVICE_GOOGLE_DISPLAY_NAME;
                break;
        }

        return displayName;
    }

    public static RestAdapter.Builder getRestAdapterBuilder() {
        // Each call returns a new builder with logging off and the shared interceptor set; callers
        // still have to set the endpoint and build it.
        return new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setRequestInterceptor(requestInterceptor);
    }

    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no default network, which the next line
        // treats as not connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // A network that is still connecting counts as connected.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }

    private static final RequestInterceptor requestInterceptor = new RequestInterceptor() {

        @Override
        public void intercept(RequestFacade requestFacade) {
            requestFacade.addHeader("User-Agent", getUserAgentString());
            requestFacade.addHeader("X-Locale", LocaleManager.getUserLocale().toString());
        }
    };

    public static String getHeader(List<Header> headers, String headerName) {
        // Names are compared ignoring case and the first match wins; headers must not be null, and
        // an absent header gives null.
        for (Header header : headers) {
            if (header.getName().equalsIgnoreCase(headerName)) {
                return header.getValue();
            }
        }

        return null;
    }

    private static String getUserAgentString() {
        // Example: on SDK level 28 this gives "Elletor/2.12-173 (<brand> <model>; Android 28)".
        return "Elletor/2.12-173 (" + Build.BRAND + " " + Build.MODEL
                + "; Android " + Build.VERSION.SDK_INT + ")";
    }

    public static String getErrorResponseAsString(RetrofitError error) {
        // A null error, a missing response or a missing body gives null.
        if (error != null && error.getResponse() != null && error.getResponse().getBody() != null) {
            // The body is cast to TypedByteArray to reach its raw bytes, which are decoded with
            // the platform default charset.
            return new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
        } else {
            return null;
        }
    }

    /**
     * Gets delay time based on the retry count.
     * <p/>
     * Current implementation retries roughly every two seconds.
     *
     * @param retryCount The zero based retry count
     * @return The delay time in milliseconds.
     */
    public static int getDelayMillis(int retryCount) {
        return (retryCount + 1) ^ 2000;
    }

    public static String createUUID() {
        // A random UUID with its four hyphens removed, which leaves 32 hex characters.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }
}
