/*
 * Robolectric tests of a seller's statistics screens, run against a stub server that holds the
 * seller's user and store as JSON objects. Each test signs in as the seller of a fresh store and
 * starts one screen through the Screens rule. Where the outcome arrives later, the test uses
 * waitUntil to wait for the UI or the stub data to reach the expected state. One test checks the
 * thirty-day comparison cards, one drives the insights page's script bridge by reflection, and one
 * checks that opening the own storefront sends a counted view to the server.
 */
package com.elletor.android.seller;

import static com.elletor.android.TestSupport.id;
import static com.elletor.android.TestSupport.text;
import static com.elletor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.TestSupport;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.insight.InsightActivity;
import com.elletor.android.insight.InsightTrackerManager;
import com.elletor.android.merchant.MerchantStatsActivity;
import com.elletor.android.storefronts.MyStoreActivity;
import com.elletor.stubserver.AuthApi;
import com.elletor.stubserver.MerchantApi;
import com.elletor.stubserver.StubServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();
    private StubServer server;
    private Application app;
    /**
     * The stub server's own JSON for the store. Data added here is what the screens then show, and
     * what the server records lands here, so tests both prepare and check data through it.
     */
    private JsonObject store;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        AuthApi.install(server);
        MerchantApi.install(server);
        app = RuntimeEnvironment.getApplication();
        JsonObject user = server.data().addUser("sam", "sam@example.com", "secret");
        store = server.data().addStore(id(user), "Sam's Mugs");
        TestSupport.signInSeller("sam@example.com", "secret", id(store));
    }

    @Test
    public void statisticsCompareTheLastThirtyDaysWithTheThirtyBefore() {
        JsonObject daily = new JsonParser().parse("{\"orders\": {\"marketplace\": [], \"custom\": []},"
                + " \"visits\": {\"marketplace\": [], \"custom\": []}, \"followers\": []}").getAsJsonObject();
        // Sixty days of counts. Entries 0 to 29 hold one marketplace order each, entries 30 to 59
        // hold two custom orders each, and every day has three custom visits. With the later
        // thirty entries as the recent window, sales are 30 × 2 = 60 against 30 × 1 = 30 before,
        // which gives +100%. Visits are 30 × 3 = 90 in both windows.
        for (int day = 0; day < 60; day++) {
            daily.getAsJsonObject("orders").getAsJsonArray("marketplace").add(day < 30 ? 1 : 0);
            daily.getAsJsonObject("orders").getAsJsonArray("custom").add(day < 30 ? 0 : 2);
            daily.getAsJsonObject("visits").getAsJsonArray("custom").add(3);
        }
        store.add("daily", daily);

        MerchantStatsActivity stats = screens.start(MerchantStatsActivity.class,
                MerchantStatsActivity.createIntent(app, id(store), -1));

        ViewGroup cards = (ViewGroup) stats.findViewById(R.id.layoutContent);
        // The content is ready once four cards exist; the first is sales and the second visits.
        waitUntil("the statistics show", () -> cards.getChildCount() == 4);
        View sales = cards.getChildAt(0);
        assertEquals(app.getString(R.string.merchant_stats_sales), text(sales, R.id.txtTitle));
        assertEquals("60", text(sales, R.id.txtNumber));
        assertEquals("+100%", text(sales, R.id.txtTitleIncrease));
        View visits = cards.getChildAt(1);
        assertEquals("90", text(visits, R.id.txtNumber));
        // Equal windows (90 and 90) mean no change, and the increase label is then left empty
        // rather than showing +0%.
        assertEquals("", text(visits, R.id.txtTitleIncrease));
    }

    @Test
    public void insightsPageGetsTheSellerAndShowsItsFilters() throws Exception {
        InsightActivity insights = screens.start(InsightActivity.class,
                InsightActivity.createIntent(app, id(store), 11));
        WebView page = (WebView) insights.findViewById(R.id.webView);
        assertEquals("https://insights.example/app/m-settings-app/production/index-webview.html#/insights",
                shadowOf(page).getLastLoadedUrl());
        // This is the object the page's script reaches under the name WEBVIEW; its methods are
        // called through call below, just as the script would call them.
        Object bridge = shadowOf(page).getJavascriptInterface("WEBVIEW");

        // The environment comes back as a JSON string carrying the signed-in token and the store's
        // id.
        JsonObject environment = new JsonParser().parse((String) call(bridge, "getEnvironmentData")).getAsJsonObject();
        assertEquals(ApiUtil.getToken(app), environment.get("accessToken").getAsString());
        assertEquals(store.get("id"), environment.get("storeId"));
        // The page reports which screen it is on and its filters. The native filter bar then shows
        // the entry named by defaultFilterId, here week with the title Last 7 days, even though
        // day comes first in the list.
        call(bridge, "onPageReady", "insights",
                "{\"defaultFilterId\": \"week\", \"filters\": [{\"id\": \"day\", \"title\": \"Today\"},"
                        + " {\"id\": \"week\", \"title\": \"Last 7 days\"}]}");
        waitUntil("the filters show", () -> insights.findViewById(R.id.layoutFilters).getVisibility() == View.VISIBLE);

        assertEquals("Last 7 days", ((TextView) insights.findViewById(R.id.spinnerFilters)).getText().toString());
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    @Test
    public void ownStorefrontTellsTheStoreIsOfflineAndItsViewIsCounted() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f0e2c1d");
        // This runs before the storefront opens; the test then expects the view to reach the
        // server only once the next scheduled alarm is fired.
        InsightTrackerManager.get().prepareFlush();

        MyStoreActivity myStore = screens.start(MyStoreActivity.class,
                MyStoreActivity.createIntent(app, id(store), -1));

        // Nothing in setUp marks the store online, so the owner's storefront shows the offline
        // tooltip.
        assertEquals(app.getString(R.string.store_tooltip_offline),
                text(myStore.findViewById(R.id.tooltip), R.id.txtTooltip));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Sending the alarm's PendingIntent runs at once what the alarm would deliver at its time.
        // The stub then records the view as one marketplace visit in the store's daily data and
        // logs a GET for the tracking image.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        waitUntil("the view is counted", () -> store.has("daily"));
        assertEquals("[1]", store.getAsJsonObject("daily").getAsJsonObject("visits").get("marketplace").toString());
        assertTrue(server.requests().toString().contains("GET events.example/t.gif"));
    }

    /** Calls the page's bridge method as the page's script does. */
    private static Object call(Object bridge, String name, String... arguments) throws Exception {
        // Every parameter is typed String, so only a bridge method taking exactly as many String
        // parameters as are given is found; with no arguments, the no-argument method is looked
        // up.
        Class<?>[] types = new Class<?>[arguments.length];
        Arrays.fill(types, String.class);
        Method method = bridge.getClass().getMethod(name, types);
        // getMethod finds public methods only, and setAccessible lets invoke run one declared in a
        // class that is not itself public.
        method.setAccessible(true);
        // The cast to Object[] spreads the strings over the method's parameters instead of passing
        // the array as a single argument.
        return method.invoke(bridge, (Object[]) arguments);
    }
}
