// Stand-in for Crashlytics' core, a crash-reporting service (not served here): reports go to the log.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

    private static final String TAG = "Crashlytics";
    private static final CrashlyticsCore INSTANCE = new CrashlyticsCore();

    public static CrashlyticsCore getInstance() {
        return INSTANCE;
    }

    public void logException(Throwable throwable) {
        Log.w(TAG, throwable);
    }

    public void log(String message) {
        Log.i(TAG, message);
    }
}
