package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google's push service (Play services GCM), which is not available to this build.
 * It gives no token: register and unregister fail the way the real service fails on a device
 * without Play services.
 */
public class GoogleCloudMessaging {

    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        // Always throws here; Play services returns a registration token.
        throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
    }

    public void unregister() throws IOException {
        throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
    }
}
