package com.elletor.android.seller;

import static com.elletor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.api.LoginApiHelper;
import com.elletor.android.manager.PricingManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.CropActivity;
import com.elletor.android.merchant.MerchantTermsActivity;
import com.elletor.android.merchant.MerchantTermsPreviewActivity;
import com.elletor.android.merchant.MerchantProductsPickerActivity;
import com.elletor.android.merchant.RegionsPickerActivity;
import com.elletor.android.merchant.ShippingExceptionActivity;
import com.elletor.android.merchant.StoreSettingsActivity;
import com.elletor.android.merchant.StoreSettingsTaxActivity;
import com.elletor.android.merchant.StoreShippingActivity;
import com.elletor.android.merchant.StoreShippingEditActivity;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.merchant.model.terms.Option;
import com.elletor.android.model.Token;
import com.elletor.android.storefronts.StorefrontEditDescriptionActivity;
import com.elletor.android.ui.picker.ElletorPickerActivity;
import com.elletor.stubserver.AuthApi;
import com.elletor.stubserver.CheckoutApi;
import com.elletor.stubserver.MerchantApi;
import com.elletor.stubserver.StubServer;
import com.google.gson.JsonArray;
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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
public class StoreSettingsTest {

    private StubServer server;
    private Application app;
    private JsonObject store;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        AuthApi.install(server);
        MerchantApi.install(server);
        app = RuntimeEnvironment.getApplication();
        JsonObject user = server.data().addUser("sam", "sam@example.com", "secret");
        store = server.data().addStore(user.get("id").getAsString(), "Sam's Mugs");
        store.addProperty("currency", "SEK");
        store.addProperty("country", "SE");
        store.addProperty("short_description", "Mugs");
        store.add("payment_alternatives", new JsonParser().parse(
                "[{\"id\": \"paypal\", \"extras\": {\"email\": \"old@example.com\"}}]"));
        signIn();
    }

    @Test
    public void nameIsSavedAndShown() {
        StoreSettingsActivity settings = open();

        row(list(settings), "Sam's Mugs").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Sam's Cups");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil("the name is shown", () -> shows(list(settings), "Sam's Cups"));
        assertEquals("Sam's Cups", store.get("name").getAsString());
    }

    @Test
    public void descriptionIsSavedFromItsScreen() {
        StoreSettingsActivity settings = open();

        row(list(settings), "Mugs").performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        StorefrontEditDescriptionActivity edit = start(StorefrontEditDescriptionActivity.class, intent);
        ((EditText) edit.findViewById(R.id.editText)).setText("Hand-made mugs from Leeds");
        shadowOf(edit).clickMenuItem(R.id.action_save);

        waitUntil("the description is saved", edit::isFinishing);
        assertEquals("Hand-made mugs from Leeds", store.get("short_description").getAsString());
        deliver(settings, intent, edit);
        waitUntil("the description is shown", () -> shows(list(settings), "Hand-made mugs from Leeds"));
    }

    @Test
    public void currencyIsChosenAmongThePlatformCurrencies() {
        CheckoutApi.install(server);
        PricingManager.get().fetchPricing();
        StoreSettingsActivity settings = open();
        waitUntil("the platform pricing is loaded", () -> PricingManager.get().getPricingForCountry("SE") != null);

        row(list(settings), app.getString(R.string.store_settings_currency)).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ElletorPickerActivity picker = start(ElletorPickerActivity.class, intent);
        String euro = null;
        for (String item : intent.getStringArrayListExtra("items")) {
            euro = item.contains("EUR") ? item : euro;
        }
        clickText(picker, euro);
        deliver(settings, intent, picker);

        waitUntil("the currency is saved", () -> "EUR".equals(store.get("currency").getAsString()));
        waitUntil("the store has it", () -> "EUR".equals(privateStore().getCurrency()));
    }

    @Test
    public void payPalEmailReplacesTheOldOne() {
        StoreSettingsActivity settings = open();
        waitUntil("PayPal is shown", () -> shows(list(settings), "old@example.com"));

        row(list(settings), "old@example.com").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("new@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil("the email is saved", () -> store.toString().contains("new@example.com"));
        assertEquals("[{\"id\":\"paypal\",\"extras\":{\"email\":\"new@example.com\"}}]",
                store.get("payment_alternatives").toString());
    }

    @Test
    public void coverImageIsCroppedAndUploadedAsTheWallpaper() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        store.remove("wallpapers");
        StoreSettingsActivity settings = open();

        row(list(settings), R.id.layoutAdd).findViewById(R.id.layoutAdd).performClick();
        AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
        sources.getListView().performItemClick(null, 0, 0);
        Intent gallery = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File photo = new File(app.getFilesDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(settings).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        CropActivity crop = start(CropActivity.class, intent);
        waitUntil("the image is shown to crop",
                () -> ((ViewGroup) crop.findViewById(R.id.cropParent)).getChildCount() > 0);
        shadowOf(crop).clickMenuItem(R.id.action_crop);
        waitUntil("the crop is done", crop::isFinishing);
        assertEquals(CropActivity.RESULT_CROPPED, shadowOf(crop).getResultCode());
        deliver(settings, intent, crop);

        waitUntil("the wallpaper is set", () -> store.has("wallpapers"));
        assertEquals(store.getAsJsonArray("media").get(0).getAsJsonObject().get("url"),
                store.getAsJsonObject("wallpapers").getAsJsonObject("iphone").get("url"));
    }

    @Test
    public void vatNumberIsCheckedAndTheTaxSavedWithIt() {
        StoreSettingsActivity settings = open();
        row(list(settings), app.getString(R.string.store_settings_tax)).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        StoreSettingsTaxActivity tax = start(StoreSettingsTaxActivity.class, intent);

        clickPreference(tax, app.getString(R.string.label_tax));
        enterInDialog("25");
        clickPreference(tax, app.getString(R.string.store_settings_vat_number));
        enterInDialog("556677");
        shadowOf(tax).clickMenuItem(R.id.action_save);

        waitUntil("the seller is told", () -> snackbarText(tax) != null);
        assertEquals(app.getString(R.string.store_settings_tax_error_invalid_vat_number), snackbarText(tax));
        assertEquals("0", store.getAsJsonObject("vat").get("rate").getAsString());
        clickPreference(tax, app.getString(R.string.store_settings_vat_number));
        enterInDialog("SE556677889901");
        shadowOf(tax).clickMenuItem(R.id.action_save);

        waitUntil("the tax is saved", tax::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(tax).getResultCode());
        assertEquals("0.25", store.getAsJsonObject("vat").get("rate").getAsString());
        assertEquals("SE556677889901", store.getAsJsonObject("vat").get("vat_number").getAsString());
    }

    @Test
    public void shippingRateIsAddedForTheDestinationPicked() {
        StoreSettingsActivity settings = open();
        row(list(settings), app.getString(R.string.store_settings_shipping)).performClick();
        StoreShippingActivity shipping = start(StoreShippingActivity.class,
                shadowOf(settings).getNextStartedActivity());
        shipping.findViewById(R.id.btnAdd).performClick();
        Intent intent = shadowOf(shipping).getNextStartedActivity();
        StoreShippingEditActivity edit = start(StoreShippingEditActivity.class, intent);
        RecyclerView form = list(edit);

        ((EditText) row(form, R.id.editTextInput).findViewById(R.id.editText)).setText("Post");
        ((EditText) row(form, R.id.txtCurrency).findViewById(R.id.editText)).setText("49");
        row(form, app.getString(R.string.store_settings_shipping_delivery_time)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) firstOf((ViewGroup) days.findViewById(R.id.numberPickerMin), EditText.class)).setText("2");
        ((EditText) firstOf((ViewGroup) days.findViewById(R.id.numberPickerMax), EditText.class)).setText("4");
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(form, app.getString(R.string.store_settings_shipping_destination)).performClick();
        Intent regions = shadowOf(edit).getNextStartedActivity();
        RegionsPickerActivity picker = start(RegionsPickerActivity.class, regions);
        waitUntil("the regions are listed", () -> findText(list(picker), "Sweden") != null);
        clickText(picker, "Sweden");
        picker.onBackPressed();
        deliver(edit, regions, picker);
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.btnFab).performClick();

        waitUntil("the rate is saved", edit::isFinishing);
        JsonObject saved = store.getAsJsonArray("shipping_alternatives").get(0).getAsJsonObject();
        assertEquals("Post", saved.get("title").getAsString());
        assertEquals("[\"SE\"]", saved.get("regions").toString());
        assertEquals(4900, saved.get("price").getAsLong());
        assertEquals("2", saved.get("minimum_delivery_days").getAsString());
        assertEquals("4", saved.get("maximum_delivery_days").getAsString());
    }

    @Test
    public void termsOptionIsPreviewedAndChosen() {
        store.addProperty("terms_option", "custom");
        store.addProperty("custom_terms", "<p>No refunds</p>");
        StoreSettingsActivity settings = open();
        waitUntil("the terms in use are shown", () -> shows(list(settings), "Your own terms"));
        row(list(settings), "Your own terms").performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // The options fold and unfold with springs, which move only as frames pass.
        ShadowChoreographer.setPaused(true);
        try {
            MerchantTermsActivity terms = start(MerchantTermsActivity.class, intent);
            framesUntil("the options are listed", () -> findText(list(terms), "Standard terms") != null);

            View standard = list(terms).getChildAt(
                    findText(list(terms).getChildAt(0), "Standard terms") != null ? 0 : 1);
            standard.performClick();
            framesUntil("the standard terms unfold", () -> standard.findViewById(R.id.bottomContent).getHeight() > 0);
            standard.findViewById(R.id.txtSecondAction).performClick();
            Intent preview = shadowOf(terms).getNextStartedActivity();
            assertEquals(MerchantTermsPreviewActivity.class.getName(), preview.getComponent().getClassName());
            assertEquals("<p>Returns within 14 days</p>",
                    ((Option) preview.getParcelableExtra("OPTION")).getReturnPolicy());
            shadowOf(terms).clickMenuItem(R.id.action_save);

            framesUntil("the terms are saved", terms::isFinishing);
            assertEquals("standard", store.get("terms_option").getAsString());
            assertEquals("<p>No refunds</p>", store.get("custom_terms").getAsString());
        } finally {
            ShadowChoreographer.setPaused(false);
        }
    }

    @Test
    public void perItemRateGetsAPriceExceptionForAPickedProduct() {
        product("801", "Mug", "9900");
        product("803", "Teapot", "29900");
        store.add("shipping_alternatives", new JsonParser().parse("[{\"id\": \"805\", \"title\": \"Post\","
                + " \"pricing_type\": \"per_item\", \"regions\": [\"SE\"], \"price_first_item\": 500,"
                + " \"price_additional_item\": 200, \"currency\": \"SEK\","
                + " \"minimum_delivery_days\": \"1\", \"maximum_delivery_days\": \"3\","
                + " \"per_item_pricing_rules\": [{\"product_id\": \"801\", \"price_first_item\": 900,"
                + " \"price_additional_item\": 300, \"currency\": \"SEK\"}]}]"));
        StoreShippingActivity shipping = start(StoreShippingActivity.class,
                StoreShippingActivity.createInstance(app, store.get("id").getAsString()));
        waitUntil("the rate is listed", () -> findText(list(shipping), "Post") != null);
        clickText(shipping, "Post");
        Intent intent = shadowOf(shipping).getNextStartedActivity();
        StoreShippingEditActivity edit = start(StoreShippingEditActivity.class, intent);

        row(list(edit), app.getString(R.string.store_settings_shipping_alternative_exceptions)).performClick();
        Intent exceptionsIntent = shadowOf(edit).getNextStartedActivity();
        ShippingExceptionActivity exceptions = start(ShippingExceptionActivity.class, exceptionsIntent);
        waitUntil("the product of the exception shows", () -> findText(list(exceptions), "Mug") != null);
        exceptions.findViewById(R.id.fabAdd).performClick();
        Intent pickerIntent = shadowOf(exceptions).getNextStartedActivity();
        screenOf(exceptions).pause();
        MerchantProductsPickerActivity picker = start(MerchantProductsPickerActivity.class, pickerIntent);
        waitUntil("the products are listed", () -> findText(list(picker), "Teapot") != null);
        clickText(picker, "Teapot");
        picker.onBackPressed();
        deliver(exceptions, pickerIntent, picker);
        screenOf(exceptions).resume();
        list(exceptions).scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        View teapot = list(exceptions).findViewHolderForAdapterPosition(1).itemView;
        ((EditText) teapot.findViewById(R.id.editFirstProduct).findViewById(R.id.txtEdit)).setText("15");
        exceptions.onBackPressed();
        deliver(edit, exceptionsIntent, exceptions);
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.btnFab).performClick();

        waitUntil("the rate is saved", edit::isFinishing);
        JsonArray rules = store.getAsJsonArray("shipping_alternatives").get(0).getAsJsonObject()
                .getAsJsonArray("per_item_pricing_rules");
        assertEquals(2, rules.size());
        assertEquals("803", rules.get(1).getAsJsonObject().get("product_id").getAsString());
        assertEquals(1500, rules.get(1).getAsJsonObject().get("price_first_item").getAsLong());
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    /** Hands the result of the finished activity to the one that started it with the intent. */
    private static void deliver(Activity caller, Intent intent, Activity finished) {
        shadowOf(caller).receiveResult(intent, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** Starts the activity as Android would, to be closed after the test. */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private ActivityController<?> screenOf(Activity activity) {
        for (ActivityController<?> screen : screens) {
            if (screen.get() == activity) {
                return screen;
            }
        }
        throw new AssertionError("Not started here: " + activity);
    }

    private StoreSettingsActivity open() {
        StoreSettingsActivity settings = start(StoreSettingsActivity.class,
                StoreSettingsActivity.createIntent(app, store.get("id").getAsString(), -1));
        waitUntil("the settings show", () -> shows(list(settings), "Sam's Mugs"));
        return settings;
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recyclerView);
    }

    /** The row of the list that shows the text, scrolled to. */
    private static View row(RecyclerView list, String text) {
        View row = rowOrNull(list, text);
        if (row == null) {
            throw new AssertionError("No row " + text);
        }
        return row;
    }

    private static boolean shows(RecyclerView list, String text) {
        return rowOrNull(list, text) != null;
    }

    /** The row that can be clicked that shows the text, scrolled to. */
    private static View rowOrNull(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            for (int c = 0; c < list.getChildCount(); c++) {
                if (list.getChildAt(c).hasOnClickListeners() && findText(list.getChildAt(c), text) != null) {
                    return list.getChildAt(c);
                }
            }
        }
        return null;
    }

    /** The row of the list that holds the view, scrolled to. */
    private static View row(RecyclerView list, int id) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            for (int c = 0; c < list.getChildCount(); c++) {
                if (list.getChildAt(c).findViewById(id) != null) {
                    return list.getChildAt(c);
                }
            }
        }
        throw new AssertionError("No row with " + list.getResources().getResourceEntryName(id));
    }

    /** Clicks the shown text, as a finger on it would, and lets the screen move on. */
    private static void clickText(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("No " + text + " shown");
        }
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets frames pass, 16 ms each, until the condition holds (15 s of frames at most). */
    private static void framesUntil(String what, BooleanSupplier condition) {
        for (int frame = 0; !condition.getAsBoolean(); frame++) {
            if (frame > 1000) {
                throw new AssertionError("Timed out waiting until " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static View firstOf(ViewGroup group, Class<?> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                return group.getChildAt(i);
            }
        }
        return null;
    }

    private static void clickPreference(Activity activity, String title) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), title) != null) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No preference " + title);
    }

    /** Types the text in the dialog shown and confirms it. */
    private static void enterInDialog(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String snackbarText(Activity activity) {
        View text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    private void product(String id, String title, String price) {
        JsonObject product = new JsonParser().parse("{\"status\": \"published\", \"currency\": \"SEK\","
                + " \"variations\": [{\"id\": \"" + id + "0\", \"original_price\": \"" + price + "\"}]}")
                .getAsJsonObject();
        product.addProperty("id", id);
        product.addProperty("title", title);
        product.addProperty("price", price);
        product.addProperty("position", server.data().products.size());
        product.add("store_id", store.get("id"));
        server.data().products.put(id, product);
    }

    private PrivateStore privateStore() {
        return UserManager.getInstance().getPrivateStore(store.get("id").getAsString());
    }

    private void signIn() {
        PrivateStore before = privateStore();
        boolean[] done = {false};
        LoginApiHelper.login(app, "sam@example.com", "secret", new Callback<Token>() {
            @Override
            public void success(Token token, Response response) {
                done[0] = true;
            }

            @Override
            public void failure(RetrofitError error) {
                fail("sign in failed: " + error);
            }
        });
        waitUntil("signed in", () -> done[0] && privateStore() != before && privateStore() != null);
    }
}
