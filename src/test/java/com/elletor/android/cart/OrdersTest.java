/*
 * Robolectric tests of a buyer's order screens, run against a local stub server. Each test starts
 * with two placed orders for one product and a signed-in buyer: a fulfilled order with a tracking
 * checkpoint and an unshipped order. The tests drive the activities through TestSupport.Screens
 * and poll with waitUntil, because the server answers asynchronously. An intent that a screen
 * records is used to start the next screen by hand. Results are checked on screen and also in the
 * server's JSON objects: the filed dispute is read from the order object kept in setUp.
 */
package com.elletor.android.cart;

import static com.elletor.android.TestSupport.deliver;
import static com.elletor.android.TestSupport.find;
import static com.elletor.android.TestSupport.findText;
import static com.elletor.android.TestSupport.id;
import static com.elletor.android.TestSupport.layout;
import static com.elletor.android.TestSupport.signIn;
import static com.elletor.android.TestSupport.snackbar;
import static com.elletor.android.TestSupport.snackbarGone;
import static com.elletor.android.TestSupport.text;
import static com.elletor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.TestSupport;
import com.elletor.android.consumer.manager.CartManager;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.tracking.MyOrdersActivity;
import com.elletor.android.tracking.MyOrdersManager;
import com.elletor.android.tracking.ReportOrderActivity;
import com.elletor.android.tracking.TrackingActivity;
import com.elletor.stubserver.AuthApi;
import com.elletor.stubserver.CheckoutApi;
import com.elletor.stubserver.StubServer;
import com.elletor.stubserver.TrackingApi;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    /**
     * Shipping address in the JSON shape that placeOrder takes; it is parsed separately for each
     * of the two orders.
     */
    private static final String ADDRESS = "{\"first_name\": \"Anna\", \"last_name\": \"Berg\", \"line1\": \"Storgatan 1\","
            + " \"city\": \"Lund\", \"zip\": \"22350\", \"country\": \"SE\"}";

    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();
    private final Application context = RuntimeEnvironment.getApplication();
    private StubServer server;
    /**
     * The fulfilled order with tracking data. It was placed first, so it is the second row of the
     * list.
     */
    private JsonObject shipped;
    /**
     * The unshipped order placed after it. It is the first row and the order that the report test
     * disputes.
     */
    private JsonObject waiting;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        AuthApi.install(server);
        CheckoutApi.install(server);
        TrackingApi.install(server);
        // Clears these managers' shared instances so that a signed-in user or cached orders from
        // an earlier test cannot leak into this one.
        TestSupport.resetSingletons(CartManager.class, UserManager.class, LocaleManager.class, MyOrdersManager.class);
        JsonObject seller = server.data().addUser("seller", "seller@example.com", "secret");
        JsonObject store = server.data().addStore(id(seller), "Tea House");
        store.addProperty("country", "SE");
        JsonObject product = TestSupport.addProduct(server, store, "Green tea", "1250", null);
        // Both orders below buy this variation through its id, 81.
        product.add("variations", new JsonParser().parse("[{\"id\": \"81\", \"title\": \"50 g\", \"original_price\": \"1250\","
                + " \"unlimited\": true}]"));
        String buyerId = id(server.data().addUser("anna", "anna@example.com", "secret"));

        // Quantity 2 at 1250 gives the total of $25 that the list test expects for this order.
        shipped = CheckoutApi.placeOrder(server, buyerId, "81", 2, new JsonParser().parse(ADDRESS).getAsJsonObject());
        // Marking the order fulfilled and attaching a fulfillment with one checkpoint gives it a
        // track button and gives the tracking screen a number, a carrier and a message to show.
        shipped.addProperty("fulfillment_status", "fulfilled");
        shipped.add("fulfillment", new JsonParser().parse("{\"id\": \"91\", \"created_at\": \"2024-05-02T10:00:00.000\","
                + " \"shipping_company\": \"PostNord\", \"tracking_number\": \"RR123456SE\", \"tracking_status\": \"in_transit\","
                + " \"checkpoints\": [{\"id\": \"92\", \"status\": \"in_transit\", \"message\": \"Left the sorting centre\","
                + " \"city\": \"Malmö\", \"reached_at\": \"2024-05-03T08:00:00.000\"}]}"));
        // Placed second, so it is the newest and is listed first; quantity 1 at 1250 shows as
        // $12.5.
        waiting = CheckoutApi.placeOrder(server, buyerId, "81", 1, new JsonParser().parse(ADDRESS).getAsJsonObject());

        signIn("anna@example.com", "secret");
        // Stops every test here if the sign-in did not leave a user in UserManager.
        assertTrue(UserManager.getInstance().hasUser());
    }

    @Test
    public void myPurchasesListsTheOrdersAndTracksTheShippedOne() {
        // A null intent starts the list with no extras.
        MyOrdersActivity orders = screens.start(MyOrdersActivity.class, null);
        RecyclerView list = (RecyclerView) orders.findViewById(R.id.recyclerView);
        // The orders arrive from the server after the activity starts, so the child count is
        // polled rather than read once.
        waitUntil("the orders are listed", () -> layout(list).getChildCount() == 3);
        View newest = list.getChildAt(0);
        View older = list.getChildAt(1);
        assertEquals("Tea House", text(newest, R.id.txtStoreName));
        assertEquals(context.getString(R.string.order_status_not_shipped), text(newest, R.id.txtOrderStatus));
        assertTrue(text(newest, R.id.txtOrderTotal).contains("$12.5"));
        // Only a fulfilled order offers tracking, so the unshipped order's button is gone.
        assertEquals(View.GONE, newest.findViewById(R.id.btnTrackPackage).getVisibility());
        assertTrue(text(older, R.id.txtOrderTotal).contains("$25"));

        // Robolectric only records the started intent, so the test starts TrackingActivity itself
        // with that intent.
        older.findViewById(R.id.btnTrackPackage).performClick();
        Intent track = shadowOf(orders).getNextStartedActivity();
        TrackingActivity tracking = screens.start(TrackingActivity.class, track);
        RecyclerView cards = (RecyclerView) tracking.findViewById(R.id.recyclerView);
        // Once the checkpoint message shows, the tracking data has loaded, and the number, carrier
        // and product name are checked without waiting.
        waitUntil("the tracking is shown", () -> findText(layout(cards), "Left the sorting centre") != null);
        assertNotNull(findText(cards, "RR123456SE"));
        assertNotNull(findText(cards, "PostNord"));
        assertNotNull(findText(cards, "Green tea"));
    }

    @Test
    public void trackingAnUnknownOrderSaysItIsNotFound() {
        // A token that the server does not know; createInstance builds the intent that
        // TrackingActivity expects.
        TrackingActivity tracking = screens.start(TrackingActivity.class,
                TrackingActivity.createInstance(context, "no-such-token"));
        TextView empty = (TextView) tracking.findViewById(R.id.txtEmpty);
        // The visibility is toggled on the empty text's container, so the test watches the parent
        // rather than the TextView.
        waitUntil("the order is not found", () -> ((View) empty.getParent()).getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.tracking_order_not_found), empty.getText().toString());
    }

    @Test
    public void reportingAProblemNeedsAReasonThenReachesTheStore() {
        MyOrdersActivity orders = screens.start(MyOrdersActivity.class, null);
        RecyclerView list = (RecyclerView) orders.findViewById(R.id.recyclerView);
        waitUntil("the orders are listed", () -> layout(list).getChildCount() == 3);
        // Opens the more menu on the first (unshipped) order and fires its report item through the
        // listener the menu was given.
        list.getChildAt(0).findViewById(R.id.btnMore).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_report_order));
        // The report screen is started for a result, so its intent is taken from the for-result
        // queue and handed back later with deliver.
        ShadowActivity.IntentForResult toReport = shadowOf(orders).getNextStartedActivityForResult();
        ReportOrderActivity report = screens.start(ReportOrderActivity.class, toReport.intent);

        ((EditText) report.findViewById(R.id.editMessage)).setText("The parcel never came");
        // A message alone is not enough: with no reason chosen, pressing report shows the
        // empty-reason snackbar.
        report.findViewById(R.id.btnReport).performClick();
        // Runs the work posted to the main thread, so the snackbar exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.report_order_empty_reason), snackbar(report));
        snackbarGone(report);

        // The spinner opens its entries in a popup window; the entry at position 0 gives the
        // order_not_received reason code checked below.
        report.findViewById(R.id.spinnerReason).performClick();
        PopupWindow popup = shadowOf(context).getLatestPopupWindow();
        ListView reasons = listIn(popup.getContentView());
        reasons.performItemClick(reasons.getAdapter().getView(0, null, reasons), 0, 0);
        report.findViewById(R.id.btnReport).performClick();
        // The report screen finishes once the server has accepted the dispute, which is why the
        // order object can be checked right after.
        waitUntil("the report is sent", report::isFinishing);
        JsonObject dispute = waiting.getAsJsonObject("dispute");
        assertEquals("order_not_received", dispute.get("reason_code").getAsString());
        assertEquals("The parcel never came", dispute.get("customer_message").getAsString());

        // Hands the report's result back to the orders screen, which answers with a success
        // snackbar that names the store.
        deliver(orders, toReport.intent, report);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.report_order_success, "Tea House"), snackbar(orders));
    }

    /**
     * Finds the ListView inside a view tree; here that is the spinner's dropdown list inside the
     * popup.
     */
    private static ListView listIn(View view) {
        return (ListView) find(view, candidate -> candidate instanceof ListView);
    }
}
