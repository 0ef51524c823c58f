/*
 * Robolectric tests that change a store's settings screen by screen and check what lands in the
 * stub server's JSON for the store, and in some cases the app's own copy in UserManager. setUp
 * creates a signed-in seller whose store has a currency, a country, a short description and one
 * payment method, so rows for these show at once. Flows that cross screens follow one pattern:
 * click a row, take the intent the screen started, start that screen through the Screens rule, act
 * on it, then pass its result back with deliver. Where only the result matters, receiveResult
 * feeds it in without running the second screen. waitUntil covers work that completes later, and
 * idling the main looper runs posted work before dialogs or rows are read.
 */
package com.elletor.android.seller;

import static com.elletor.android.TestSupport.clickText;
import static com.elletor.android.TestSupport.deliver;
import static com.elletor.android.TestSupport.findText;
import static com.elletor.android.TestSupport.id;
import static com.elletor.android.TestSupport.row;
import static com.elletor.android.TestSupport.rowShowing;
import static com.elletor.android.TestSupport.snackbar;
import static com.elletor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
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
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.elletor.android.R;
import com.elletor.android.TestSupport;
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
import com.elletor.android.model.ShippingAlternative;
import com.elletor.android.storefronts.StorefrontEditDescriptionActivity;
import com.elletor.android.ui.picker.ElletorPickerActivity;
import com.elletor.stubserver.AuthApi;
import com.elletor.stubserver.CheckoutApi;
import com.elletor.stubserver.MerchantApi;
import com.elletor.stubserver.StubServer;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;


@RunWith(RobolectricTestRunner.class)
public class StoreSettingsTest {

    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();
    private StubServer server;
    private Application app;
    /**
     * Live JSON of the store in the stub. Tests set it up before a screen opens and check it after
     * saves.
     */
    private JsonObject store;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        AuthApi.install(server);
        MerchantApi.install(server);
        app = RuntimeEnvironment.getApplication();
        JsonObject user = server.data().addUser("sam", "sam@example.com", "secret");
        store = server.data().addStore(id(user), "Sam's Mugs");
        store.addProperty("currency", "SEK");
        store.addProperty("country", "SE");
        store.addProperty("short_description", "Mugs");
        // A single payment entry whose email the payment test later replaces.
        store.add("payment_alternatives", new JsonParser().parse(
                "[{\"id\": \"paypal\", \"extras\": {\"email\": \"old@example.com\"}}]"));
        TestSupport.signInSeller("sam@example.com", "secret", id(store));
    }

    @Test
    public void nameIsSavedAndShown() {
        StoreSettingsActivity settings = open();

        // row finds the list item showing the current name; clicking it opens a dialog with one
        // text field.
        row(list(settings), "Sam's Mugs").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Sam's Cups");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil("the name is shown", () -> rowShowing(list(settings), "Sam's Cups") != null);
        // The stub keeps the new name, and the settings row shows it without the screen being
        // reopened.
        assertEquals("Sam's Cups", store.get("name").getAsString());
    }

    @Test
    public void descriptionIsSavedFromItsScreen() {
        StoreSettingsActivity settings = open();

        row(list(settings), "Mugs").performClick();
        // The description opens in a screen of its own. The intent it was started with is kept so
        // its result can later be passed back against it.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        StorefrontEditDescriptionActivity edit = screens.start(StorefrontEditDescriptionActivity.class, intent);
        ((EditText) edit.findViewById(R.id.editText)).setText("Hand-made mugs from Leeds");
        shadowOf(edit).clickMenuItem(R.id.action_save);

        waitUntil("the description is saved", edit::isFinishing);
        assertEquals("Hand-made mugs from Leeds", store.get("short_description").getAsString());
        // The settings row is checked only after deliver has passed the finished editor back to
        // settings, while the stub was already updated by the save itself.
        deliver(settings, intent, edit);
        waitUntil("the description is shown", () -> rowShowing(list(settings), "Hand-made mugs from Leeds") != null);
    }

    @Test
    public void currencyIsChosenAmongThePlatformCurrencies() {
        CheckoutApi.install(server);
        PricingManager.get().fetchPricing();
        StoreSettingsActivity settings = open();
        // The currency row is opened only once the platform pricing for SE, the store's country,
        // has loaded.
        waitUntil("the platform pricing is loaded", () -> PricingManager.get().getPricingForCountry("SE") != null);

        row(list(settings), app.getString(R.string.store_settings_currency)).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ElletorPickerActivity picker = screens.start(ElletorPickerActivity.class, intent);
        ((SearchView) shadowOf(picker).getOptionsMenu().findItem(R.id.search).getActionView()).setQuery("EUR", false);
        // The search narrows the picker to a single entry.
        waitUntil("the search finds the euro alone", () -> list(picker).getAdapter().getItemCount() == 1);
        // The exact label of the euro entry is taken from the items the picker was given, keeping
        // the last one that contains EUR; euro stays null if none does.
        String euro = null;
        for (String item : intent.getStringArrayListExtra("items")) {
            euro = item.contains("EUR") ? item : euro;
        }
        clickText(picker, euro);
        deliver(settings, intent, picker);

        // Both the stub's store and the app's PrivateStore must end up with EUR.
        waitUntil("the currency is saved", () -> "EUR".equals(store.get("currency").getAsString()));
        waitUntil("the store has it", () -> "EUR".equals(privateStore().getCurrency()));
    }

    @Test
    public void payPalEmailReplacesTheOldOne() {
        StoreSettingsActivity settings = open();
        waitUntil("PayPal is shown", () -> rowShowing(list(settings), "old@example.com") != null);

        row(list(settings), "old@example.com").performClick();
        // Idling runs the pending work of the click before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("new@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil("the email is saved", () -> store.toString().contains("new@example.com"));
        // The saved list has exactly one entry with the same id, so the old email does not remain
        // alongside the new one.
        assertEquals("[{\"id\":\"paypal\",\"extras\":{\"email\":\"new@example.com\"}}]",
                store.get("payment_alternatives").toString());
    }

    @Test
    public void coverImageIsCroppedAndUploadedAsTheWallpaper() throws Exception {
        // The permission is granted first so the flow can go on to the gallery intent without a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Removing any wallpapers means the final wait passes only once the upload has set new
        // ones.
        store.remove("wallpapers");
        StoreSettingsActivity settings = open();

        // This overload of row finds the item that holds a view with that id, and the click goes
        // to that inner view.
        row(list(settings), R.id.layoutAdd).findViewById(R.id.layoutAdd).performClick();
        AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first source in the chooser opens a content picker.
        sources.getListView().performItemClick(null, 0, 0);
        Intent gallery = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // An 80 × 40 PNG written to app storage is returned by its file URI as the picker's
        // result.
        File photo = new File(app.getFilesDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(settings).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        CropActivity crop = screens.start(CropActivity.class, intent);
        // The crop step waits until the image has been placed in the crop view.
        waitUntil("the image is shown to crop",
                () -> ((ViewGroup) crop.findViewById(R.id.cropParent)).getChildCount() > 0);
        shadowOf(crop).clickMenuItem(R.id.action_crop);
        waitUntil("the crop is done", crop::isFinishing);
        // The cropper ends with its own RESULT_CROPPED code, not RESULT_OK.
        assertEquals(CropActivity.RESULT_CROPPED, shadowOf(crop).getResultCode());
        deliver(settings, intent, crop);

        waitUntil("the wallpaper is set", () -> store.has("wallpapers"));
        // The uploaded image is the store's first media item, and the wallpaper's iphone entry
        // points at the same URL.
        assertEquals(store.getAsJsonArray("media").get(0).getAsJsonObject().get("url"),
                store.getAsJsonObject("wallpapers").getAsJsonObject("iphone").get("url"));
    }

    @Test
    public void vatNumberIsCheckedAndTheTaxSavedWithIt() {
        StoreSettingsActivity settings = open();
        row(list(settings), app.getString(R.string.store_settings_tax)).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        StoreSettingsTaxActivity tax = screens.start(StoreSettingsTaxActivity.class, intent);

        // The tax screen is a preference list; each entry opens a text dialog that enterInDialog
        // fills and confirms.
        clickPreference(tax, app.getString(R.string.label_tax));
        enterInDialog("25");
        clickPreference(tax, app.getString(R.string.store_settings_vat_number));
        enterInDialog("556677");
        shadowOf(tax).clickMenuItem(R.id.action_save);

        // The number 556677 is refused: the snackbar calls it invalid and the stub's rate stays 0,
        // so the tax typed with it was not saved either.
        waitUntil("the seller is told", () -> snackbar(tax) != null);
        assertEquals(app.getString(R.string.store_settings_tax_error_invalid_vat_number), snackbar(tax));
        assertEquals("0", store.getAsJsonObject("vat").get("rate").getAsString());
        clickPreference(tax, app.getString(R.string.store_settings_vat_number));
        // With SE556677889901 the save goes through, and the 25 typed as a percent is stored as
        // the fraction 0.25 (25 / 100).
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
        StoreShippingActivity shipping = screens.start(StoreShippingActivity.class,
                shadowOf(settings).getNextStartedActivity());
        shipping.findViewById(R.id.btnAdd).performClick();
        Intent intent = shadowOf(shipping).getNextStartedActivity();
        StoreShippingEditActivity edit = screens.start(StoreShippingEditActivity.class, intent);
        // The edit form is a RecyclerView whose rows are found either by a view id they contain or
        // by their title. The title field sits in the row with editTextInput, and the price in the
        // row with txtCurrency.
        RecyclerView form = list(edit);

        ((EditText) row(form, R.id.editTextInput).findViewById(R.id.editText)).setText("Post");
        ((EditText) row(form, R.id.txtCurrency).findViewById(R.id.editText)).setText("49");
        row(form, app.getString(R.string.store_settings_shipping_delivery_time)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The delivery-time dialog holds two NumberPickers; each value is typed into the EditText
        // that each picker has as a direct child, found by firstOf.
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) firstOf((ViewGroup) days.findViewById(R.id.numberPickerMin), EditText.class)).setText("2");
        ((EditText) firstOf((ViewGroup) days.findViewById(R.id.numberPickerMax), EditText.class)).setText("4");
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling applies the chosen days to the form before the destination row is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        row(form, app.getString(R.string.store_settings_shipping_destination)).performClick();
        Intent regions = shadowOf(edit).getNextStartedActivity();
        RegionsPickerActivity picker = screens.start(RegionsPickerActivity.class, regions);
        waitUntil("the regions are listed", () -> findText(list(picker), "Sweden") != null);
        clickText(picker, "Sweden");
        picker.onBackPressed();
        deliver(edit, regions, picker);
        // Idling lets the form take in the delivered regions before the save button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.btnFab).performClick();

        waitUntil("the rate is saved", edit::isFinishing);
        JsonObject saved = store.getAsJsonArray("shipping_alternatives").get(0).getAsJsonObject();
        assertEquals("Post", saved.get("title").getAsString());
        assertEquals("[\"SE\"]", saved.get("regions").toString());
        // The 49 typed becomes 4900 stored, a hundredfold, while the delivery days stay strings.
        assertEquals(4900, saved.get("price").getAsLong());
        assertEquals("2", saved.get("minimum_delivery_days").getAsString());
        assertEquals("4", saved.get("maximum_delivery_days").getAsString());
    }

    @Test
    public void addedShippingRateShowsInTheList() {
        // The shipping list is started directly here, without going through settings.
        StoreShippingActivity shipping = screens.start(StoreShippingActivity.class,
                StoreShippingActivity.createInstance(app, id(store)));
        shipping.findViewById(R.id.btnAdd).performClick();
        // The add click only serves to obtain the intent the editor is started with; the editor
        // itself is never run.
        Intent intent = shadowOf(shipping).getNextStartedActivity();
        ShippingAlternative courier = new Gson().fromJson("{\"id\": \"807\", \"title\": \"Courier\","
                + " \"pricing_type\": \"flat\", \"regions\": [\"SE\"], \"price\": 9900, \"currency\": \"SEK\","
                + " \"minimum_delivery_days\": \"1\", \"maximum_delivery_days\": \"2\"}", ShippingAlternative.class);

        // The list adds the rate from the result's SHIPPING_ALTERNATIVE extra alone; the stub is
        // not checked.
        shadowOf(shipping).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("SHIPPING_ALTERNATIVE", courier));

        waitUntil("the rate is listed", () -> findText(list(shipping), "Courier") != null);
    }

    @Test
    public void termsOptionIsPreviewedAndChosen() {
        // The store starts on custom terms, so the settings row reads Your own terms.
        store.addProperty("terms_option", "custom");
        store.addProperty("custom_terms", "<p>No refunds</p>");
        StoreSettingsActivity settings = open();
        waitUntil("the terms in use are shown", () -> rowShowing(list(settings), "Your own terms") != null);
        row(list(settings), "Your own terms").performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // The options fold and unfold with springs, which move only as frames pass.
        ShadowChoreographer.setPaused(true);
        try {
            MerchantTermsActivity terms = screens.start(MerchantTermsActivity.class, intent);
            waitUntil("the options are listed", () -> findText(list(terms), "Standard terms") != null);

            // The test does not fix the order of the two options, so it picks whichever of the
            // first two children holds Standard terms.
            View standard = list(terms).getChildAt(
                    findText(list(terms).getChildAt(0), "Standard terms") != null ? 0 : 1);
            standard.performClick();
            // A positive height shows the folded part has been laid out open.
            waitUntil("the standard terms unfold", () -> standard.findViewById(R.id.bottomContent).getHeight() > 0);
            standard.findViewById(R.id.txtSecondAction).performClick();
            Intent preview = shadowOf(terms).getNextStartedActivity();
            assertEquals(MerchantTermsPreviewActivity.class.getName(), preview.getComponent().getClassName());
            // The preview receives the standard option as a parcelable, and its return policy
            // comes from the stub.
            assertEquals("<p>Returns within 14 days</p>",
                    ((Option) preview.getParcelableExtra("OPTION")).getReturnPolicy());
            shadowOf(terms).clickMenuItem(R.id.action_save);

            waitUntil("the terms are saved", terms::isFinishing);
            assertEquals("standard", store.get("terms_option").getAsString());
            // Choosing standard leaves the custom terms text as it was.
            assertEquals("<p>No refunds</p>", store.get("custom_terms").getAsString());
        } finally {
            // Unpausing in finally restores frames for later tests even when an assertion fails.
            ShadowChoreographer.setPaused(false);
        }
    }

    @Test
    public void perItemRateGetsAPriceExceptionForAPickedProduct() {
        product("801", "Mug", "9900");
        product("803", "Teapot", "29900");
        // A per-item rate with one price exception, for product 801, so the exceptions screen
        // starts with the Mug row.
        store.add("shipping_alternatives", new JsonParser().parse("[{\"id\": \"805\", \"title\": \"Post\","
                + " \"pricing_type\": \"per_item\", \"regions\": [\"SE\"], \"price_first_item\": 500,"
                + " \"price_additional_item\": 200, \"currency\": \"SEK\","
                + " \"minimum_delivery_days\": \"1\", \"maximum_delivery_days\": \"3\","
                + " \"per_item_pricing_rules\": [{\"product_id\": \"801\", \"price_first_item\": 900,"
                + " \"price_additional_item\": 300, \"currency\": \"SEK\"}]}]"));
        StoreShippingActivity shipping = screens.start(StoreShippingActivity.class,
                StoreShippingActivity.createInstance(app, id(store)));
        waitUntil("the rate is listed", () -> findText(list(shipping), "Post") != null);
        clickText(shipping, "Post");
        Intent intent = shadowOf(shipping).getNextStartedActivity();
        StoreShippingEditActivity edit = screens.start(StoreShippingEditActivity.class, intent);

        row(list(edit), app.getString(R.string.store_settings_shipping_alternative_exceptions)).performClick();
        Intent exceptionsIntent = shadowOf(edit).getNextStartedActivity();
        ShippingExceptionActivity exceptions = screens.start(ShippingExceptionActivity.class, exceptionsIntent);
        waitUntil("the product of the exception shows", () -> findText(list(exceptions), "Mug") != null);
        exceptions.findViewById(R.id.fabAdd).performClick();
        Intent pickerIntent = shadowOf(exceptions).getNextStartedActivity();
        // Left resumed, the exceptions screen hears the picker's pages of products on the bus.
        MerchantProductsPickerActivity picker = screens.start(MerchantProductsPickerActivity.class, pickerIntent);
        waitUntil("the products are listed", () -> findText(list(picker), "Teapot") != null);
        clickText(picker, "Teapot");
        picker.onBackPressed();
        deliver(exceptions, pickerIntent, picker);
        // The new exception sits at adapter position 1, after the existing one. Scrolling and
        // idling lay it out so that findViewHolderForAdapterPosition does not return null.
        list(exceptions).scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        View teapot = list(exceptions).findViewHolderForAdapterPosition(1).itemView;
        ((EditText) teapot.findViewById(R.id.editFirstProduct).findViewById(R.id.txtEdit)).setText("15");
        // Back sends the exceptions to the editor, which receives them only through deliver.
        exceptions.onBackPressed();
        deliver(edit, exceptionsIntent, exceptions);
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.btnFab).performClick();

        waitUntil("the rate is saved", edit::isFinishing);
        JsonArray rules = store.getAsJsonArray("shipping_alternatives").get(0).getAsJsonObject()
                .getAsJsonArray("per_item_pricing_rules");
        // The existing rule stays first and the Teapot's rule is appended; the 15 typed is saved
        // as 1500.
        assertEquals(2, rules.size());
        assertEquals("803", rules.get(1).getAsJsonObject().get("product_id").getAsString());
        assertEquals(1500, rules.get(1).getAsJsonObject().get("price_first_item").getAsLong());
    }

    @Test
    public void placePickedForAPickUpBecomesItsAddress() {
        store.add("shipping_alternatives", new JsonParser().parse("[{\"id\": \"806\", \"title\": \"Shop counter\","
                + " \"pricing_type\": \"pick_up\", \"regions\": [\"SE\"], \"currency\": \"SEK\","
                + " \"minimum_delivery_days\": \"0\", \"maximum_delivery_days\": \"1\"}]"));
        StoreShippingEditActivity edit = editRate("Shop counter");

        row(list(edit), app.getString(R.string.store_settings_shipping_alternative_pickup_address)).performClick();
        Intent picker = shadowOf(edit).getNextStartedActivity();
        // The place picker is not run; receiveResult hands back a name and an address.
        assertEquals(PlaceAutocomplete.ACTION_PICK_PLACE, picker.getAction());
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(PlaceAutocomplete.EXTRA_NAME, "Kaffebaren")
                .putExtra(PlaceAutocomplete.EXTRA_ADDRESS, "Storgatan 1, Stockholm"));
        // The address shown and saved is the name and the address joined by a comma and a space.
        waitUntil("the address is shown", () -> findText(list(edit), "Kaffebaren, Storgatan 1, Stockholm") != null);
        edit.findViewById(R.id.btnFab).performClick();

        waitUntil("the rate is saved", edit::isFinishing);
        assertEquals("Kaffebaren, Storgatan 1, Stockholm", store.getAsJsonArray("shipping_alternatives").get(0)
                .getAsJsonObject().get("pick_up_location").getAsString());
    }

    /** The edit screen of the store's shipping rate, opened from the shipping list. */
    private StoreShippingEditActivity editRate(String title) {
        StoreShippingActivity shipping = screens.start(StoreShippingActivity.class,
                StoreShippingActivity.createInstance(app, id(store)));
        waitUntil("the rate is listed", () -> findText(list(shipping), title) != null);
        clickText(shipping, title);
        // The editor is started with the intent the list started on the click.
        return screens.start(StoreShippingEditActivity.class, shadowOf(shipping).getNextStartedActivity());
    }

    private StoreSettingsActivity open() {
        StoreSettingsActivity settings = screens.start(StoreSettingsActivity.class,
                StoreSettingsActivity.createIntent(app, id(store), -1));
        // Tests that use open start from a settings list whose rows have loaded, which the store's
        // name appearing shows.
        waitUntil("the settings show", () -> rowShowing(list(settings), "Sam's Mugs") != null);
        return settings;
    }

    private static RecyclerView list(Activity activity) {
        // The screens passed here keep their main list under recyclerView; a view of another type
        // with that id fails the cast.
        return (RecyclerView) activity.findViewById(R.id.recyclerView);
    }

    /**
     * Searches direct children only, in order, and returns null when none is of the given type.
     */
    private static View firstOf(ViewGroup group, Class<?> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                return group.getChildAt(i);
            }
        }
        return null;
    }

    private static void clickPreference(Activity activity, String title) {
        // Preference screens list their entries in android.R.id.list.
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        // Only rows already laid out are searched. A child's index becomes an adapter position by
        // adding the first visible position, so first visible 3 and child 2 give position 5.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), title) != null) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                // Idling lets the entry's dialog show before the caller reads it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Thrown when no laid-out row carries the title.
        throw new AssertionError("No preference " + title);
    }

    /** Types the text in the dialog shown and confirms it. */
    private static void enterInDialog(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling applies the value before the next step reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds a published product to the stub. Its single variation's id is the product id with 0
     * appended (801 gives 8010). Its position is the number of products already in the stub, so
     * products keep the order in which they are added.
     */
    private void product(String id, String title, String price) {
        JsonObject product = new JsonParser().parse("{\"status\": \"published\", \"currency\": \"SEK\","
                + " \"variations\": [{\"id\": \"" + id + "0\", \"original_price\": \"" + price + "\"}]}")
                .getAsJsonObject();
        product.addProperty("id", id);
        product.addProperty("title", title);
        product.addProperty("price", price);
        product.addProperty("position", server.data().products.size());
        // store_id ties the product to the test's store.
        product.add("store_id", store.get("id"));
        server.data().products.put(id, product);
    }

    private PrivateStore privateStore() {
        // The app's own copy of the store, checked beside the stub's JSON after saves.
        return UserManager.getInstance().getPrivateStore(id(store));
    }
}
