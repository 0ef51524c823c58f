/*
 * Robolectric tests of how a seller starts a store and what the store's home screen shows, run
 * against a stub server whose store JSON the tests both prepare and inspect. setUp only starts the
 * server and installs the auth and merchant APIs. Each test therefore creates its own user or
 * seller store, signs in and starts one screen through the Screens rule. The tests check that a
 * new store is created once and opened with a payment method set from the seller's email, and that
 * a seller who already has a store is sent to it. They also check that a launched store's home
 * totals visits, ratings and followers, and that a ready store is launched from the last
 * onboarding step.
 */
package com.elletor.android.seller;

import static com.elletor.android.TestSupport.id;
import static com.elletor.android.TestSupport.signIn;
import static com.elletor.android.TestSupport.signInSeller;
import static com.elletor.android.TestSupport.text;
import static com.elletor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elletor.android.R;
import com.elletor.android.TestSupport;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.HomeShopActivity;
import com.elletor.android.merchant.MerchantStartStoreActivity;
import com.elletor.stubserver.AuthApi;
import com.elletor.stubserver.MerchantApi;
import com.elletor.stubserver.StorefrontApi;
import com.elletor.stubserver.StubServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreHomeTest {

    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        AuthApi.install(server);
        MerchantApi.install(server);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void startingAStoreCreatesItWithPayPalAndOpensItsHome() {
        JsonObject user = server.data().addUser("sam", "sam@example.com", "secret");
        // signIn, unlike signInSeller, passes no store id, and setUp adds no store, so the store
        // checked below can only come from clicking start.
        signIn("sam@example.com", "secret");

        MerchantStartStoreActivity activity = screens.start(MerchantStartStoreActivity.class,
                MerchantStartStoreActivity.createIntent(app));
        activity.findViewById(R.id.btnStart).performClick();

        // The start screen finishes with RESULT_OK once the store exists and its home screen has
        // been requested.
        waitUntil("the store's home opens", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // setUp adds no store, so the single store in the stub is the one just created.
        JsonObject store = server.data().stores.values().iterator().next();
        assertEquals(user.get("id"), store.get("owner_id"));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeShopActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(id(store), home.getStringExtra("HomeShopActivity_EXTRA_STORE_ID"));
        // The payment method is waited for rather than asserted at once, because it may reach the
        // stub after the start screen has finished; it carries the account's email.
        waitUntil("PayPal is set up",
                () -> store.has("payment_alternatives") && store.getAsJsonArray("payment_alternatives").size() == 1);
        assertEquals("sam@example.com", store.getAsJsonArray("payment_alternatives").get(0).getAsJsonObject()
                .getAsJsonObject("extras").get("email").getAsString());
    }

    @Test
    public void sellerWhoKeepsAStoreIsTakenToItWithoutAnotherOne() {
        JsonObject store = sellerWithStore();
        // With the store's id given at sign-in, the start button leads to that store's home.
        signInSeller("sam@example.com", "secret", id(store));

        MerchantStartStoreActivity activity = screens.start(MerchantStartStoreActivity.class,
                MerchantStartStoreActivity.createIntent(app));
        activity.findViewById(R.id.btnStart).performClick();

        // No wait is needed here because the home screen is requested during the click itself. The
        // stub still holds exactly one store, so none was created.
        assertEquals(id(store),
                shadowOf(activity).getNextStartedActivity().getStringExtra("HomeShopActivity_EXTRA_STORE_ID"));
        assertEquals(1, server.data().stores.size());
    }

    @Test
    public void launchedStoreShowsItsInsightsAndReviews() {
        StorefrontApi.install(server);
        JsonObject store = sellerWithStore();
        store.addProperty("launched_at", "2024-01-02T10:00:00.00");
        store.addProperty("online", true);
        store.addProperty("followers", 12);
        // The expected total of 38 is the eight custom visits (8) plus the marketplace entries
        // after the first (3+0+5+1+2+4+6+9 = 30). The leading 100 must be left out for the total
        // to match.
        store.add("daily", new JsonParser().parse("{\"visits\": {\"marketplace\": [100, 3, 0, 5, 1, 2, 4, 6, 9],"
                + " \"custom\": [1, 1, 1, 1, 1, 1, 1, 1]}}"));
        // Two reviews rated 5 and 4 average to 4.5. Only the second carries a public message,
        // which is the text looked for in the list.
        store.add("reviews", new JsonParser().parse("[{\"rating\": \"5\", \"order_id\": \"77\","
                + " \"user\": {\"id\": \"6\", \"name\": \"Bo\"}},"
                + " {\"rating\": \"4\", \"order_id\": \"78\", \"data\": {\"public_message\": \"Lovely mugs\"},"
                + " \"user\": {\"id\": \"5\", \"name\": \"Ann\"}}]"));
        signInSeller("sam@example.com", "secret", id(store));

        HomeShopActivity home = screens.start(HomeShopActivity.class,
                HomeShopActivity.createIntent(app, id(store), -1));

        View visitors = home.findViewById(R.id.viewVisitors);
        waitUntil("the visitors are counted", () -> "38".equals(text(visitors, R.id.valueTotal)));
        waitUntil("the reviews are shown",
                () -> "4.5".equals(text(home.findViewById(R.id.viewReview), R.id.valueTotal)));
        // Followers are read only after the waits above; the value comes straight from the store's
        // followers field.
        assertEquals("12", text(home.findViewById(R.id.viewFollowers), R.id.valueTotal));
        RecyclerView cards = (RecyclerView) home.findViewById(R.id.recyclerView);
        // Scrolling to the last adapter position gets the cards at the end laid out, so their text
        // can be found.
        cards.scrollToPosition(cards.getAdapter().getItemCount() - 1);
        waitUntil("the last review is listed",
                () -> "Lovely mugs".equals(text(home.findViewById(R.id.recyclerView), R.id.txtReview)));
    }

    @Test
    public void readyStoreIsLaunchedFromItsLastOnboardingStep() {
        // sellerWithStore leaves the store offline and unlaunched. The description, a published
        // product with a price and stock, and a shipping rate are what let the onboarding show its
        // final step as 4/4.
        JsonObject store = sellerWithStore();
        store.addProperty("short_description", "Hand-made mugs");
        JsonObject product = new JsonParser().parse("{\"title\": \"Mug\", \"status\": \"published\", \"position\": 0,"
                + " \"variations\": [{\"original_price\": \"12.00\", \"quantity\": 3}]}").getAsJsonObject();
        // The product is tied to the store through store_id; the stub keeps products by key in a
        // map of their own.
        product.add("store_id", store.get("id"));
        server.data().products.put("900", product);
        JsonArray shipping = new JsonArray();
        shipping.add(new JsonParser().parse(
                "{\"id\": \"901\", \"title\": \"Post\", \"pricing_type\": \"flat\", \"price\": 500}"));
        store.add("shipping_alternatives", shipping);
        signInSeller("sam@example.com", "secret", id(store));

        HomeShopActivity home = screens.start(HomeShopActivity.class,
                HomeShopActivity.createIntent(app, id(store), -1));

        waitUntil("the launch step leads",
                () -> "4/4".equals(text(home.findViewById(R.id.recyclerView), R.id.txtStepCount)));
        // Continuing from the launch step should set the store online with a launched_at time in
        // the stub, and the dashboard's visitors view then appears in place of the onboarding.
        home.findViewById(R.id.btnContinue).performClick();

        waitUntil("the dashboard shows", () -> home.findViewById(R.id.viewVisitors) != null);
        assertTrue(store.get("online").getAsBoolean());
        assertTrue(store.has("launched_at"));
        // The app-side store held by UserManager is checked as well as the stub JSON.
        assertTrue(UserManager.getInstance().getPrivateStore(id(store)).hasBeenLaunched());
    }

    /**
     * Builds a user with one store. The subdomain is copied from the store's username, and the
     * store starts offline with country FR.
     */
    private JsonObject sellerWithStore() {
        JsonObject user = server.data().addUser("sam", "sam@example.com", "secret");
        JsonObject store = server.data().addStore(id(user), "Sam's Mugs");
        store.add("subdomain", store.get("username"));
        store.addProperty("country", "FR");
        store.addProperty("online", false);
        return store;
    }
}
