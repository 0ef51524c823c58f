package com.elletor.android.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.TestSupport;
import com.elletor.android.api.LoginApiHelper;
import com.elletor.android.consumer.manager.CartManager;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Token;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    private static final String ADDRESS = "{\"first_name\": \"Anna\", \"last_name\": \"Berg\", \"line1\": \"Storgatan 1\","
            + " \"city\": \"Lund\", \"zip\": \"22350\", \"country\": \"SE\"}";

    private final List<ActivityController<?>> screens = new ArrayList<>();
    private StubServer server;
    private Application context;
    private JsonObject shipped;
    private JsonObject waiting;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        AuthApi.install(server);
        CheckoutApi.install(server);
        TrackingApi.install(server);
        for (Class<?> singleton : new Class<?>[]{CartManager.class, UserManager.class, LocaleManager.class, MyOrdersManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        JsonObject seller = server.data().addUser("seller", "seller@example.com", "secret");
        JsonObject store = server.data().addStore(seller.get("id").getAsString(), "Tea House");
        store.addProperty("country", "SE");
        JsonObject product = new JsonObject();
        product.addProperty("id", server.data().newId());
        product.addProperty("title", "Green tea");
        product.add("store_id", store.get("id"));
        product.add("currency", store.get("currency"));
        product.add("variations", new JsonParser().parse("[{\"id\": \"81\", \"title\": \"50 g\", \"original_price\": \"1250\","
                + " \"unlimited\": true}]"));
        server.data().products.put(product.get("id").getAsString(), product);
        JsonObject buyer = server.data().addUser("anna", "anna@example.com", "secret");
        String buyerId = buyer.get("id").getAsString();

        shipped = CheckoutApi.placeOrder(server, buyerId, "81", 2, new JsonParser().parse(ADDRESS).getAsJsonObject());
        shipped.addProperty("fulfillment_status", "fulfilled");
        shipped.add("fulfillment", new JsonParser().parse("{\"id\": \"91\", \"created_at\": \"2024-05-02T10:00:00.000\","
                + " \"shipping_company\": \"PostNord\", \"tracking_number\": \"RR123456SE\", \"tracking_status\": \"in_transit\","
                + " \"checkpoints\": [{\"id\": \"92\", \"status\": \"in_transit\", \"message\": \"Left the sorting centre\","
                + " \"city\": \"Malmö\", \"reached_at\": \"2024-05-03T08:00:00.000\"}]}"));
        waiting = CheckoutApi.placeOrder(server, buyerId, "81", 1, new JsonParser().parse(ADDRESS).getAsJsonObject());

        LoginApiHelper.login(context, "anna@example.com", "secret", new Callback<Token>() {
            @Override
            public void success(Token token, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                throw new AssertionError(error);
            }
        });
        TestSupport.waitUntil("the buyer is signed in", () -> UserManager.getInstance().hasUser());
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void myPurchasesListsTheOrdersAndTracksTheShippedOne() {
        MyOrdersActivity orders = open(MyOrdersActivity.class, null);
        RecyclerView list = (RecyclerView) orders.findViewById(R.id.recyclerView);
        TestSupport.waitUntil("the orders are listed", () -> layout(list).getChildCount() == 3);
        View newest = list.getChildAt(0);
        View older = list.getChildAt(1);
        assertEquals("Tea House", text(newest, R.id.txtStoreName));
        assertEquals(context.getString(R.string.order_status_not_shipped), text(newest, R.id.txtOrderStatus));
        assertTrue(text(newest, R.id.txtOrderTotal).contains("$12.5"));
        assertEquals(View.GONE, newest.findViewById(R.id.btnTrackPackage).getVisibility());
        assertTrue(text(older, R.id.txtOrderTotal).contains("$25"));

        older.findViewById(R.id.btnTrackPackage).performClick();
        Intent track = shadowOf(orders).getNextStartedActivity();
        TrackingActivity tracking = open(TrackingActivity.class, track);
        RecyclerView cards = (RecyclerView) tracking.findViewById(R.id.recyclerView);
        TestSupport.waitUntil("the tracking is shown", () -> shows(layout(cards), "Left the sorting centre"));
        assertTrue(shows(cards, "RR123456SE"));
        assertTrue(shows(cards, "PostNord"));
        assertTrue(shows(cards, "Green tea"));
    }

    @Test
    public void trackingAnUnknownOrderSaysItIsNotFound() {
        TrackingActivity tracking = open(TrackingActivity.class,
                TrackingActivity.createInstance(context, "no-such-token"));
        TextView empty = (TextView) tracking.findViewById(R.id.txtEmpty);
        TestSupport.waitUntil("the order is not found", () -> ((View) empty.getParent()).getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.tracking_order_not_found), empty.getText().toString());
    }

    @Test
    public void reportingAProblemNeedsAReasonThenReachesTheStore() {
        MyOrdersActivity orders = open(MyOrdersActivity.class, null);
        RecyclerView list = (RecyclerView) orders.findViewById(R.id.recyclerView);
        TestSupport.waitUntil("the orders are listed", () -> layout(list).getChildCount() == 3);
        list.getChildAt(0).findViewById(R.id.btnMore).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_report_order));
        ShadowActivity.IntentForResult toReport = shadowOf(orders).getNextStartedActivityForResult();
        ReportOrderActivity report = open(ReportOrderActivity.class, toReport.intent);

        ((EditText) report.findViewById(R.id.editMessage)).setText("The parcel never came");
        report.findViewById(R.id.btnReport).performClick();
        assertEquals(context.getString(R.string.report_order_empty_reason), snackbar(report));

        report.findViewById(R.id.spinnerReason).performClick();
        PopupWindow popup = shadowOf(context).getLatestPopupWindow();
        ListView reasons = listIn(popup.getContentView());
        reasons.performItemClick(reasons.getAdapter().getView(0, null, reasons), 0, 0);
        report.findViewById(R.id.btnReport).performClick();
        TestSupport.waitUntil("the report is sent", report::isFinishing);
        JsonObject dispute = waiting.getAsJsonObject("dispute");
        assertEquals("order_not_received", dispute.get("reason_code").getAsString());
        assertEquals("The parcel never came", dispute.get("customer_message").getAsString());

        shadowOf(orders).receiveResult(toReport.intent, shadowOf(report).getResultCode(), shadowOf(report).getResultIntent());
        assertEquals(context.getString(R.string.report_order_success, "Tea House"), snackbar(orders));
    }

    /** Starts the screen as Android would; it is closed after the test. */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Whether a text view under the view shows the text. */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The text of the snackbar shown last. */
    private static String snackbar(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        List<TextView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        return found.isEmpty() ? null : found.get(found.size() - 1).getText().toString();
    }

    private static void collect(View view, List<TextView> found) {
        if (view.getId() == R.id.snackbar_text) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
