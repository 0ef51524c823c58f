// Stand-in for Crashlytics, a crash-reporting service (not served here): reports go to the log.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {

    private static final Crashlytics INSTANCE = new Crashlytics();

    public final CrashlyticsCore core = CrashlyticsCore.getInstance();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }
}
