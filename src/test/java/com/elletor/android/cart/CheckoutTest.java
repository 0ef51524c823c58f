/*
 * Walks through the checkout under Robolectric against a stub server that answers auth, checkout
 * and payment calls. The one store offers pick-up in SE and flat-rate post in US. Each test puts a
 * product into a cart through CartManager and takes the cart from the CartAddItemEvent that the
 * bus hands to onCartAddItem. It then opens CheckoutCartActivity on that cart. The tests click
 * rows in the checkout's recycler list. They answer the screens it starts for a result, either
 * directly or by running those screens and delivering their result back. They assert on snackbars,
 * row texts and the orders, checkouts and transactions the server recorded.
 */
package com.elletor.android.cart;

import static com.elletor.android.TestSupport.deliver;
import static com.elletor.android.TestSupport.id;
import static com.elletor.android.TestSupport.row;
import static com.elletor.android.TestSupport.rowWhere;
import static com.elletor.android.TestSupport.signIn;
import static com.elletor.android.TestSupport.snackbar;
import static com.elletor.android.TestSupport.snackbarGone;
import static com.elletor.android.TestSupport.text;
import static com.elletor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.elletor.android.EditShippingAddressActivity;
import com.elletor.android.R;
import com.elletor.android.TestSupport;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.event.CartAddItemEvent;
import com.elletor.android.consumer.manager.CartManager;
import com.elletor.android.consumer.ui.CheckoutCartActivity;
import com.elletor.android.consumer.ui.CheckoutReceiptActivity;
import com.elletor.android.consumer.ui.CreditCardActivity;
import com.elletor.android.consumer.ui.PayPalActivity;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Product;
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
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /**
     * The address used for signed-in buyers. Its country is SE, so only the pick-up option, which
     * is limited to SE, is offered. The PayPal test uses a copy without the phone.
     */
    private static final String ADDRESS = "{\"name\": \"Anna Berg\", \"line1\": \"Storgatan 1\", \"city\": \"Lund\","
            + " \"zip\": \"22350\", \"country\": \"SE\", \"phone\": \"+46701234567\"}";

    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();
    private final Application context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private JsonObject store;
    /**
     * Filled by onCartAddItem. openCheckout expects exactly one event, the one produced by its own
     * add.
     */
    private final List<CartAddItemEvent> added = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        AuthApi.install(server);
        CheckoutApi.install(server);
        PaymentApi.install(server);
        TestSupport.resetSingletons(CartManager.class, UserManager.class, LocaleManager.class);
        JsonObject seller = server.data().addUser("seller", "seller@example.com", "secret");
        store = server.data().addStore(id(seller), "Tea House");
        // Option 71 serves SE and option 72 serves US, so a buyer in SE sees only 71, as the guest
        // test asserts.
        store.add("shipping_alternatives", new JsonParser().parse("[{\"id\": \"71\", \"title\": \"Pick up in the shop\","
                + " \"pricing_type\": \"pick_up\", \"regions\": [\"SE\"]}, {\"id\": \"72\", \"title\": \"Post\","
                + " \"pricing_type\": \"flat\", \"price\": 0, \"regions\": [\"US\"]}]"));
        // Registering subscribes onCartAddItem to the bus. The unregister in tearDown keeps this
        // test instance from receiving events after it finishes.
        BusProvider.getInstance().register(this);
    }

    @After
    public void tearDown() {
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onCartAddItem(CartAddItemEvent event) {
        added.add(event);
    }

    @Test
    public void guestChecksOutAndGetsTheReceipt() throws Throwable {
        // A price of 0 and stock of 5 keep the cart free and in stock, so only missing buyer
        // details can block the order.
        CheckoutCartActivity checkout = openCheckout(product("Tea sample", "0", 5));
        RecyclerView rows = (RecyclerView) checkout.findViewById(R.id.recyclerView);

        clickIn(rows, R.id.btnPlaceOrder);
        // idle runs the queued main-looper work so the snackbar is up before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.error_checkout_no_email), snackbar(checkout));

        // Adding the e-mail opens a dialog with one text field, and the positive button saves its
        // contents.
        row(rows, R.id.addEmail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog emailDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) emailDialog.findViewById(R.id.editText)).setText("anna@example.com");
        emailDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the e-mail is shown", () -> "anna@example.com".equals(textIn(rows, R.id.txtEmail)));

        row(rows, R.id.addAddress).findViewById(R.id.layoutRow).performClick();
        // The address row starts its screen for a result. The intent is taken so the screen can be
        // run and its result delivered back under it.
        Intent toAddress = shadowOf(checkout).getNextStartedActivityForResult().intent;
        EditShippingAddressActivity address = screens.start(EditShippingAddressActivity.class, toAddress);
        ((EditText) address.findViewById(R.id.editName)).setText("Anna Berg");
        ((EditText) address.findViewById(R.id.editLine1)).setText("Storgatan 1");
        ((EditText) address.findViewById(R.id.editCity)).setText("Lund");
        ((EditText) address.findViewById(R.id.editZip)).setText("22350");
        // The first tap on the country starts loading the region data. Once that data is loaded,
        // the second tap opens the picker.
        address.findViewById(R.id.txtCountry).performClick();
        waitUntil("the countries are loaded", () -> LocaleManager.getInstance().getCLDRRegions(context) != null);
        address.findViewById(R.id.txtCountry).performClick();
        // Finds the index of SE in the country list the picker shows, so the picker's result can
        // name it.
        int sweden = 0;
        while (!"SE".equals(LocaleManager.getInstance().getCountriesList(context).get(sweden).getCode())) {
            sweden++;
        }
        // Answers the picker as if the user had chosen that index.
        shadowOf(address).receiveResult(shadowOf(address).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(ElletorPickerActivity.SELECTED_INDEX, sweden));
        shadowOf(address).clickMenuItem(R.id.action_save);
        assertTrue(address.isFinishing());
        // Saving finishes the address screen, and deliver passes its result to the checkout under
        // the intent that started it.
        deliver(checkout, toAddress, address);
        // The address row shows the name and first line joined by a comma.
        waitUntil("the address is shown", () -> "Anna Berg, Storgatan 1".equals(textIn(rows, R.id.txtSelectedAddress)));

        row(rows, R.id.txtSelectedShipping).performClick();
        AlertDialog shippingDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView methods = shippingDialog.getListView();
        // Only one method is offered, because the post option serves only US.
        assertEquals(1, methods.getAdapter().getCount());
        // Clicking the view the adapter builds for position 0 selects pick-up, and the positive
        // button confirms it.
        methods.getAdapter().getView(0, null, methods).performClick();
        shippingDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the shipping method is shown", () -> "Pick up in the shop".equals(textIn(rows, R.id.txtSelectedShipping)));

        clickIn(rows, R.id.noteCard);
        // The note screen is answered with a two-line note. Both the row and the placed order hold
        // it with the line break turned into a space.
        returnResult(checkout, "description", "Ring twice\nplease");
        waitUntil("the note is shown", () -> "Ring twice please".equals(textIn(rows, R.id.notePreview)));

        clickIn(rows, R.id.btnPlaceOrder);
        // A placed order finishes the checkout, and the first order on the server is read as the
        // one just placed.
        waitUntil("the order is placed", checkout::isFinishing);
        JsonObject order = CheckoutApi.orders(server).values().iterator().next();
        assertEquals("anna@example.com", order.get("email").getAsString());
        assertEquals("Ring twice please", order.get("note").getAsString());

        // The receipt is the activity the checkout started last before finishing.
        Intent receipt = shadowOf(checkout).getNextStartedActivity();
        Activity receiptActivity = screens.start(CheckoutReceiptActivity.class, receipt);
        assertEquals("Thank you, Anna!", text(receiptActivity.getWindow().getDecorView(), R.id.txtThankYou));
        assertEquals("Tea House", text(receiptActivity.getWindow().getDecorView(), R.id.txtStoreName));
    }

    @Test
    public void placingAnOrderShowsWhyTheServerRefusedIt() {
        Product tea = product("Tea sample", "0", 5);
        CheckoutCartActivity checkout = openSignedInCheckout(tea, ADDRESS);
        RecyclerView rows = (RecyclerView) checkout.findViewById(R.id.recyclerView);
        // Takes the product's live variation from the server data so its stock and price can
        // change while the checkout is open.
        JsonObject variation = server.data().products.get(tea.getId()).getAsJsonArray("variations").get(0).getAsJsonObject();

        // With no stock left, placing the order gets the not-enough-in-stock refusal.
        variation.addProperty("quantity", 0);
        clickIn(rows, R.id.btnPlaceOrder);
        waitUntil("the refusal is shown", () -> context.getString(R.string.error_cart_not_enough_in_stock).equals(snackbar(checkout)));
        // Waits for the snackbar to go so the next wait cannot match the old message.
        snackbarGone(checkout);

        variation.addProperty("quantity", 5);
        // Stock is back, but the price now differs from the 0 the cart was built with, so the
        // server reports the cart as out of date.
        variation.addProperty("original_price", "100");
        clickIn(rows, R.id.btnPlaceOrder);
        waitUntil("the second refusal is shown", () -> context.getString(R.string.error_cart_out_of_date).equals(snackbar(checkout)));
        // Neither refusal created an order.
        assertEquals(0, CheckoutApi.orders(server).size());
    }

    @Test
    public void backingOutOfTheAddressScreenKeepsTheAddressAndShipping() {
        CheckoutCartActivity checkout = openSignedInCheckout(product("Tea sample", "0", 5), ADDRESS);
        RecyclerView rows = (RecyclerView) checkout.findViewById(R.id.recyclerView);

        row(rows, R.id.txtSelectedAddress).findViewById(R.id.layoutRow).performClick();
        Intent toAddress = shadowOf(checkout).getNextStartedActivityForResult().intent;
        assertEquals(EditShippingAddressActivity.class.getName(), toAddress.getComponent().getClassName());
        // Cancelling with no data must leave everything as it was: no refresh running, and
        // shipping 71 and the address on file still on the server's checkout.
        shadowOf(checkout).receiveResult(toAddress, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(refreshing(checkout));
        assertEquals("71", checkoutJson().get("shipping_method_id").getAsString());
        assertEquals("Storgatan 1", checkoutJson().getAsJsonObject("shipping_address").get("line1").getAsString());
    }

    @Test
    public void cardIsCheckedTokenizedAndChargedOnlyWhenPaymentsAreAccepted() {
        // Offering only this card alternative makes its row appear on the checkout.
        store.add("payment_alternatives", new JsonParser().parse("[{\"id\": \"stripe\"}]"));
        CheckoutCartActivity checkout = openSignedInCheckout(product("Green tea", "1250", 5), ADDRESS);
        RecyclerView rows = (RecyclerView) checkout.findViewById(R.id.recyclerView);
        clickIn(rows, R.id.layoutStripe);
        Intent toCard = shadowOf(checkout).getNextStartedActivityForResult().intent;
        Activity card = screens.start(CreditCardActivity.class, toCard);

        // Pressing done with every field empty gives the empty-card error.
        shadowOf(card).clickMenuItem(R.id.action_done);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.error_empty_card), snackbar(card));
        snackbarGone(card);
        ((EditText) card.findViewById(R.id.editCard)).setText("4242424242424241");
        ((EditText) card.findViewById(R.id.editExpirationDate)).setText("12/30");
        ((EditText) card.findViewById(R.id.editCVC)).setText("123");
        ((EditText) card.findViewById(R.id.editPostalCode)).setText("22350");
        shadowOf(card).clickMenuItem(R.id.action_done);
        shadowOf(Looper.getMainLooper()).idle();
        // This number differs from the one accepted below only in its last digit, and it is
        // refused as invalid.
        assertEquals(context.getString(R.string.error_invalid_card_number), snackbar(card));

        ((EditText) card.findViewById(R.id.editCard)).setText("4242424242424242");
        shadowOf(card).clickMenuItem(R.id.action_done);
        // The card screen finishes once the card is tokenized.
        waitUntil("the card is tokenized", card::isFinishing);
        snackbarGone(card);
        deliver(checkout, toCard, card);
        // The checkout masks the card as three groups of four bullets and shows only its last four
        // digits.
        waitUntil("the card is on the checkout", () -> "\u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 4242"
                .equals(textIn(rows, R.id.labelStripe)));

        clickIn(rows, R.id.btnPlaceOrder);
        // PaymentApi has not yet been told to accept payments, so the charge is declined and no
        // order is made.
        waitUntil("the decline is shown", () -> "Your card was declined".equals(snackbar(checkout)));
        assertEquals(0, CheckoutApi.orders(server).size());

        // From here on charges go through, so the next attempt on the same checkout places the
        // order.
        PaymentApi.acceptPayments(server);
        clickIn(rows, R.id.btnPlaceOrder);
        waitUntil("the order is placed", checkout::isFinishing);
        Activity receipt = screens.start(CheckoutReceiptActivity.class, shadowOf(checkout).getNextStartedActivity());
        assertEquals("Thank you, Anna!", text(receipt.getWindow().getDecorView(), R.id.txtThankYou));
    }

    @Test
    public void payPalNeedsAPhoneThenSendsTheBuyerToPayPalAndBackOnCancelAndPlacesTheOrderOnReturn() {
        store.add("payment_alternatives", new JsonParser().parse("[{\"id\": \"paypal\"}]"));
        // The address on file has no phone, and a PayPal order requires one.
        JsonObject noPhone = new JsonParser().parse(ADDRESS).getAsJsonObject();
        noPhone.remove("phone");
        CheckoutCartActivity checkout = openSignedInCheckout(product("Green tea", "1250", 5), noPhone.toString());
        RecyclerView rows = (RecyclerView) checkout.findViewById(R.id.recyclerView);
        clickIn(rows, R.id.layoutPaypal);
        // Choosing PayPal refreshes the checkout. Waiting for the spinner to stop keeps the order
        // from being placed during the refresh.
        waitUntil("PayPal is chosen", () -> !refreshing(checkout));
        clickIn(rows, R.id.btnPlaceOrder);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.error_cart_required_phone), snackbar(checkout));

        row(rows, R.id.txtSelectedAddress).findViewById(R.id.layoutRow).performClick();
        // The address screen is answered with the full address, phone included, as a parcelable
        // under RESULT_ADDRESS.
        returnResult(checkout, "RESULT_ADDRESS", new Gson().fromJson(ADDRESS, UserAddress.class));
        waitUntil("the phone is on the checkout", () -> !refreshing(checkout));
        clickIn(rows, R.id.btnPlaceOrder);
        waitUntil("PayPal is opened", () -> shadowOf(checkout).peekNextStartedActivityForResult() != null);
        Intent toPayPal = shadowOf(checkout).getNextStartedActivityForResult().intent;
        // Placing the order made one transaction on the server, and its key is the token PayPal's
        // page is loaded with.
        String transaction = CheckoutApi.transactions(server).keySet().iterator().next();
        Activity payPal = screens.start(PayPalActivity.class, toPayPal);
        WebView web = (WebView) payPal.findViewById(R.id.webView);
        assertEquals("https://www.paypal.com/checkoutnow?token=" + transaction, shadowOf(web).getLastLoadedUrl());

        // Simulates the web view reaching the shop's cancel address for this checkout and
        // transaction. The PayPal screen catches it and sets its canceled result.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://shop.example/"
                + id(checkoutJson()) + "/offsite/cancel?transaction=" + transaction);
        assertEquals(PayPalActivity.RESULT_PAYPAL_CANCELED, shadowOf(payPal).getResultCode());
        deliver(checkout, toPayPal, payPal);
        // Delivering the canceled result makes the app tell the server, which marks the
        // transaction cancelled. Still no order exists.
        waitUntil("the server is told", () -> "cancelled".equals(
                CheckoutApi.transactions(server).get(transaction).get("status").getAsString()));
        assertEquals(0, CheckoutApi.orders(server).size());

        PaymentApi.acceptPayments(server);
        clickIn(rows, R.id.btnPlaceOrder);
        waitUntil("PayPal is opened again", () -> shadowOf(checkout).peekNextStartedActivityForResult() != null);
        Intent again = shadowOf(checkout).getNextStartedActivityForResult().intent;
        // The second attempt makes a new transaction. The second key is taken, on the assumption
        // that the map lists transactions in the order they were made.
        String paid = CheckoutApi.transactions(server).keySet().toArray(new String[0])[1];
        Activity payPalAgain = screens.start(PayPalActivity.class, again);
        WebView webAgain = (WebView) payPalAgain.findViewById(R.id.webView);
        // The return address, with the transaction as the token and a payer id, ends the PayPal
        // screen as a success.
        shadowOf(webAgain).getWebViewClient().shouldOverrideUrlLoading(webAgain, "https://shop.example/"
                + id(checkoutJson()) + "/offsite/return?transaction=" + paid + "&token=" + paid + "&PayerID=P7");
        // The checkout's loading overlay then turns its spinner until the order is placed, so frames
        // must come only as time passes (see TestSupport.waitUntil)
        ShadowChoreographer.setPaused(true);
        deliver(checkout, again, payPalAgain);
        waitUntil("the order is placed", checkout::isFinishing);
        assertEquals(CheckoutReceiptActivity.class.getName(), shadowOf(checkout).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void promoCodeIsCheckedAgainstTheStoresDiscounts() {
        MerchantOrdersApi.install(server);
        // A 10 percent-off discount with the code SPRING10. The lowercase spring10 is accepted
        // below, so codes match regardless of case.
        MerchantOrdersApi.addDiscount(server, store, "Spring", "percent_off", "10").addProperty("code", "SPRING10");
        CheckoutCartActivity checkout = openSignedInCheckout(product("Green tea", "1250", 5), ADDRESS);
        RecyclerView rows = (RecyclerView) checkout.findViewById(R.id.recyclerView);

        // A code the store does not have is refused with a snackbar.
        applyPromoCode(rows, "WINTER");
        waitUntil("the code is refused", () -> context.getString(R.string.error_invalid_promo_code).equals(snackbar(checkout)));
        applyPromoCode(rows, "spring10");
        // 1250 cents is $12.50, and 10 percent off is $1.25, so the asserted total of $11.25 has
        // pick-up adding nothing.
        waitUntil("the discount is taken off", () -> "$11.25".equals(textIn(rows, R.id.txtTotal)));
        assertEquals("-$1.25", textIn(rows, R.id.txtDiscount));
    }

    /**
     * Opens the promo-code dialog, types the code and confirms. It does not wait, so callers poll
     * for the outcome.
     */
    private static void applyPromoCode(RecyclerView rows, String code) {
        clickIn(rows, R.id.promoCode);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Signs a buyer in, with the address on file, and opens the product's checkout with the shop's pick-up chosen. */
    private CheckoutCartActivity openSignedInCheckout(Product product, String address) {
        // Creates the buyer on the server and signs in, so the address can be saved for a
        // signed-in user.
        server.data().addUser("anna", "anna@example.com", "secret");
        signIn("anna@example.com", "secret");
        assertTrue(UserManager.getInstance().hasUser());
        // Saved through UserManager as the address on file, which the checkout then applies.
        UserManager.getInstance().saveUserAddress(new Gson().fromJson(address, UserAddress.class));
        CheckoutCartActivity checkout = openCheckout(product);
        RecyclerView rows = (RecyclerView) checkout.findViewById(R.id.recyclerView);
        // The shipping row has text once the checkout has applied the saved address.
        waitUntil("the address on file is used", () -> textIn(rows, R.id.txtSelectedShipping) != null);
        row(rows, R.id.txtSelectedShipping).performClick();
        AlertDialog shippingDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 0 is pick-up, the only option an SE address gets.
        shippingDialog.getListView().getAdapter().getView(0, null, shippingDialog.getListView()).performClick();
        shippingDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the shipping method is chosen", () -> "Pick up in the shop".equals(textIn(rows, R.id.txtSelectedShipping)));
        return checkout;
    }

    private static boolean refreshing(Activity activity) {
        // True while the checkout's swipe layout shows its refresh spinner. The tests use this to
        // tell that a change is still being applied.
        return ((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout)).isRefreshing();
    }

    /** The one checkout, as the server shows it. */
    private JsonObject checkoutJson() {
        // Takes the first value; each test opens only one checkout.
        return CheckoutApi.checkouts(server).values().iterator().next();
    }

    private CheckoutCartActivity openCheckout(Product product) {
        // Adds the first variation. The resulting cart arrives through the bus event, not as a
        // return value.
        CartManager.getInstance().addProductToCart(context, product, product.getVariations().get(0));
        waitUntil("the product is in a cart", () -> added.size() == 1);
        CheckoutCartActivity checkout = screens.start(CheckoutCartActivity.class,
                CheckoutCartActivity.createIntent(context, added.get(0).getCart()));
        RecyclerView rows = (RecyclerView) checkout.findViewById(R.id.recyclerView);
        // The place-order button has text once the cart's rows are bound, so callers can work with
        // the list.
        waitUntil("the checkout is shown", () -> textIn(rows, R.id.btnPlaceOrder) != null);
        return checkout;
    }

    /**
     * Adds a product with one variation at the same price and the given stock. It then converts
     * the server JSON into the app's Product model so CartManager can take it.
     */
    private Product product(String title, String price, int quantity) {
        JsonObject product = TestSupport.addProduct(server, store, title, price, null);
        JsonObject variation = new JsonObject();
        variation.addProperty("id", server.data().newId());
        variation.addProperty("original_price", price);
        variation.addProperty("quantity", quantity);
        JsonArray variations = new JsonArray();
        variations.add(variation);
        product.add("variations", variations);
        return new Gson().fromJson(product, Product.class);
    }

    /** Answers the screen the checkout last started for a result, with the value under the key. */
    private static void returnResult(Activity activity, String key, Object value) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = new Intent();
        // Strings and parcelables need different putExtra overloads. Any other value must be a
        // Parcelable, or the cast throws ClassCastException.
        if (value instanceof String) {
            data.putExtra(key, (String) value);
        } else {
            data.putExtra(key, (android.os.Parcelable) value);
        }
        // Replies RESULT_OK to the intent the activity last started for a result.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    /** Clicks the view with that id in the list's first row that holds it. */
    private static void clickIn(RecyclerView rows, int id) {
        row(rows, id).findViewById(id).performClick();
    }

    /** The text of the view with that id in the list's first row that holds it, or null while none does. */
    private static String textIn(RecyclerView rows, int id) {
        return text(rowWhere(rows, row -> row.findViewById(id) != null), id);
    }
}
