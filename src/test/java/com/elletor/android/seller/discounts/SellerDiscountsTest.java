/*
 * Robolectric tests that drive the seller's discount screens against an in-process stub server,
 * covering listing, creating, editing, deleting and limiting a discount to picked products. Before
 * each test, setUp starts the server, installs the auth and merchant-order endpoints, seeds one
 * seller and store, and signs in. Each test seeds data on the server, opens screens through the
 * Screens rule, clicks views and uses waitUntil for asynchronous requests. It then checks both the
 * JSON the server stored and what the screens show. Results between screens are passed by hand:
 * the test takes a finished screen's result intent and gives it to the screen that started it with
 * receiveResult.
 */
package com.elletor.android.seller.discounts;

import static com.elletor.android.TestSupport.addProduct;
import static com.elletor.android.TestSupport.find;
import static com.elletor.android.TestSupport.layout;
import static com.elletor.android.TestSupport.snackbar;
import static com.elletor.android.TestSupport.textInList;
import static com.elletor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elletor.android.BaseDrawerActivity;
import com.elletor.android.R;
import com.elletor.android.TestSupport;
import com.elletor.android.merchant.MerchantDiscountActivity;
import com.elletor.android.merchant.MerchantDiscountApplicableActivity;
import com.elletor.android.merchant.MerchantDiscountsActivity;
import com.elletor.android.merchant.MerchantProductsPickerActivity;
import com.elletor.android.merchant.model.Discount;
import com.elletor.android.merchant.ui.fragment.DiscountsFragment;
import com.elletor.android.merchant.ui.fragment.ProductsPickerFragment;
import com.elletor.android.ui.widget.ElletorEditTextInput;
import com.elletor.stubserver.AuthApi;
import com.elletor.stubserver.MerchantOrdersApi;
import com.elletor.stubserver.StubServer;
import com.google.gson.Gson;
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
public class SellerDiscountsTest {

    /**
     * Starts, recreates and closes the activities the tests use. As a JUnit rule it wraps every
     * test method.
     */
    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();
    private StubServer server;
    private Application app;
    /**
     * Passed to addDiscount and addProduct so that seeded records belong to this store; storeId is
     * its id, used in the list screen's intent.
     */
    private JsonObject store;
    private String storeId;

    @Before
    public void setUp() throws Exception {
        // The server must be running before the endpoint sets are installed on it.
        server = StubServer.start();
        AuthApi.install(server);
        MerchantOrdersApi.install(server);
        app = RuntimeEnvironment.getApplication();
        // The user comes first because the store is created with the seller's id, and sign-in
        // reuses the same credentials and store id.
        JsonObject seller = server.data().addUser("seller", "seller@example.com", "secret");
        store = server.data().addStore(seller.get("id").getAsString(), "Corner Shop");
        storeId = store.get("id").getAsString();
        TestSupport.signInSeller("seller@example.com", "secret", storeId);
    }

    @Test
    public void listShowsUseAndValidityAndANewDiscountGoesOnTop() {
        JsonObject welcome = MerchantOrdersApi.addDiscount(server, store, "Welcome", "percent_off", "10");
        // The list is expected to render these fields. A use_count of 3 against a use_limit of 10
        // should read "Used 3 of 10 times", and a validity window that has already ended should
        // start with "Expired on".
        welcome.addProperty("use_limit", 10);
        welcome.addProperty("use_count", 3);
        welcome.addProperty("valid_from", "2020-01-01T00:00:00.00");
        welcome.addProperty("valid_to", "2020-01-31T23:59:59.00");
        MerchantDiscountsActivity list = openList();
        DiscountsFragment discounts = (DiscountsFragment) list.getFragmentManager().findFragmentByTag("discounts");
        // Index 0 of the fragment's data is the top row of the list.
        assertEquals("Welcome", discounts.getData().get(0).getTitle());
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerView);
        // Laying out the RecyclerView makes it bind rows, so that getChildAt(0) returns the first
        // row's view.
        layout(rows);
        View welcomeRow = rows.getChildAt(0);
        assertEquals("Used 3 of 10 times", ((TextView) welcomeRow.findViewById(R.id.usedSummary)).getText().toString());
        assertTrue(((TextView) welcomeRow.findViewById(R.id.validitySummary)).getText().toString().startsWith("Expired on"));

        list.findViewById(R.id.btnAdd).performClick();
        // Taking the started intent removes it from the queue; it is kept to deliver the add
        // screen's result back to the list further down.
        Intent addIntent = shadowOf(list).getNextStartedActivity();
        MerchantDiscountActivity add = screens.start(MerchantDiscountActivity.class, addIntent);
        RecyclerView form = (RecyclerView) add.findViewById(R.id.recyclerView);
        layout(form);
        ((ElletorEditTextInput) form.findViewById(R.id.editTextInput)).getEditText().setText("Spring sale");
        // The amount field has no unique id, so it is found by its hint, which for a percent
        // discount is the percent hint.
        field(form, add.getString(R.string.discount_type_percent_hint)).setText("15");
        add.findViewById(R.id.btnFab).performClick();
        // Saving goes through the server asynchronously, so the test waits until the screen
        // finishes itself.
        waitUntil("the discount is created", add::isFinishing);

        Discount created = shadowOf(add).getResultIntent().getParcelableExtra(MerchantDiscountActivity.DISCOUNT);
        JsonObject stored = MerchantOrdersApi.discount(created.getId());
        assertEquals("Spring sale", stored.get("title").getAsString());
        assertEquals("percent_off", stored.get("type").getAsString());
        assertEquals("15", stored.get("amount").getAsString());
        // No products were picked, so the new discount is expected to apply storewide, and
        // valid_from is filled in even though the form never set it.
        assertTrue(stored.get("storewide").getAsBoolean());
        assertNotNull(stored.get("valid_from"));

        // Handing over the result should insert the created discount above Welcome, at index 0.
        shadowOf(list).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        assertEquals("Spring sale", discounts.getData().get(0).getTitle());
        // The row summary joins the amount with the scope: 15 percent, storewide.
        assertNotNull(textInList(rows, "15% off everything in the store"));
    }

    @Test
    public void firstDiscountTakesThePlaceOfTheEmptyListText() {
        MerchantDiscountsActivity list = openList();
        // No discount is seeded, so the list starts empty and shows the empty text.
        View empty = list.findViewById(R.id.txtEmpty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        list.findViewById(R.id.btnAdd).performClick();
        Intent addIntent = shadowOf(list).getNextStartedActivity();
        // The discount is created directly on the server and converted to Discount with Gson,
        // skipping the form. The result intent then carries it the same way the form's result
        // does.
        Discount welcome = new Gson().fromJson(
                MerchantOrdersApi.addDiscount(server, store, "Welcome", "percent_off", "10"), Discount.class);

        shadowOf(list).receiveResult(addIntent, Activity.RESULT_OK,
                new Intent().putExtra(MerchantDiscountActivity.DISCOUNT, welcome));

        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.recyclerView).getVisibility());
    }

    @Test
    public void editRefusesAUseLimitBelowTheTimesUsedThenSaves() {
        JsonObject welcome = MerchantOrdersApi.addDiscount(server, store, "Welcome", "percent_off", "10");
        welcome.addProperty("use_limit", 10);
        welcome.addProperty("use_count", 3);
        MerchantDiscountActivity edit = openDiscount(openList(), "Welcome");
        RecyclerView form = (RecyclerView) edit.findViewById(R.id.recyclerView);
        // Choosing money off swaps the amount field's hint to the money hint with the currency.
        // The form is laid out again so the new field exists before it is looked up.
        textInList(form, edit.getString(R.string.discount_type_money_off)).performClick();
        layout(form);
        field(form, edit.getString(R.string.discount_type_money_hint, "USD")).setText("5");
        EditText uses = (EditText) form.findViewById(R.id.editNumber);
        // A limit of 2 is below the 3 uses already counted, so saving must be refused.
        uses.setText("2");
        edit.findViewById(R.id.btnFab).performClick();
        // Running the main looper lets the snackbar appear before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(edit.getString(R.string.discount_error_limit, 3), snackbar(edit));
        // Being refused means no PUT request reached the server.
        assertFalse(server.requests().toString().contains("PUT"));

        // A limit of 5 is at least 3, so this save goes through.
        uses.setText("5");
        edit.findViewById(R.id.btnFab).performClick();
        waitUntil("the discount is saved", edit::isFinishing);
        JsonObject stored = MerchantOrdersApi.discount(welcome.get("id").getAsString());
        assertEquals("money_off", stored.get("type").getAsString());
        // The 5 entered for money off is stored as "500", an amount in hundredths.
        assertEquals("500", stored.get("amount").getAsString());
        assertEquals(5, stored.get("use_limit").getAsInt());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    @Test
    public void deleteAfterConfirmationRemovesItFromTheList() {
        JsonObject welcome = MerchantOrdersApi.addDiscount(server, store, "Welcome", "percent_off", "10");
        MerchantDiscountsActivity list = openList();
        MerchantDiscountActivity edit = openDiscount(list, "Welcome");
        // openDiscount only peeked at this intent, so it is still queued and is taken here for
        // delivering the result later.
        Intent editIntent = shadowOf(list).getNextStartedActivity();
        shadowOf(edit).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the discount is deleted", edit::isFinishing);

        // The server returns null for a discount id that no longer exists.
        assertNull(MerchantOrdersApi.discount(welcome.get("id").getAsString()));
        assertEquals(MerchantDiscountActivity.RESULT_DELETED, shadowOf(edit).getResultCode());
        // The RESULT_DELETED code tells the list to drop the discount. Welcome was its only row,
        // so the data ends up empty.
        shadowOf(list).receiveResult(editIntent, MerchantDiscountActivity.RESULT_DELETED, shadowOf(edit).getResultIntent());
        assertTrue(((DiscountsFragment) list.getFragmentManager().findFragmentByTag("discounts")).getData().isEmpty());
    }

    @Test
    public void discountAppliesToThePickedProducts() {
        MerchantDiscountActivity edit = openAppliesTo();
        RecyclerView form = (RecyclerView) edit.findViewById(R.id.recyclerView);
        // Tapping the applies-to row in openAppliesTo started this screen, and its intent is taken
        // here.
        Intent applicableIntent = shadowOf(edit).getNextStartedActivity();
        MerchantDiscountApplicableActivity applicable = screens.start(MerchantDiscountApplicableActivity.class,
                applicableIntent);

        pickVase(applicable);
        shadowOf(applicable).clickMenuItem(R.id.action_save);
        assertTrue(applicable.isFinishing());
        shadowOf(edit).receiveResult(applicableIntent, Activity.RESULT_OK, shadowOf(applicable).getResultIntent());
        // The returned result should put the picked product into the form.
        assertNotNull(textInList(form, "Vase"));
        edit.findViewById(R.id.btnFab).performClick();
        waitUntil("the discount is saved", edit::isFinishing);

        Discount saved = shadowOf(edit).getResultIntent().getParcelableExtra(MerchantDiscountActivity.DISCOUNT);
        JsonObject stored = MerchantOrdersApi.discount(saved.getId());
        // Picking a product should turn storewide off and store exactly one product, the Vase,
        // under applicable_to.
        assertFalse(stored.get("storewide").getAsBoolean());
        assertEquals(1, stored.getAsJsonObject("applicable_to").getAsJsonArray("products").size());
        assertEquals("Vase", stored.getAsJsonObject("applicable_to").getAsJsonArray("products").get(0)
                .getAsJsonObject().get("title").getAsString());
    }

    @Test
    public void editOfTheProductsOutlastsARecreatedScreenAndARowRemovedJustBeforeLeaving() {
        MerchantDiscountApplicableActivity applicable = screens.start(MerchantDiscountApplicableActivity.class,
                shadowOf(openAppliesTo()).getNextStartedActivity());
        pickVase(applicable);

        // Recreating the screen imitates a configuration change. The picked Vase must still be
        // listed afterwards.
        MerchantDiscountApplicableActivity recreated =
                (MerchantDiscountApplicableActivity) screens.of(applicable).recreate().get();
        RecyclerView rows = layout((RecyclerView) recreated.findViewById(R.id.recyclerView));
        assertNotNull(textInList(rows, "Vase"));
        recreated.onBackPressed();
        // With an unsaved edit, back shows a confirmation dialog instead of finishing. The
        // negative button keeps the screen open.
        assertFalse("the edit is not dropped without asking", recreated.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The row is removed and the screen closed straight away. The clock is then moved 400 ms
        // so delayed main-thread work queued by the removal runs after the screen is gone; the
        // test passes if that work throws nothing.
        rows.findContainingItemView(textInList(rows, "Vase")).findViewById(R.id.viewDelete).performClick();
        screens.close(recreated);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Opens the form of the store's discount "Welcome", the store selling a Mug and a Vase, and taps what it applies to. */
    private MerchantDiscountActivity openAppliesTo() {
        MerchantOrdersApi.addDiscount(server, store, "Welcome", "percent_off", "10");
        addProduct(server, store, "Mug", "1500", null);
        addProduct(server, store, "Vase", "1500", null);
        MerchantDiscountActivity edit = openDiscount(openList(), "Welcome");
        RecyclerView form = (RecyclerView) edit.findViewById(R.id.recyclerView);
        // The tap goes to the whole row that contains the applies-to label, found through that
        // label's text.
        form.findContainingItemView(textInList(form, edit.getString(R.string.discount_applies_to))).performClick();
        return edit;
    }

    /** Picks the Vase among the store's two products in the picker that the screen opens. */
    private void pickVase(MerchantDiscountApplicableActivity applicable) {
        applicable.findViewById(R.id.fabProduct).performClick();
        Intent pickerIntent = shadowOf(applicable).getNextStartedActivity();
        MerchantProductsPickerActivity picker = screens.start(MerchantProductsPickerActivity.class,
                pickerIntent);
        ProductsPickerFragment products = (ProductsPickerFragment) picker.getFragment();
        // The picker loads products asynchronously. Waiting for both of the store's two products
        // ensures the Vase row exists.
        waitUntil("the products are listed", () -> products.getObjects() != null && products.getObjects().size() == 2);
        RecyclerView productList = (RecyclerView) products.getView().findViewById(R.id.recyclerView);
        productList.findContainingItemView(textInList(productList, "Vase")).findViewById(R.id.checkBox).performClick();
        // Back is expected to finish the picker with the checked products as its result.
        picker.onBackPressed();
        assertTrue(picker.isFinishing());

        shadowOf(applicable).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    /**
     * Opens the discount list for the seller's store with the discounts drawer item. It waits only
     * until the fragment's data is non-null, which may still be an empty list.
     */
    private MerchantDiscountsActivity openList() {
        MerchantDiscountsActivity list = screens.start(MerchantDiscountsActivity.class,
                MerchantDiscountsActivity.createInstance(app, storeId, BaseDrawerActivity.NAVDRAWER_ITEM_DISCOUNTS));
        DiscountsFragment discounts = (DiscountsFragment) list.getFragmentManager().findFragmentByTag("discounts");
        waitUntil("the discounts are listed", () -> discounts.getData() != null);
        return list;
    }

    private MerchantDiscountActivity openDiscount(MerchantDiscountsActivity list, String title) {
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerView);
        rows.findContainingItemView(textInList(rows, title)).performClick();
        // Peeking leaves the intent queued, so a caller can still take it with
        // getNextStartedActivity to return a result.
        Intent intent = shadowOf(list).peekNextStartedActivity();
        MerchantDiscountActivity edit = screens.start(MerchantDiscountActivity.class, intent);
        // Laying out the form makes its fields exist for the lookups callers make next.
        layout((RecyclerView) edit.findViewById(R.id.recyclerView));
        return edit;
    }

    /** The text field of the form whose hint is the text. */
    private static EditText field(View view, String hint) {
        // String.valueOf turns a missing hint into the text "null" instead of throwing. The first
        // view that matches is the one returned.
        return (EditText) find(view, candidate -> candidate instanceof EditText
                && hint.equals(String.valueOf(((EditText) candidate).getHint())));
    }
}
