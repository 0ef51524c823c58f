package com.elletor.android.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elletor.android.EditShippingAddressActivity;
import com.elletor.android.R;
import com.elletor.android.TestSupport;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.LoginApiHelper;
import com.elletor.android.api.event.CartAddItemEvent;
import com.elletor.android.consumer.manager.CartManager;
import com.elletor.android.consumer.ui.CheckoutCartActivity;
import com.elletor.android.consumer.ui.CheckoutReceiptActivity;
import com.elletor.android.consumer.ui.CreditCardActivity;
import com.elletor.android.consumer.ui.PayPalActivity;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Product;
import com.elletor.android.model.Token;
import com.elletor.android.model.UserAddress;
import com.elletor.android.ui.picker.ElletorPickerActivity;
import com.elletor.stubserver.AuthApi;
import com.elletor.stubserver.CheckoutApi;
import com.elletor.stubserver.MerchantOrdersApi;
import com.elletor.stubserver.PaymentApi;
import com.elletor.stubserver.StubServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    private static final String ADDRESS = "{\"name\": \"Anna Berg\", \"line1\": \"Storgatan 1\", \"city\": \"Lund\","
            + " \"zip\": \"22350\", \"country\": \"SE\", \"phone\": \"+46701234567\"}";

    private final List<ActivityController<?>> screens = new ArrayList<>();
    private StubServer server;
    private Application context;
    private JsonObject store;
    private final List<CartAddItemEvent> added = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        AuthApi.install(server);
        CheckoutApi.install(server);
        PaymentApi.install(server);
        for (Class<?> singleton : new Class<?>[]{CartManager.class, UserManager.class, LocaleManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        JsonObject seller = server.data().addUser("seller", "seller@example.com", "secret");
        store = server.data().addStore(seller.get("id").getAsString(), "Tea House");
        store.add("shipping_alternatives", new JsonParser().parse("[{\"id\": \"71\", \"title\": \"Pick up in the shop\","
                + " \"pricing_type\": \"pick_up\", \"regions\": [\"SE\"]}, {\"id\": \"72\", \"title\": \"Post\","
                + " \"pricing_type\": \"flat\", \"price\": 0, \"regions\": [\"US\"]}]"));
        BusProvider.getInstance().register(this);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onCartAddItem(CartAddItemEvent event) {
        added.add(event);
    }

    @Test
    public void guestChecksOutAndGetsTheReceipt() throws Throwable {
        CheckoutCartActivity checkout = openCheckout(product("Tea sample", "0", 5));
        RecyclerView rows = (RecyclerView) checkout.findViewById(R.id.recyclerView);

        row(rows, R.id.btnPlaceOrder).findViewById(R.id.btnPlaceOrder).performClick();
        assertEquals(context.getString(R.string.error_checkout_no_email), snackbar(checkout));

        row(rows, R.id.addEmail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog emailDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) emailDialog.findViewById(R.id.editText)).setText("anna@example.com");
        emailDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("the e-mail is shown", () -> "anna@example.com".equals(text(row(rows, R.id.txtEmail), R.id.txtEmail)));

        row(rows, R.id.addAddress).findViewById(R.id.layoutRow).performClick();
        Intent toAddress = shadowOf(checkout).getNextStartedActivityForResult().intent;
        EditShippingAddressActivity address = open(EditShippingAddressActivity.class, toAddress);
        ((EditText) address.findViewById(R.id.editName)).setText("Anna Berg");
        ((EditText) address.findViewById(R.id.editLine1)).setText("Storgatan 1");
        ((EditText) address.findViewById(R.id.editCity)).setText("Lund");
        ((EditText) address.findViewById(R.id.editZip)).setText("22350");
        address.findViewById(R.id.txtCountry).performClick();
        TestSupport.waitUntil("the countries are loaded", () -> LocaleManager.getInstance().getCLDRRegions(context) != null);
        address.findViewById(R.id.txtCountry).performClick();
        int sweden = 0;
        while (!"SE".equals(LocaleManager.getInstance().getCountriesList(context).get(sweden).getCode())) {
            sweden++;
        }
        shadowOf(address).receiveResult(shadowOf(address).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(ElletorPickerActivity.SELECTED_INDEX, sweden));
        shadowOf(address).clickMenuItem(R.id.action_save);
        assertTrue(address.isFinishing());
        shadowOf(checkout).receiveResult(toAddress, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
        TestSupport.waitUntil("the address is shown", () -> "Anna Berg, Storgatan 1".equals(
                text(row(rows, R.id.txtSelectedAddress), R.id.txtSelectedAddress)));

        row(rows, R.id.txtSelectedShipping).performClick();
        AlertDialog shippingDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView methods = shippingDialog.getListView();
        assertEquals(1, methods.getAdapter().getCount());
        methods.getAdapter().getView(0, null, methods).performClick();
        shippingDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("the shipping method is shown", () -> "Pick up in the shop".equals(
                text(row(rows, R.id.txtSelectedShipping), R.id.txtSelectedShipping)));

        row(rows, R.id.noteCard).findViewById(R.id.noteCard).performClick();
        returnResult(checkout, "description", "Ring twice\nplease");
        TestSupport.waitUntil("the note is shown", () -> "Ring twice please".equals(text(row(rows, R.id.notePreview), R.id.notePreview)));

        row(rows, R.id.btnPlaceOrder).findViewById(R.id.btnPlaceOrder).performClick();
        TestSupport.waitUntil("the order is placed", checkout::isFinishing);
        JsonObject order = CheckoutApi.orders(server).values().iterator().next();
        assertEquals("anna@example.com", order.get("email").getAsString());
        assertEquals("Ring twice please", order.get("note").getAsString());

        Intent receipt = shadowOf(checkout).getNextStartedActivity();
        Activity receiptActivity = open(CheckoutReceiptActivity.class, receipt);
        assertEquals("Thank you, Anna!", text(receiptActivity.getWindow().getDecorView(), R.id.txtThankYou));
        assertEquals("Tea House", text(receiptActivity.getWindow().getDecorView(), R.id.txtStoreName));
    }

    @Test
    public void placingAnOrderShowsWhyTheServerRefusedIt() {
        Product tea = product("Tea sample", "0", 5);
        CheckoutCartActivity checkout = openSignedInCheckout(tea, ADDRESS);
        RecyclerView rows = (RecyclerView) checkout.findViewById(R.id.recyclerView);
        JsonObject variation = server.data().products.get(tea.getId()).getAsJsonArray("variations").get(0).getAsJsonObject();

        variation.addProperty("quantity", 0);
        row(rows, R.id.btnPlaceOrder).findViewById(R.id.btnPlaceOrder).performClick();
        TestSupport.waitUntil("the refusal is shown", () -> context.getString(R.string.error_cart_not_enough_in_stock).equals(snackbar(checkout)));

        variation.addProperty("quantity", 5);
        variation.addProperty("original_price", "100");
        row(rows, R.id.btnPlaceOrder).findViewById(R.id.btnPlaceOrder).performClick();
        TestSupport.waitUntil("the second refusal is shown", () -> context.getString(R.string.error_cart_out_of_date).equals(snackbar(checkout)));
        assertEquals(0, CheckoutApi.orders(server).size());
    }

    @Test
    public void cardIsCheckedTokenizedAndChargedOnlyWhenPaymentsAreAccepted() {
        store.add("payment_alternatives", new JsonParser().parse("[{\"id\": \"stripe\"}]"));
        CheckoutCartActivity checkout = openSignedInCheckout(product("Green tea", "1250", 5), ADDRESS);
        RecyclerView rows = (RecyclerView) checkout.findViewById(R.id.recyclerView);
        row(rows, R.id.layoutStripe).findViewById(R.id.layoutStripe).performClick();
        Intent toCard = shadowOf(checkout).getNextStartedActivityForResult().intent;
        Activity card = open(CreditCardActivity.class, toCard);

        shadowOf(card).clickMenuItem(R.id.action_done);
        assertEquals(context.getString(R.string.error_empty_card), snackbar(card));
        ((EditText) card.findViewById(R.id.editCard)).setText("4242424242424241");
        ((EditText) card.findViewById(R.id.editExpirationDate)).setText("12/30");
        ((EditText) card.findViewById(R.id.editCVC)).setText("123");
        ((EditText) card.findViewById(R.id.editPostalCode)).setText("22350");
        shadowOf(card).clickMenuItem(R.id.action_done);
        assertEquals(context.getString(R.string.error_invalid_card_number), snackbar(card));

        ((EditText) card.findViewById(R.id.editCard)).setText("4242424242424242");
        shadowOf(card).clickMenuItem(R.id.action_done);
        TestSupport.waitUntil("the card is tokenized", card::isFinishing);
        shadowOf(checkout).receiveResult(toCard, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        TestSupport.waitUntil("the card is on the checkout", () -> "\u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 4242"
                .equals(text(row(rows, R.id.labelStripe), R.id.labelStripe)));

        row(rows, R.id.btnPlaceOrder).findViewById(R.id.btnPlaceOrder).performClick();
        TestSupport.waitUntil("the decline is shown", () -> "Your card was declined".equals(snackbar(checkout)));
        assertEquals(0, CheckoutApi.orders(server).size());

        PaymentApi.acceptPayments(server);
        row(rows, R.id.btnPlaceOrder).findViewById(R.id.btnPlaceOrder).performClick();
        TestSupport.waitUntil("the order is placed", checkout::isFinishing);
        Activity receipt = open(CheckoutReceiptActivity.class, shadowOf(checkout).getNextStartedActivity());
        assertEquals("Thank you, Anna!", text(receipt.getWindow().getDecorView(), R.id.txtThankYou));
    }

    @Test
    public void payPalNeedsAPhoneThenSendsTheBuyerToPayPalAndBackOnCancelAndPlacesTheOrderOnReturn() {
        store.add("payment_alternatives", new JsonParser().parse("[{\"id\": \"paypal\"}]"));
        JsonObject noPhone = new JsonParser().parse(ADDRESS).getAsJsonObject();
        noPhone.remove("phone");
        CheckoutCartActivity checkout = openSignedInCheckout(product("Green tea", "1250", 5), noPhone.toString());
        RecyclerView rows = (RecyclerView) checkout.findViewById(R.id.recyclerView);
        row(rows, R.id.layoutPaypal).findViewById(R.id.layoutPaypal).performClick();
        TestSupport.waitUntil("PayPal is chosen", () -> !refreshing(checkout));
        row(rows, R.id.btnPlaceOrder).findViewById(R.id.btnPlaceOrder).performClick();
        assertEquals(context.getString(R.string.error_cart_required_phone), snackbar(checkout));

        row(rows, R.id.txtSelectedAddress).findViewById(R.id.layoutRow).performClick();
        returnResult(checkout, "RESULT_ADDRESS", new Gson().fromJson(ADDRESS, UserAddress.class));
        TestSupport.waitUntil("the phone is on the checkout", () -> !refreshing(checkout));
        row(rows, R.id.btnPlaceOrder).findViewById(R.id.btnPlaceOrder).performClick();
        TestSupport.waitUntil("PayPal is opened", () -> shadowOf(checkout).peekNextStartedActivityForResult() != null);
        Intent toPayPal = shadowOf(checkout).getNextStartedActivityForResult().intent;
        String transaction = CheckoutApi.transactions(server).keySet().iterator().next();
        Activity payPal = open(PayPalActivity.class, toPayPal);
        WebView web = (WebView) payPal.findViewById(R.id.webView);
        assertEquals("https://www.paypal.com/checkoutnow?token=" + transaction, shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://shop.example/"
                + checkoutJson().get("id").getAsString() + "/offsite/cancel?transaction=" + transaction);
        assertEquals(PayPalActivity.RESULT_PAYPAL_CANCELED, shadowOf(payPal).getResultCode());
        shadowOf(checkout).receiveResult(toPayPal, shadowOf(payPal).getResultCode(), shadowOf(payPal).getResultIntent());
        TestSupport.waitUntil("the server is told", () -> "cancelled".equals(
                CheckoutApi.transactions(server).get(transaction).get("status").getAsString()));
        assertEquals(0, CheckoutApi.orders(server).size());

        PaymentApi.acceptPayments(server);
        row(rows, R.id.btnPlaceOrder).findViewById(R.id.btnPlaceOrder).performClick();
        TestSupport.waitUntil("PayPal is opened again", () -> shadowOf(checkout).peekNextStartedActivityForResult() != null);
        Intent again = shadowOf(checkout).getNextStartedActivityForResult().intent;
        String paid = CheckoutApi.transactions(server).keySet().toArray(new String[0])[1];
        Activity payPalAgain = open(PayPalActivity.class, again);
        WebView webAgain = (WebView) payPalAgain.findViewById(R.id.webView);
        shadowOf(webAgain).getWebViewClient().shouldOverrideUrlLoading(webAgain, "https://shop.example/"
                + checkoutJson().get("id").getAsString() + "/offsite/return?transaction=" + paid + "&token=" + paid + "&PayerID=P7");
        shadowOf(checkout).receiveResult(again, shadowOf(payPalAgain).getResultCode(), shadowOf(payPalAgain).getResultIntent());
        tasksUntil("the order is placed", checkout::isFinishing);
        assertEquals(CheckoutReceiptActivity.class.getName(), shadowOf(checkout).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void promoCodeIsCheckedAgainstTheStoresDiscounts() {
        MerchantOrdersApi.install(server);
        MerchantOrdersApi.addDiscount(server, store, "Spring", "percent_off", "10").addProperty("code", "SPRING10");
        CheckoutCartActivity checkout = openSignedInCheckout(product("Green tea", "1250", 5), ADDRESS);
        RecyclerView rows = (RecyclerView) checkout.findViewById(R.id.recyclerView);

        applyPromoCode(rows, "WINTER");
        TestSupport.waitUntil("the code is refused", () -> context.getString(R.string.error_invalid_promo_code).equals(snackbar(checkout)));
        applyPromoCode(rows, "spring10");
        TestSupport.waitUntil("the discount is taken off", () -> "$11.25".equals(text(row(rows, R.id.txtTotal), R.id.txtTotal)));
        assertEquals("-$1.25", text(row(rows, R.id.txtDiscount), R.id.txtDiscount));
    }

    private static void applyPromoCode(RecyclerView rows, String code) {
        row(rows, R.id.promoCode).findViewById(R.id.promoCode).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Starts the screen as Android would; it is closed after the test. */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Signs a buyer in, with the address on file, and opens the product's checkout with the shop's pick-up chosen. */
    private CheckoutCartActivity openSignedInCheckout(Product product, String address) {
        server.data().addUser("anna", "anna@example.com", "secret");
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
        UserManager.getInstance().saveUserAddress(new Gson().fromJson(address, UserAddress.class));
        CheckoutCartActivity checkout = openCheckout(product);
        RecyclerView rows = (RecyclerView) checkout.findViewById(R.id.recyclerView);
        TestSupport.waitUntil("the address on file is used", () -> row(rows, R.id.txtSelectedShipping) != null);
        row(rows, R.id.txtSelectedShipping).performClick();
        AlertDialog shippingDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shippingDialog.getListView().getAdapter().getView(0, null, shippingDialog.getListView()).performClick();
        shippingDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("the shipping method is chosen", () -> "Pick up in the shop".equals(
                text(row(rows, R.id.txtSelectedShipping), R.id.txtSelectedShipping)));
        return checkout;
    }

    /**
     * Runs the main looper's tasks one at a time until the condition holds (15 seconds at most):
     * idling never ends while the checkout's loading overlay turns its spinner.
     */
    private static void tasksUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out waiting until " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).runOneTask();
            LockSupport.parkNanos(1000000);
        }
    }

    private static boolean refreshing(Activity activity) {
        return ((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout)).isRefreshing();
    }

    /** The one checkout, as the server shows it. */
    private JsonObject checkoutJson() {
        return CheckoutApi.checkouts(server).values().iterator().next();
    }

    private CheckoutCartActivity openCheckout(Product product) {
        CartManager.getInstance().addProductToCart(context, product, product.getVariations().get(0));
        TestSupport.waitUntil("the product is in a cart", () -> added.size() == 1);
        CheckoutCartActivity checkout = open(CheckoutCartActivity.class,
                CheckoutCartActivity.createIntent(context, added.get(0).getCart()));
        RecyclerView rows = (RecyclerView) checkout.findViewById(R.id.recyclerView);
        TestSupport.waitUntil("the checkout is shown", () -> row(rows, R.id.btnPlaceOrder) != null);
        return checkout;
    }

    private Product product(String title, String price, int quantity) {
        JsonObject product = new JsonObject();
        product.addProperty("id", server.data().newId());
        product.addProperty("title", title);
        product.add("store_id", store.get("id"));
        product.add("currency", store.get("currency"));
        product.addProperty("price", price);
        JsonObject variation = new JsonObject();
        variation.addProperty("id", server.data().newId());
        variation.addProperty("original_price", price);
        variation.addProperty("quantity", quantity);
        JsonArray variations = new JsonArray();
        variations.add(variation);
        product.add("variations", variations);
        server.data().products.put(product.get("id").getAsString(), product);
        return new Gson().fromJson(product, Product.class);
    }

    /** Answers the screen the checkout last started for a result, with the value under the key. */
    private static void returnResult(Activity activity, String key, Object value) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = new Intent();
        if (value instanceof String) {
            data.putExtra(key, (String) value);
        } else {
            data.putExtra(key, (android.os.Parcelable) value);
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    /** The shown row of the list that holds the view with that id, or null. */
    private static View row(RecyclerView list, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(id) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        return view == null ? null : ((TextView) view.findViewById(id)).getText().toString();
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
