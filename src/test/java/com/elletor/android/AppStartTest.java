/*
 * Checks under Robolectric that the app runs with its own application class and that the launcher
 * intent opens the home screen showing its list and toolbar; the Screens rule closes that screen
 * after the test.
 */
package com.elletor.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();

    @Test
    public void launcherIntentStartsHomeWithItsLayout() {
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof ElletorApplication);

        // Null unless the manifest declares a launcher activity, which the next assertion catches.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        assertNotNull(launch);
        HomeActivity home = screens.start(HomeActivity.class, launch);

        assertNotNull(home.findViewById(R.id.recyclerView));
        assertNotNull(home.findViewById(R.id.toolbar));
    }
}
