/*
 * Robolectric tests that drive the seller's order screens against an in-process stub server. Each
 * test seeds orders into the server's data, starts screens through the Screens rule, and clicks
 * through the UI. It then checks both the server's stored JSON and the Order parcelled back in
 * activity results. Robolectric only records the intents a screen starts, so a test launches each
 * child screen itself from the recorded intent and hands its result back with receiveResult. Loads
 * that finish asynchronously are awaited with waitUntil, and posted work is run by idling the main
 * looper.
 */
package com.elletor.android.seller.orders;

import static com.elletor.android.TestSupport.snackbar;
import static com.elletor.android.TestSupport.snackbarGone;
import static com.elletor.android.TestSupport.textInList;
import static com.elletor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elletor.android.BaseDrawerActivity;
import com.elletor.android.R;
import com.elletor.android.TestSupport;
import com.elletor.android.merchant.MerchantOrderActivity;
import com.elletor.android.merchant.MerchantOrdersActivity;
import com.elletor.android.merchant.MerchantSearchOrderActivity;
import com.elletor.android.merchant.RefundOrderActivity;
import com.elletor.android.merchant.ShipOrderActivity;
import com.elletor.android.merchant.ui.fragment.OrderSearchFragment;
import com.elletor.android.merchant.ui.fragment.OrdersFragment;
import com.elletor.android.tracking.model.order.Order;
import com.elletor.stubserver.AuthApi;
import com.elletor.stubserver.MerchantOrdersApi;
import com.elletor.stubserver.StubServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;


@RunWith(RobolectricTestRunner.class)
public class SellerOrdersTest {

    /**
     * Starts every screen these tests use and, through of(...), gives lifecycle control over a
     * started activity; the search test uses it to pause and resume the list.
     */
    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();
    /**
     * Recreated in setUp, so each test sees only the users, stores and orders it seeds itself.
     */
    private StubServer server;
    private Application app;
    /**
     * The store's JSON is handed to addOrder, and storeId is put into every screen intent.
     */
    private JsonObject store;
    private String storeId;

    /**
     * Builds a stub server with the auth and merchant-order endpoints, one seller owning one
     * store, and signs that seller in for the store; sign-in comes last, after the user and store
     * it names exist.
     */
    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        AuthApi.install(server);
        MerchantOrdersApi.install(server);
        app = RuntimeEnvironment.getApplication();
        // The returned JSON carries the new user's "id", which becomes the store's owner.
        JsonObject seller = server.data().addUser("seller", "seller@example.com", "secret");
        store = server.data().addStore(seller.get("id").getAsString(), "Corner Shop");
        storeId = store.get("id").getAsString();
        TestSupport.signInSeller("seller@example.com", "secret", storeId);
    }

    @Test
    public void listShowsOrdersToHandleThenAllOrders() {
        // Left unfulfilled, so it belongs in the orders-to-handle tab.
        JsonObject open = MerchantOrdersApi.addOrder(server, store, "Alice Smith", "Mug", "4500");
        JsonObject shipped = MerchantOrdersApi.addOrder(server, store, "Bob Jones", "Plate", "2000");
        // Mutating the returned JsonObject changes the server's stored order (later tests read
        // such objects after server-side changes), so this order is served as shipped.
        shipped.addProperty("fulfillment_status", "fulfilled");
        shipped.addProperty("display_status", "shipped");

        MerchantOrdersActivity activity = screens.start(MerchantOrdersActivity.class,
                MerchantOrdersActivity.createIntent(app, storeId, BaseDrawerActivity.NAVDRAWER_ITEM_ORDERS));
        // Both tabs live in the same activity; tab picks each one out by its type.
        OrdersFragment inbox = tab(activity, OrdersFragment.INBOX);
        OrdersFragment all = tab(activity, OrdersFragment.ALL);
        // Each tab loads separately, so the test waits until both have a list before counting.
        waitUntil("both tabs are loaded", () -> inbox.getObjects() != null && all.getObjects() != null);

        // Only the unshipped order reaches the inbox; the all tab holds both, with the later-added
        // shipped order first.
        assertEquals(1, inbox.getObjects().size());
        assertEquals(open.get("id").getAsString(), inbox.getObjects().get(0).getId());
        assertEquals(2, all.getObjects().size());
        assertEquals(shipped.get("id").getAsString(), all.getObjects().get(0).getId());

        // Tapping a row does not open a screen under Robolectric; it only records the intent,
        // which is then checked for the target class and the parcelled Order.
        RecyclerView list = (RecyclerView) inbox.getView().findViewById(R.id.recyclerView);
        list.findContainingItemView(textInList(list, "Alice Smith")).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MerchantOrderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Alice Smith", ((Order) started.getParcelableExtra(MerchantOrderActivity.ORDER)).getName());
    }

    @Test
    public void searchedOrderChangedOnItsScreenUpdatesTheList() {
        MerchantOrdersApi.addOrder(server, store, "Alice Smith", "Mug", "4500");
        MerchantOrdersApi.addOrder(server, store, "Bob Jones", "Plate", "2000");
        MerchantOrdersActivity orders = screens.start(MerchantOrdersActivity.class,
                MerchantOrdersActivity.createIntent(app, storeId, BaseDrawerActivity.NAVDRAWER_ITEM_ORDERS));
        OrdersFragment inbox = tab(orders, OrdersFragment.INBOX);
        // Both seeded orders are unshipped, so the inbox must hold 2 before searching.
        waitUntil("the orders to handle are loaded", () -> inbox.getObjects() != null && inbox.getObjects().size() == 2);

        // The search menu item records an intent that the next line launches as a real screen.
        shadowOf(orders).clickMenuItem(R.id.search);
        Intent searchIntent = shadowOf(orders).getNextStartedActivity();
        MerchantSearchOrderActivity search = screens.start(MerchantSearchOrderActivity.class, searchIntent);
        ((EditText) search.findViewById(R.id.editText)).setText("bob");
        // Advances the main looper clock by a second, so work delayed after typing can run before
        // the results are polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        OrderSearchFragment results = (OrderSearchFragment) search.getFragment();
        // Only "Bob Jones" matches "bob", so the query's result count must reach 1.
        waitUntil("the search answers", () -> results.getSearchItemCount("bob") == 1);
        RecyclerView found = (RecyclerView) results.getView().findViewById(R.id.recyclerView);
        found.findContainingItemView(textInList(found, "Bob Jones")).performClick();
        Intent orderIntent = shadowOf(search).getNextStartedActivity();
        Order bob = orderIntent.getParcelableExtra(MerchantOrderActivity.ORDER);
        assertEquals("Bob Jones", bob.getName());

        // The list is paused while the child screens change the order, as it would sit in the
        // background on a device.
        screens.of(orders).pause();
        // Stands in for the order screen cancelling Bob, by returning a cancelled copy as the
        // order screen's result to the search screen.
        bob.setStatus(Order.STATUS_CANCELLED);
        bob.setDisplayStatus(Order.DISPLAY_STATUS_CANCELLED);
        shadowOf(search).receiveResult(orderIntent, Activity.RESULT_OK, new Intent().putExtra(MerchantOrderActivity.ORDER, bob));
        // The search screen must finish and pass RESULT_OK on; its result intent is then fed to
        // the list.
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        shadowOf(orders).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        // After resuming and two seconds of looper time, the cancelled order must have left the
        // inbox, leaving only Alice.
        screens.of(orders).resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, inbox.getObjects().size());
        assertEquals("Alice Smith", inbox.getObjects().get(0).getName());
    }

    @Test
    public void shipWithCarrierChecksTheTrackingNumberThenShips() {
        JsonObject order = MerchantOrdersApi.addOrder(server, store, "Alice Smith", "Mug", "4500");
        MerchantOrderActivity orderScreen = openOrder(order.get("id").getAsString());
        View shipButton = orderScreen.findViewById(R.id.btnShip);
        // The ship button shows for a new, unfulfilled order.
        assertEquals(View.VISIBLE, shipButton.getVisibility());
        shipButton.performClick();
        Intent shipIntent = shadowOf(orderScreen).getNextStartedActivity();
        ShipOrderActivity ship = screens.start(ShipOrderActivity.class, shipIntent);
        TextView carrier = (TextView) ship.findViewById(R.id.txtCarrier);
        // The right-hand compound drawable (index 2) appearing on the carrier field is used as the
        // sign that carriers have arrived.
        waitUntil("the carriers are loaded", () -> carrier.getCompoundDrawables()[2] != null);
        carrier.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("UPS", carrier.getText().toString());

        EditText trackingNumber = (EditText) ship.findViewById(R.id.editTrackingNumber);
        TextInputLayout trackingInput = (TextInputLayout) ship.findViewById(R.id.inputTrackingNumber);
        // "123" must be refused, with the mismatch message on the input layout, and the server
        // order must still be unfulfilled.
        trackingNumber.setText("123");
        ship.findViewById(R.id.btnShip).performClick();
        waitUntil("the tracking number is refused", () -> trackingInput.getError() != null);
        assertEquals(ship.getString(R.string.order_ship_tracking_mismatch), trackingInput.getError().toString());
        assertEquals("unfulfilled", MerchantOrdersApi.order(order.get("id").getAsString()).get("fulfillment_status").getAsString());

        // The longer number is accepted, the ship screen finishes, and the server's fulfillment
        // records both the number and the carrier.
        trackingNumber.setText("1Z999AA10123456784");
        ship.findViewById(R.id.btnShip).performClick();
        waitUntil("the order is shipped", ship::isFinishing);
        JsonObject fulfillment = MerchantOrdersApi.order(order.get("id").getAsString()).getAsJsonObject("fulfillment");
        assertEquals("1Z999AA10123456784", fulfillment.get("tracking_number").getAsString());
        assertEquals("UPS", fulfillment.get("shipping_company").getAsString());

        // Hands the ship result back to the order screen, which then hides its ship button and
        // sets RESULT_OK with the shipped order for its own caller.
        shadowOf(orderScreen).receiveResult(shipIntent, Activity.RESULT_OK, shadowOf(ship).getResultIntent());
        waitUntil("the order screen shows the shipped order", () -> shipButton.getVisibility() == View.GONE);
        assertEquals(Activity.RESULT_OK, shadowOf(orderScreen).getResultCode());
        Order changed = shadowOf(orderScreen).getResultIntent().getParcelableExtra(MerchantOrderActivity.ORDER);
        assertTrue(changed.hasBeenShipped());
    }

    @Test
    public void pickUpOrderIsMarkedPickedUpInsteadOfShipped() {
        JsonObject order = MerchantOrdersApi.addOrder(server, store, "Alice Smith", "Mug", "4500");
        // Changes the stored shipping line to pick-up, so the ship button asks for confirmation in
        // a dialog instead of opening the ship screen.
        order.getAsJsonObject("shipping_line").addProperty("pricing_type", "pick_up");
        MerchantOrderActivity orderScreen = openOrder(order.get("id").getAsString());
        orderScreen.findViewById(R.id.btnShip).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming makes the order screen finish itself; the server shows "picked_up", and the
        // returned order still counts as shipped.
        waitUntil("the order is marked picked up", orderScreen::isFinishing);

        assertEquals("picked_up", MerchantOrdersApi.order(order.get("id").getAsString()).get("display_status").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(orderScreen).getResultCode());
        Order pickedUp = shadowOf(orderScreen).getResultIntent().getParcelableExtra(MerchantOrderActivity.ORDER);
        assertTrue(pickedUp.hasBeenShipped());
    }

    @Test
    public void partialRefundChecksAmountAndReasonThenTheRestIsRefunded() {
        // Totals are in cents: 4500 is $45.00, so a $50 refund is too high, and after $12.50
        // (1250) the refundable rest is 4500 - 1250 = 3250.
        JsonObject order = MerchantOrdersApi.addOrder(server, store, "Alice Smith", "Mug", "4500");
        MerchantOrderActivity orderScreen = openOrder(order.get("id").getAsString());
        shadowOf(orderScreen).clickMenuItem(R.id.action_refund_order);
        Intent refundIntent = shadowOf(orderScreen).getNextStartedActivity();
        RefundOrderActivity refund = screens.start(RefundOrderActivity.class, refundIntent);
        // Choosing a partial refund is what makes the amount field count.
        refund.findViewById(R.id.radioPartialRefund).performClick();
        // The amount EditText sits inside the price widget, so it is found in two steps.
        EditText amount = (EditText) refund.findViewById(R.id.priceEditText).findViewById(R.id.txtEdit);
        Button refundButton = (Button) refund.findViewById(R.id.btnRefund);

        amount.setText("50");
        refundButton.performClick();
        // Idling the main looper is enough for the refusals, without waitUntil: the snackbar is
        // already shown when the next line reads it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(refund.getString(R.string.error_refund_amount_too_high), snackbar(refund));
        // The first snackbar is cleared so that the next snackbar read is the no-reason message.
        snackbarGone(refund);
        amount.setText("12.50");
        refundButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(refund.getString(R.string.error_refund_no_reason), snackbar(refund));
        pickFirstReason(refund);
        refundButton.performClick();
        waitUntil("the refund is done", refund::isFinishing);

        JsonObject refunded = MerchantOrdersApi.order(order.get("id").getAsString());
        // The server keeps 3250 refundable and marks the payment partially refunded; in the
        // returned order, transaction 1 follows the original payment at 0 and is the 1250 refund.
        assertEquals("3250", refunded.get("refundable_total").getAsString());
        assertEquals("refunded_partially", refunded.get("payment_status").getAsString());
        Order result = shadowOf(refund).getResultIntent().getParcelableExtra(RefundOrderActivity.ORDER);
        assertEquals("1250", result.getTransactions().get(1).getAmount());

        // Once given the refund result, the order screen's own result must carry the new
        // refundable total before the second refund starts.
        shadowOf(orderScreen).receiveResult(refundIntent, Activity.RESULT_OK, shadowOf(refund).getResultIntent());
        waitUntil("the order screen has the refunded order", () -> "3250".equals(((Order) shadowOf(orderScreen)
                .getResultIntent().getParcelableExtra(MerchantOrderActivity.ORDER)).getRefundableTotal()));
        shadowOf(orderScreen).clickMenuItem(R.id.action_refund_order);
        RefundOrderActivity rest = screens.start(RefundOrderActivity.class,
                shadowOf(orderScreen).getNextStartedActivity());
        Button restButton = (Button) rest.findViewById(R.id.btnRefund);
        // Without choosing partial, the second refund's button offers the whole rest, $32.50,
        // shown as "$32.5".
        assertTrue(restButton.getText().toString().contains("$32.5"));
        pickFirstReason(rest);
        restButton.performClick();
        waitUntil("the rest is refunded", rest::isFinishing);
        // The JSON read after the first refund is checked again, since it is the server's live
        // object and the second refund has updated it.
        assertEquals("refunded_fully", refunded.get("payment_status").getAsString());
        assertEquals("0", refunded.get("refundable_total").getAsString());
    }

    @Test
    public void cancelAfterConfirmation() {
        JsonObject order = MerchantOrdersApi.addOrder(server, store, "Alice Smith", "Mug", "4500");
        // Sets the gateway of the order's first transaction to "invoice" before the order screen
        // loads it.
        order.getAsJsonArray("transactions").get(0).getAsJsonObject().addProperty("gateway", "invoice");
        MerchantOrderActivity orderScreen = openOrder(order.get("id").getAsString());
        shadowOf(orderScreen).clickMenuItem(R.id.action_cancel_order);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The cancel is awaited through the order screen's result code rather than through
        // finishing.
        waitUntil("the order is cancelled", () -> shadowOf(orderScreen).getResultCode() == Activity.RESULT_OK);

        assertEquals("cancelled", MerchantOrdersApi.order(order.get("id").getAsString()).get("status").getAsString());
        Order cancelled = shadowOf(orderScreen).getResultIntent().getParcelableExtra(MerchantOrderActivity.ORDER);
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void internalNoteIsAddedThenDeleted() {
        JsonObject order = MerchantOrdersApi.addOrder(server, store, "Alice Smith", "Mug", "4500");
        MerchantOrderActivity orderScreen = openOrder(order.get("id").getAsString());
        RecyclerView rows = (RecyclerView) orderScreen.findViewById(R.id.recyclerView);
        // Internal notes are added from a row of the order screen's own list, found by its label
        // text.
        rows.findContainingItemView(textInList(rows, orderScreen.getString(R.string.action_add_internal_note))).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Wrap as a gift");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The adapter may still be unset right after the dialog closes, so it is checked before
        // the text is searched.
        waitUntil("the note shows", () -> rows.getAdapter() != null && textInList(rows, "Wrap as a gift") != null);
        // This array is the server's live note list; the check after the delete reads it again and
        // expects it empty.
        JsonArray notes = MerchantOrdersApi.order(order.get("id").getAsString()).getAsJsonArray("internal_notes");
        assertEquals(1, notes.size());
        assertEquals("Wrap as a gift", notes.get(0).getAsJsonObject().get("text").getAsString());

        ((View) textInList(rows, "Wrap as a gift").getParent()).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the note is gone", () -> textInList(rows, "Wrap as a gift") == null);
        assertEquals(0, notes.size());
    }

    /**
     * Opens the reason spinner and picks item 0 from the app's latest popup window, which is the
     * spinner's drop-down list.
     */
    private void pickFirstReason(RefundOrderActivity refund) {
        refund.findViewById(R.id.spinnerReason).performClick();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
    }

    /**
     * Opens an order by id and waits for both the framework fragment tagged "order" and its list,
     * which load asynchronously.
     */
    private MerchantOrderActivity openOrder(String orderId) {
        MerchantOrderActivity activity = screens.start(MerchantOrderActivity.class,
                MerchantOrderActivity.createInstance(app, storeId, orderId));
        waitUntil("the order is shown", () -> activity.getFragmentManager().findFragmentByTag("order") != null
                && activity.findViewById(R.id.recyclerView) != null);
        return activity;
    }

    /**
     * Searches the support fragment manager, unlike openOrder, which uses the framework one.
     */
    private static OrdersFragment tab(MerchantOrdersActivity activity, int type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OrdersFragment && ((OrdersFragment) fragment).getType() == type) {
                return (OrdersFragment) fragment;
            }
        }
        // Throws an AssertionError so that a missing tab fails the test with its type instead of a
        // null pointer later.
        throw new AssertionError("No tab of type " + type);
    }
}
