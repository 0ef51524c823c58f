package com.elletor.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elletor.android.BuildConfig;
import com.elletor.android.api.BusProvider;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.manager.UserManager;
import com.elletor.android.ui.fragment.SettingsFragment;

import java.io.IOException;

/**
 * Push registration. The token is kept with the app version it was obtained for, in the
 * preferences named after this class, and is fetched again after an update. The user's choice is
 * the settings screen's push switch. Failures are posted on the bus as "GCM_REG_FAIL" and
 * "GCM_UNREG_FAIL".
 */
public class GcmHelper {

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private static final String PROPERTY_PUSH_TOKEN = "PUSH_TOKEN";
    private static final String PROPERTY_APP_VERSION = "PUSH_TOKEN_APP_VERSION";

    private static final String GCM_REG_FAIL = "GCM_REG_FAIL";
    private static final String GCM_UNREG_FAIL = "GCM_UNREG_FAIL";

    /**
     * The user's push switch; on until the user turns it off.
     */
    public static boolean isNotificationEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SettingsFragment.PUSH, true);
    }

    /**
     * True when the user wants notifications and the system lets the app post them.
     */
    public static boolean isPushEnable(Context context) {
        return isNotificationEnabled(context) && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Registers for push when a signed-in user wants notifications and no token is stored for
     * this version of the app.
     */
    public static void setupPushNotification(Context context) {
        if (UserManager.getInstance().hasUser() && isNotificationEnabled(context)
                && TextUtils.isEmpty(getPushToken(context))) {
            registerInBackground(context);
        }
    }

    public static void registerInBackground(Context context) {
        // The application context outlives the task, so a finishing Activity is not held by it.
        final Context applicationContext = context.getApplicationContext();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Blocking network call, hence doInBackground; the token is stored only when
                    // it succeeds.
                    String token = GoogleCloudMessaging.getInstance(applicationContext).register(SENDER_ID);
                    storePushToken(applicationContext, token);
                    return true;
                } catch (IOException e) {
                    LogHelper.logError("GCM", "registration failed: " + e.getMessage());
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean registered) {
                // onPostExecute runs on the main thread, so the failure event is posted there.
                if (!registered) {
                    BusProvider.getInstance().post(GCM_REG_FAIL);
                }
            }
        }.execute();
    }

    /**
     * Unregisters and forgets the stored token. Without a stored token there is nothing to undo.
     */
    public static void erasePushToken(Context context) {
        final Context applicationContext = context.getApplicationContext();
        // Checks the raw stored token rather than getPushToken, so a token from an older app
        // version is still unregistered.
        if (TextUtils.isEmpty(getPreferences(applicationContext).getString(PROPERTY_PUSH_TOKEN, null))) {
            return;
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    GoogleCloudMessaging.getInstance(applicationContext).unregister();
                    // Preferences are cleared only after unregister succeeds; on failure the token
                    // stays and a later call tries again.
                    getPreferences(applicationContext).edit()
                            .remove(PROPERTY_PUSH_TOKEN)
                            .remove(PROPERTY_APP_VERSION)
                            .apply();
                    return true;
                } catch (IOException e) {
                    LogHelper.logError("GCM", "unregistration failed: " + e.getMessage());
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean unregistered) {
                if (!unregistered) {
                    BusProvider.getInstance().post(GCM_UNREG_FAIL);
                }
            }
        }.execute();
    }

    /**
     * The stored token, or null when there is none or it was obtained by another app version.
     */
    private static String getPushToken(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // A missing version reads as Integer.MIN_VALUE, which matches no version code, so such a
        // token counts as absent.
        if (preferences.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) != BuildConfig.VERSION_CODE) {
            return null;
        }
        return preferences.getString(PROPERTY_PUSH_TOKEN, null);
    }

    private static void storePushToken(Context context, String token) {
        getPreferences(context).edit()
                .putString(PROPERTY_PUSH_TOKEN, token)
                .putInt(PROPERTY_APP_VERSION, BuildConfig.VERSION_CODE)
                .apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(GcmHelper.class.getSimpleName(), Context.MODE_PRIVATE);
    }
}
