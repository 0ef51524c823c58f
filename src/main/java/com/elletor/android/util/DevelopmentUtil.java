package com.elletor.android.util;

import retrofit.RestAdapter;

/**
 * Handy functions helping when building the app
 */
public class DevelopmentUtil {

    /**
     * Log level handed to Retrofit's RestAdapter for API traffic.
     */
    public static final RestAdapter.LogLevel LOG_API = RestAdapter.LogLevel.BASIC;

    public static void setupDebugLocale() {
    }
}
