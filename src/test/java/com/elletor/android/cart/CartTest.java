/*
 * Exercises the cart flow from CartManager through CartsActivity and CheckoutCartActivity against
 * a stub checkout API. Products are built as JSON in the stub store, turned into Product objects
 * with Gson and added through CartManager. Each add is answered by a CartAddItemEvent on the bus,
 * which onCartAddItem collects in order, so tests wait on the list's size. setUp resets the cart,
 * user and locale singletons and registers the test on the bus, and tearDown unregisters it.
 * Prices are given in cents, as the shown totals bear out.
 */
package com.elletor.android.cart;

import static com.elletor.android.TestSupport.id;
import static com.elletor.android.TestSupport.layout;
import static com.elletor.android.TestSupport.row;
import static com.elletor.android.TestSupport.signIn;
import static com.elletor.android.TestSupport.snackbar;
import static com.elletor.android.TestSupport.text;
import static com.elletor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.NumberPicker;

import com.elletor.android.R;
import com.elletor.android.TestSupport;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.event.CartAddItemEvent;
import com.elletor.android.consumer.manager.CartManager;
import com.elletor.android.consumer.ui.CartsActivity;
import com.elletor.android.consumer.ui.CheckoutCartActivity;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Product;
import com.elletor.android.util.CartUtil;
import com.elletor.stubserver.AuthApi;
import com.elletor.stubserver.CheckoutApi;
import com.elletor.stubserver.StubServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CartTest {

    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();
    private final Application context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private JsonObject store;
    /**
     * Filled in arrival order by onCartAddItem; tests read each add's outcome by index, so the
     * index follows the order of the adds.
     */
    private final List<CartAddItemEvent> added = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        AuthApi.install(server);
        CheckoutApi.install(server);
        // Reset so that no cart, user or locale state from an earlier test carries over.
        TestSupport.resetSingletons(CartManager.class, UserManager.class, LocaleManager.class);
        JsonObject seller = server.data().addUser("seller", "seller@example.com", "secret");
        store = server.data().addStore(id(seller), "Tea House");
        // Registered before any add, since an event posted earlier would be missed and the waits
        // on added.size() would never end.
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
    public void addToCartSeeCartsChangeQuantityRemoveItemAndCart() {
        // Two variations with ten in stock each; the 100 g one at 2200 is the one added.
        Product tea = product("Green tea", variation("50 g", "1250", 10), variation("100 g", "2200", 10));
        // A null quantity makes the teapot's only variation unlimited, as variation() sets it.
        Product pot = product("Teapot", variation(null, "3000", null));
        CartManager.getInstance().addProductToCart(context, tea, tea.getVariations().get(1));
        waitUntil("the tea is in a cart", () -> added.size() == 1);
        CartManager.getInstance().addProductToCart(context, pot, pot.getVariations().get(0));
        waitUntil("the pot is in the cart", () -> added.size() == 2);
        assertTrue(added.get(1).isSuccess());
        // Both products come from the same store and end up in one cart, so the cart holds two
        // items while the count of carts stays at one.
        assertEquals(2, added.get(1).getCart().getItems().size());
        assertEquals(1, CartManager.getInstance().getCartCount());

        CartsActivity carts = screens.start(CartsActivity.class, null);
        RecyclerView cartList = (RecyclerView) carts.findViewById(R.id.recyclerView);
        waitUntil("the cart is listed", () -> layout(cartList).getChildCount() == 1);
        View row = cartList.getChildAt(0);
        assertEquals("Tea House", text(row, R.id.txtStoreName));
        // 2200 for the tea plus 3000 for the pot is 5200 cents, shown as $52.
        assertEquals("2 products | Total: $52", text(row, R.id.txtDetails));

        row.performClick();
        // Clicking the row starts the checkout, and the shadow's next started intent carries the
        // cart into the new screen.
        CheckoutCartActivity checkout = screens.start(CheckoutCartActivity.class, shadowOf(carts).getNextStartedActivity());
        RecyclerView lines = (RecyclerView) checkout.findViewById(R.id.recyclerView);
        // More than two rows: the two item lines come first, and further rows such as the real
        // amount follow.
        waitUntil("the cart's lines are shown", () -> layout(lines).getChildCount() > 2);
        assertEquals("100 g", text(lines.getChildAt(0), R.id.txtVariation));
        assertEquals("Teapot", text(lines.getChildAt(1), R.id.txtName));

        lines.getChildAt(0).findViewById(R.id.spinnerQuantity).performClick();
        // Three teas at 2200 make 6600 cents, which the line must show as $66.
        pickQuantity(3);
        waitUntil("the tea's quantity is 3", () -> "3".equals(text(layout(lines).getChildAt(0), R.id.spinnerQuantity)));
        assertEquals("$66", text(lines.getChildAt(0), R.id.txtPrice));

        lines.getChildAt(1).findViewById(R.id.spinnerQuantity).performClick();
        // Picking zero asks for confirmation, and confirming must remove the pot from the cart on
        // the server as well.
        pickQuantity(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the pot is gone, row 1 is no longer an item line and has no txtName.
        waitUntil("the pot is removed", () -> layout(lines).getChildAt(1).findViewById(R.id.txtName) == null);
        assertEquals(1, cartJson().getAsJsonArray("items").size());

        // Deleting from the menu must finish the checkout screen and empty both the local cart
        // count and the server's carts.
        shadowOf(checkout).clickMenuItem(R.id.action_delete);
        waitUntil("the cart is deleted", checkout::isFinishing);
        assertEquals(0, CartManager.getInstance().getCartCount());
        assertTrue(CheckoutApi.carts(server).isEmpty());
    }

    @Test
    public void stockLimitsWhatCanBeAddedAndTheQuantity() {
        // Only two in stock: the first two adds must succeed and raise the line to quantity 2,
        // while the third must come back with an error.
        Product tea = product("Green tea", variation("50 g", "1250", 2));
        CartManager.getInstance().addProductToCart(context, tea, tea.getVariations().get(0));
        waitUntil("the tea is in a cart", () -> added.size() == 1);
        CartManager.getInstance().addProductToCart(context, tea, tea.getVariations().get(0));
        waitUntil("the second tea is in the cart", () -> added.size() == 2);
        CartManager.getInstance().addProductToCart(context, tea, tea.getVariations().get(0));
        waitUntil("the third tea is refused", () -> added.size() == 3);
        assertTrue(added.get(1).isSuccess());
        assertEquals(2, added.get(1).getCart().getItems().get(0).getQuantity());

        CheckoutCartActivity checkout = screens.start(CheckoutCartActivity.class,
                CheckoutCartActivity.createIntent(context, added.get(1).getCart()));
        // Shows the refused add's error on the checkout list, and idling the main looper lets the
        // snackbar appear before it is read.
        CartUtil.displayAddToCartErrorMessage(checkout.findViewById(R.id.recyclerView), added.get(2).getError());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.error_product_not_enough_in_stock), snackbar(checkout));

        RecyclerView lines = (RecyclerView) checkout.findViewById(R.id.recyclerView);
        waitUntil("the line is shown", () -> layout(lines).getChildCount() > 1);
        // Stock on the server drops to 1 after the cart is shown, so a pick of 2 must be cut to
        // what the server has, not to the stock in the app's Product.
        server.data().products.get(tea.getId()).getAsJsonArray("variations").get(0).getAsJsonObject()
                .addProperty("quantity", 1);
        lines.getChildAt(0).findViewById(R.id.spinnerQuantity).performClick();
        pickQuantity(2);
        waitUntil("the quantity falls to what is in stock",
                () -> "1".equals(text(layout(lines).getChildAt(0), R.id.spinnerQuantity)));
        assertEquals(1, cartJson().getAsJsonArray("items").get(0).getAsJsonObject().get("quantity").getAsInt());
    }

    @Test
    public void signingInMovesTheGuestsCartToTheAccount() {
        Product tea = product("Green tea", variation("50 g", "1250", 10));
        // Added before anyone signs in, so the cart starts out as a guest's.
        CartManager.getInstance().addProductToCart(context, tea, tea.getVariations().get(0));
        waitUntil("the tea is in a cart", () -> added.size() == 1);
        JsonObject buyer = server.data().addUser("anna", "anna@example.com", "secret");

        signIn("anna@example.com", "secret");
        // The stub's cart must now name the buyer as its owner.
        waitUntil("the cart is the buyer's", () -> buyer.get("id").equals(cartJson().get("user_id")));
        // Clearing the local carts means the count of one below can come only from the fetch, and
        // the request log must show that the fetch went to the buyer's carts.
        CartManager.getInstance().clear();
        CartManager.getInstance().getCartList(context, true);
        waitUntil("the buyer's carts are fetched", () -> CartManager.getInstance().getCartCount() == 1);
        assertTrue(server.requests().contains("GET api.shop.example/v1.23/users/" + id(buyer) + "/carts"));
    }

    @Test
    public void pricesShowInTheUsersCurrencyOrTheStoresWhenTheRateIsMissing() {
        // The rates must be loaded before the cart is shown, or the currency choice below has
        // nothing to convert with.
        waitUntil("the exchange rates are in", () -> LocaleManager.getInstance().getCurrencyRates() != null);
        Product tea = product("Green tea", variation("50 g", "1250", 10));
        CartManager.getInstance().addProductToCart(context, tea, tea.getVariations().get(0));
        waitUntil("the tea is in a cart", () -> added.size() == 1);

        // commit writes synchronously, so the screen started next already reads SEK.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("app_currency", "SEK").commit();
        CartsActivity carts = screens.start(CartsActivity.class, null);
        RecyclerView cartList = (RecyclerView) carts.findViewById(R.id.recyclerView);
        waitUntil("the cart is listed", () -> layout(cartList).getChildCount() == 1);
        String details = text(cartList.getChildAt(0), R.id.txtDetails);
        // Only the currency code and digits are checked, as the amount depends on the stub's rate;
        // no dollar sign may remain.
        assertTrue(details, details.contains("SEK") && details.contains("125") && !details.contains("$"));

        CheckoutCartActivity checkout = screens.start(CheckoutCartActivity.class,
                CheckoutCartActivity.createIntent(context, added.get(0).getCart()));
        RecyclerView lines = (RecyclerView) checkout.findViewById(R.id.recyclerView);
        waitUntil("the checkout is shown", () -> layout(lines).getChildCount() > 2);
        // The checkout must still state the real amount in the store's dollars: 1250 cents as
        // $12.5.
        assertEquals(context.getString(R.string.label_checkout_real_amount, "$12.5"),
                text(row(lines, R.id.txtRealAmount), R.id.txtRealAmount));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("app_currency", "JPY").commit();
        CartsActivity again = screens.start(CartsActivity.class, null);
        RecyclerView againList = (RecyclerView) again.findViewById(R.id.recyclerView);
        waitUntil("the cart is listed", () -> layout(againList).getChildCount() == 1);
        // With JPY chosen, the total must come out in the store's own dollars, $12.5 for 1250
        // cents.
        assertEquals("1 product | Total: $12.5", text(againList.getChildAt(0), R.id.txtDetails));
    }

    /**
     * Needs at least one variation, since the first one's price becomes the product's own; the
     * given variations then replace the product's list, and the store's name is copied onto the
     * product before Gson builds it.
     */
    private Product product(String title, JsonObject... variations) {
        JsonObject product = TestSupport.addProduct(server, store, title, variations[0].get("original_price").getAsString(), null);
        product.add("store_name", store.get("name"));
        JsonArray list = new JsonArray();
        for (JsonObject variation : variations) {
            list.add(variation);
        }
        product.add("variations", list);
        return new Gson().fromJson(product, Product.class);
    }

    /**
     * Each variation gets a fresh id from the stub; a null title or quantity is written as a JSON
     * null, and a null quantity also marks the variation unlimited.
     */
    private JsonObject variation(String title, String price, Integer quantity) {
        JsonObject variation = new JsonObject();
        variation.addProperty("id", server.data().newId());
        variation.addProperty("title", title);
        variation.addProperty("original_price", price);
        variation.addProperty("quantity", quantity);
        variation.addProperty("unlimited", quantity == null);
        return variation;
    }

    /** The store's one cart, as the server has it. */
    private JsonObject cartJson() {
        // Takes whichever cart the server lists first, so it is meant for tests holding a single
        // cart; with no cart, next() throws NoSuchElementException.
        return CheckoutApi.carts(server).values().iterator().next();
    }

    /**
     * Sets the picker in the newest dialog and confirms it, then idles the main looper so that
     * work posted by the confirmation runs before the caller checks the rows.
     */
    private static void pickQuantity(int quantity) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.picker)).setValue(quantity);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
