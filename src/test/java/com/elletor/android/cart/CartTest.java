package com.elletor.android.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.TestSupport;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.LoginApiHelper;
import com.elletor.android.api.event.CartAddItemEvent;
import com.elletor.android.consumer.manager.CartManager;
import com.elletor.android.consumer.ui.CartsActivity;
import com.elletor.android.consumer.ui.CheckoutCartActivity;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Product;
import com.elletor.android.model.Token;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
public class CartTest {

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
        for (Class<?> singleton : new Class<?>[]{CartManager.class, UserManager.class, LocaleManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        JsonObject seller = server.data().addUser("seller", "seller@example.com", "secret");
        store = server.data().addStore(seller.get("id").getAsString(), "Tea House");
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
    public void addToCartSeeCartsChangeQuantityRemoveItemAndCart() {
        Product tea = product("Green tea", variation("50 g", "1250", 10), variation("100 g", "2200", 10));
        Product pot = product("Teapot", variation(null, "3000", null));
        CartManager.getInstance().addProductToCart(context, tea, tea.getVariations().get(1));
        TestSupport.waitUntil("the tea is in a cart", () -> added.size() == 1);
        CartManager.getInstance().addProductToCart(context, pot, pot.getVariations().get(0));
        TestSupport.waitUntil("the pot is in the cart", () -> added.size() == 2);
        assertTrue(added.get(1).isSuccess());
        assertEquals(2, added.get(1).getCart().getItems().size());
        assertEquals(1, CartManager.getInstance().getCartCount());

        CartsActivity carts = open(CartsActivity.class, null);
        RecyclerView cartList = (RecyclerView) carts.findViewById(R.id.recyclerView);
        TestSupport.waitUntil("the cart is listed", () -> layout(cartList).getChildCount() == 1);
        View row = cartList.getChildAt(0);
        assertEquals("Tea House", text(row, R.id.txtStoreName));
        assertEquals("2 products | Total: $52", text(row, R.id.txtDetails));

        row.performClick();
        Intent toCart = shadowOf(carts).getNextStartedActivity();
        CheckoutCartActivity checkout = open(CheckoutCartActivity.class, toCart);
        RecyclerView lines = (RecyclerView) checkout.findViewById(R.id.recyclerView);
        TestSupport.waitUntil("the cart's lines are shown", () -> layout(lines).getChildCount() > 2);
        assertEquals("100 g", text(lines.getChildAt(0), R.id.txtVariation));
        assertEquals("Teapot", text(lines.getChildAt(1), R.id.txtName));

        lines.getChildAt(0).findViewById(R.id.spinnerQuantity).performClick();
        pickQuantity(3);
        TestSupport.waitUntil("the tea's quantity is 3", () -> "3".equals(text(layout(lines).getChildAt(0), R.id.spinnerQuantity)));
        assertEquals("$66", text(lines.getChildAt(0), R.id.txtPrice));

        lines.getChildAt(1).findViewById(R.id.spinnerQuantity).performClick();
        pickQuantity(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("the pot is removed", () -> layout(lines).getChildAt(1).findViewById(R.id.txtName) == null);
        assertEquals(1, cartJson().getAsJsonArray("items").size());

        shadowOf(checkout).clickMenuItem(R.id.action_delete);
        TestSupport.waitUntil("the cart is deleted", checkout::isFinishing);
        assertEquals(0, CartManager.getInstance().getCartCount());
        assertTrue(CheckoutApi.carts(server).isEmpty());
    }

    @Test
    public void stockLimitsWhatCanBeAddedAndTheQuantity() {
        Product tea = product("Green tea", variation("50 g", "1250", 2));
        CartManager.getInstance().addProductToCart(context, tea, tea.getVariations().get(0));
        TestSupport.waitUntil("the tea is in a cart", () -> added.size() == 1);
        CartManager.getInstance().addProductToCart(context, tea, tea.getVariations().get(0));
        TestSupport.waitUntil("the second tea is in the cart", () -> added.size() == 2);
        CartManager.getInstance().addProductToCart(context, tea, tea.getVariations().get(0));
        TestSupport.waitUntil("the third tea is refused", () -> added.size() == 3);
        assertTrue(added.get(1).isSuccess());
        assertEquals(2, added.get(1).getCart().getItems().get(0).getQuantity());

        CheckoutCartActivity checkout = open(CheckoutCartActivity.class,
                CheckoutCartActivity.createIntent(context, added.get(1).getCart()));
        CartUtil.displayAddToCartErrorMessage(checkout.findViewById(R.id.recyclerView), added.get(2).getError());
        assertEquals(context.getString(R.string.error_product_not_enough_in_stock), snackbar(checkout));

        RecyclerView lines = (RecyclerView) checkout.findViewById(R.id.recyclerView);
        TestSupport.waitUntil("the line is shown", () -> layout(lines).getChildCount() > 1);
        server.data().products.get(tea.getId()).getAsJsonArray("variations").get(0).getAsJsonObject()
                .addProperty("quantity", 1);
        lines.getChildAt(0).findViewById(R.id.spinnerQuantity).performClick();
        pickQuantity(2);
        TestSupport.waitUntil("the quantity falls to what is in stock",
                () -> "1".equals(text(layout(lines).getChildAt(0), R.id.spinnerQuantity)));
        assertEquals(1, cartJson().getAsJsonArray("items").get(0).getAsJsonObject().get("quantity").getAsInt());
    }

    @Test
    public void signingInMovesTheGuestsCartToTheAccount() {
        Product tea = product("Green tea", variation("50 g", "1250", 10));
        CartManager.getInstance().addProductToCart(context, tea, tea.getVariations().get(0));
        TestSupport.waitUntil("the tea is in a cart", () -> added.size() == 1);
        JsonObject buyer = server.data().addUser("anna", "anna@example.com", "secret");

        LoginApiHelper.login(context, "anna@example.com", "secret", new Callback<Token>() {
            @Override
            public void success(Token token, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                throw new AssertionError(error);
            }
        });
        TestSupport.waitUntil("the cart is the buyer's", () -> buyer.get("id").equals(cartJson().get("user_id")));
        CartManager.getInstance().clear();
        CartManager.getInstance().getCartList(context, true);
        TestSupport.waitUntil("the buyer's carts are fetched", () -> CartManager.getInstance().getCartCount() == 1);
        assertTrue(server.requests().contains("GET api.shop.example/v1.23/users/" + buyer.get("id").getAsString() + "/carts"));
    }

    @Test
    public void pricesShowInTheUsersCurrencyOrTheStoresWhenTheRateIsMissing() {
        TestSupport.waitUntil("the exchange rates are in", () -> LocaleManager.getInstance().getCurrencyRates() != null);
        Product tea = product("Green tea", variation("50 g", "1250", 10));
        CartManager.getInstance().addProductToCart(context, tea, tea.getVariations().get(0));
        TestSupport.waitUntil("the tea is in a cart", () -> added.size() == 1);

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("app_currency", "SEK").commit();
        CartsActivity carts = open(CartsActivity.class, null);
        RecyclerView cartList = (RecyclerView) carts.findViewById(R.id.recyclerView);
        TestSupport.waitUntil("the cart is listed", () -> layout(cartList).getChildCount() == 1);
        String details = text(cartList.getChildAt(0), R.id.txtDetails);
        assertTrue(details, details.contains("SEK") && details.contains("125") && !details.contains("$"));

        CheckoutCartActivity checkout = open(CheckoutCartActivity.class,
                CheckoutCartActivity.createIntent(context, added.get(0).getCart()));
        RecyclerView lines = (RecyclerView) checkout.findViewById(R.id.recyclerView);
        TestSupport.waitUntil("the checkout is shown", () -> layout(lines).getChildCount() > 2);
        View placeOrder = lines.getChildAt(lines.getChildCount() - 1);
        assertEquals(context.getString(R.string.label_checkout_real_amount, "$12.5"), text(placeOrder, R.id.txtRealAmount));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("app_currency", "JPY").commit();
        CartsActivity again = open(CartsActivity.class, null);
        RecyclerView againList = (RecyclerView) again.findViewById(R.id.recyclerView);
        TestSupport.waitUntil("the cart is listed", () -> layout(againList).getChildCount() == 1);
        assertEquals("1 product | Total: $12.5", text(againList.getChildAt(0), R.id.txtDetails));
    }

    /** Starts the screen as Android would; it is closed after the test. */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private Product product(String title, JsonObject... variations) {
        JsonObject product = new JsonObject();
        product.addProperty("id", server.data().newId());
        product.addProperty("title", title);
        product.add("store_id", store.get("id"));
        product.add("store_name", store.get("name"));
        product.add("currency", store.get("currency"));
        product.add("price", variations[0].get("original_price"));
        JsonArray list = new JsonArray();
        for (JsonObject variation : variations) {
            list.add(variation);
        }
        product.add("variations", list);
        server.data().products.put(product.get("id").getAsString(), product);
        return new Gson().fromJson(product, Product.class);
    }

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
        return CheckoutApi.carts(server).values().iterator().next();
    }

    private static void pickQuantity(int quantity) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.picker)).setValue(quantity);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String snackbar(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = (TextView) activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list;
    }
}
