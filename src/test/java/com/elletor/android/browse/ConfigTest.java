/*
 * Checks that the app acts on the stub storefront's minimum-version setting, and that text
 * translation reports both of its outcomes. The version tests set the required version relative to
 * the installed versionCode. They load the config either by launching the app or by calling
 * updateConfig directly, and wait until ConfigManager holds the new minimum before asserting
 * whether DeprecatedActivity was started. The translation test sends two texts through one
 * callback: one with a stored translation and one without.
 */
package com.elletor.android.browse;

import static com.elletor.android.TestSupport.nextStarted;
import static com.elletor.android.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.elletor.android.DeprecatedActivity;
import com.elletor.android.HomeActivity;
import com.elletor.android.R;
import com.elletor.android.TestSupport;
import com.elletor.android.manager.ConfigManager;
import com.elletor.android.translate.TranslateManager;
import com.elletor.android.translate.model.Translate;
import com.elletor.stubserver.StorefrontApi;
import com.elletor.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();
    private StubServer server;
    private Application application;
    private int versionCode;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        StorefrontApi.install(server);
        application = RuntimeEnvironment.getApplication();
        // The installed build's version code; requiring one above it must send the user to the
        // store, while requiring exactly it must not.
        versionCode = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
    }

    @Test
    public void configAskingForANewerVersionOnStartSendsToTheStore() {
        StorefrontApi.requireVersion(server, versionCode + 1);

        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // No updateConfig call here, so the config must be loaded by launching HomeActivity.
        screens.start(HomeActivity.class, launch);

        // The minimum is compared as well, so only a config carrying this test's required version
        // ends the wait.
        TestSupport.waitUntil("the config is loaded", () -> ConfigManager.getInstance().getConfig() != null
                && ConfigManager.getInstance().getConfig().getMinVersion() == versionCode + 1);
        Intent deprecated = nextStarted(DeprecatedActivity.class);
        DeprecatedActivity screen = screens.start(DeprecatedActivity.class, deprecated);
        screen.findViewById(R.id.btnUpdate).performClick();
        assertEquals("market://details?id=" + application.getPackageName(),
                shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void configForThisVersionIsKeptWithoutSendingToTheStore() {
        StorefrontApi.requireVersion(server, versionCode);

        ConfigManager.getInstance().updateConfig(application);

        TestSupport.waitUntil("the config is loaded", () -> ConfigManager.getInstance().getConfig() != null
                && ConfigManager.getInstance().getConfig().getMinVersion() == versionCode);
        // A minimum equal to the installed version is enough, so no DeprecatedActivity may have
        // been started.
        assertNull(started(DeprecatedActivity.class));
    }

    @Test
    public void textIsTranslatedOrItsFailureReported() {
        StorefrontApi.addTranslation(server, "sv", "Handgjord mugg", "en", "Handmade mug");
        // result[0] gets the translation and result[1] the text whose translation failed; each
        // stays null until its callback runs.
        String[] result = new String[2];
        TranslateManager.TranslateCallback callback = new TranslateManager.TranslateCallback() {
            @Override
            public void onSuccess(String text, Translate translate, boolean realTime) {
                result[0] = translate.getTranslation().getText();
            }

            @Override
            public void onFailure(String text) {
                result[1] = text;
            }
        };

        TranslateManager.get().translateText("Handgjord mugg", callback);
        // No translation is stored for this text, so onFailure must hand it back unchanged.
        TranslateManager.get().translateText("Okänd text", callback);

        TestSupport.waitUntil("both answers", () -> result[0] != null && result[1] != null);
        assertEquals("Handmade mug", result[0]);
        assertEquals("Okänd text", result[1]);
    }
}
