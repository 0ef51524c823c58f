package com.elletor.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Lets a test wait for the app's background work as Android would run it. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Runs the main looper and the intent services the app starts until the condition holds, for
     * 15 seconds at most.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting until " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs each intent service the app has started since the last call. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Application application = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            try {
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(service)) {
                    Robolectric.buildIntentService((Class<IntentService>) service, intent)
                            .create().handleIntent().destroy();
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }
}
