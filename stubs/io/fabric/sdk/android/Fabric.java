// Stand-in for Fabric, the crash-reporting service's start-up (not served here): it only keeps
// whether it was started, so that the app's reports go to Crashlytics' stand-in once it is.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric instance;

    private Fabric() {
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static Fabric with(Fabric fabric) {
        instance = fabric;
        return fabric;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        /**
         * Ignores the kits; Fabric starts each of them.
         */
        public Builder kits(Object... kits) {
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            return this;
        }

        public Fabric build() {
            return new Fabric();
        }
    }
}
