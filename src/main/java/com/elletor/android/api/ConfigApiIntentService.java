/*
 * Fetches the mobile config for the android platform and the installed version code whenever an
 * intent is handled, sending authorization only when a user is signed in. On success the config's
 * minimum version is checked first, and DeprecatedActivity is opened in a fresh task if this build
 * is older. The config is then handed to ConfigManager.
 */
package com.elletor.android.api;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elletor.android.DeprecatedActivity;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.manager.ConfigManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Config;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Query;

/**
 * Updates mobile config.
 */
public class ConfigApiIntentService extends IntentService {

    public final static String CONFIG_MOBILE = "/config/mobile";

    private static final String PLATFORM = "android";


    private final ConfigApi restAdapter = createService();

    private interface ConfigApi {

        @GET("/v1.23" + CONFIG_MOBILE)
        void getConfig(@Header("Authorization") String userAuth,
                       @Query("platform") String platform,
                       @Query("version") String version,
                       Callback<Config> callback);

    }

    public ConfigApiIntentService() {
        super("SettingsApiIntentService");
    }

    /**
     * Creates an instance of the Retrofit interface.
     */
    private ConfigApi createService() {
        RestAdapter restAdapter = ApiUtil.getRestAdapterBuilder()
                .setEndpoint("https://api.shop.example/")
                .build();
        return restAdapter.create(ConfigApi.class);
    }

    public void getMobileConfig() {
        String authorizationString = null;
        if (UserManager.getInstance().hasUser()) {
            authorizationString = ApiUtil.getAuthorization(this);
        }

        // The integer versionCode is sent as text, so version code 42 goes out as "42".
        String version = String.valueOf(getAppVersion());

        restAdapter.getConfig(authorizationString, PLATFORM, version, new Callback<Config>() {
            @Override
            public void success(Config config, Response response) {
                checkAppVersion(config);
                ConfigManager.getInstance().configLoaded(ConfigApiIntentService.this, config);
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    private void checkAppVersion(Config config) {
        int appVersion = getAppVersion();
        // Only a strictly higher minimum blocks the app: a minimum of 42 with installed code 42
        // passes, while a minimum of 43 opens DeprecatedActivity.
        if (config.getMinVersion() > appVersion) {
            Intent intent = new Intent(getBaseContext(), DeprecatedActivity.class);
            // NEW_TASK is needed because the activity is started from a service context rather
            // than an activity. CLEAR_TASK removes the existing task, so the user cannot go back
            // to earlier screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    private int getAppVersion() {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The Retrofit call is asynchronous, so this returns before the response arrives, and the
        // result is handled in the callback above.
        getMobileConfig();
    }
}
