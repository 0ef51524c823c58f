/*
 * Tests the seller's product screens under Robolectric against a stub server holding one signed-in
 * seller and one store priced in euros. Each test seeds products straight into the server's JSON
 * through product, then drives the list, the edit form and its sub-screens (category and attribute
 * wizards, variations, options, store categories, the product picker, image picker and camera) by
 * clicks. Sub-screens are started from the intents their parent records, and their results are
 * handed back with deliver, so a flow must start and deliver each screen in order. Outcomes are
 * checked on the server's stored JSON, on result intents and codes, or on snackbars.
 */
package com.elletor.android.seller;

import static com.elletor.android.TestSupport.clickText;
import static com.elletor.android.TestSupport.deliver;
import static com.elletor.android.TestSupport.findText;
import static com.elletor.android.TestSupport.id;
import static com.elletor.android.TestSupport.row;
import static com.elletor.android.TestSupport.rowWhere;
import static com.elletor.android.TestSupport.snackbar;
import static com.elletor.android.TestSupport.text;
import static com.elletor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.EditText;

import com.elletor.android.R;
import com.elletor.android.TestSupport;
import com.elletor.android.discover.ProductAttributeTypesIntentService;
import com.elletor.android.discover.ProductAttributeTypesManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.CameraActivity;
import com.elletor.android.merchant.CameraDisplayActivity;
import com.elletor.android.merchant.MerchantDiscoveryCategoryWizardActivity;
import com.elletor.android.merchant.MerchantProductActivity;
import com.elletor.android.merchant.MerchantProductAttributeWizardActivity;
import com.elletor.android.merchant.MerchantProductImageActivity;
import com.elletor.android.merchant.MerchantProductOptionsActivity;
import com.elletor.android.merchant.MerchantProductVariationsActivity;
import com.elletor.android.merchant.MerchantProductsPickerActivity;
import com.elletor.android.merchant.MerchantStoreCategoryActivity;
import com.elletor.android.merchant.api.media.ProductImageService;
import com.elletor.android.merchant.manager.CategoryManager;
import com.elletor.android.merchant.ui.fragment.ProductDetailsFragment;
import com.elletor.android.merchant.MerchantProductsActivity;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.model.Product;
import com.elletor.android.model.Variation;
import com.elletor.android.ui.picker.ElletorImagePickerActivity;
import com.elletor.android.model.VariationOptionType;
import com.google.gson.Gson;
import com.elletor.stubserver.AuthApi;
import com.elletor.stubserver.MerchantApi;
import com.elletor.stubserver.StubServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;


/**
 * Holds one stub server, the seller's store JSON and the application, all set per test in setUp
 * and shared by the helpers at the bottom.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    /**
     * Used only to build the request path whose absence shows that no POST has been sent yet.
     */
    private static final String HOST = "api.shop-platform.example";

    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();
    private StubServer server;
    private Application app;
    private JsonObject store;

    /**
     * The store currency is set to EUR before sign-in, and the picker test later passes the same
     * currency.
     */
    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        AuthApi.install(server);
        MerchantApi.install(server);
        app = RuntimeEnvironment.getApplication();
        JsonObject user = server.data().addUser("sam", "sam@example.com", "secret");
        store = server.data().addStore(id(user), "Sam's Mugs");
        store.addProperty("currency", "EUR");
        TestSupport.signInSeller("sam@example.com", "secret", id(store));
        // As the products list does before it opens a product: the progress spinner shown meanwhile
        // would keep the main looper busy.
        ProductAttributeTypesIntentService.update(app);
        TestSupport.runStartedServices();
        // The attribute types must be loaded before any test opens a product form.
        waitUntil("the attribute types are loaded", () -> ProductAttributeTypesManager.get().isLoaded());
    }

    /**
     * Blue has position 0 and Red position 1, so Blue is listed first even though Red was seeded
     * first; the list orders by position, not by insertion, and its unpublished entries are still
     * shown.
     */
    @Test
    public void listShowsTheStoreProductsInOrderAndOpensOne() {
        product("Red mug", "published", 1);
        product("Blue mug", "unpublished", 0);
        MerchantProductsActivity list = screens.start(MerchantProductsActivity.class,
                MerchantProductsActivity.createIntent(app, privateStore(), -1));
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerView);

        waitUntil("the products are listed", () -> rows.findViewById(R.id.txtTitle) != null);
        assertEquals("Blue mug", text(rows.getChildAt(0), R.id.txtTitle));
        assertEquals("Red mug", text(rows.getChildAt(1), R.id.txtTitle));
        // The second row is Red mug, so the started intent must carry that product under
        // "product".
        rows.getChildAt(1).performClick();

        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(MerchantProductActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Red mug", ((Product) opened.getParcelableExtra("product")).getTitle());
    }

    /**
     * Blue starts at position 0 and must end at 1 once it is dragged below Red.
     */
    @Test
    public void productDraggedBelowAnotherIsSentItsNewPosition() {
        String blue = product("Blue mug", "published", 0);
        product("Red mug", "published", 1);
        // The dragged row scrolls the list frame by frame until it is let go.
        ShadowChoreographer.setPaused(true);
        try {
            MerchantProductsActivity list = screens.start(MerchantProductsActivity.class,
                    MerchantProductsActivity.createIntent(app, privateStore(), -1));
            RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerView);
            waitUntil("the products are listed", () -> rows.getChildCount() == 2);

            // The touch positions are computed in row heights taken from the first laid-out row.
            int height = rows.getChildAt(0).getHeight();
            long down = SystemClock.uptimeMillis();
            // Step 0 is the down press, step 7 the release and steps 1 to 6 moves, all at x = 50.
            // The y value is height/2 + step*height/3: with a row height of 120 it runs from 60 to
            // 60 + 7*120/3 = 340, which goes past the end of Red's row at 240.
            for (int step = 0; step <= 7; step++) {
                int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 7 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                // Every event shares the down time of the first press, which is how MotionEvent
                // ties them into one gesture.
                rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 50,
                        height / 2f + step * height / 3f, 0));
                // The first wait is the long press that starts the drag.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step == 0 ? 1000 : 50));
            }

            // The drag counts only once the server has stored Blue's new position.
            waitUntil("the new position is stored",
                    () -> server.data().products.get(blue).get("position").getAsInt() == 1);
        } finally {
            ShadowChoreographer.setPaused(false);
        }
    }

    /**
     * Saving is tried three times: with an empty form, with a title and price but no category, and
     * finally with a category, and only the last may send anything.
     */
    @Test
    public void newProductNeedsATitleAndACategoryAndIsSavedWithItsPrice() {
        MerchantProductActivity screen = screens.start(MerchantProductActivity.class, newProductIntent());
        RecyclerView form = form(screen);

        screen.findViewById(R.id.btnFab).performClick();
        // lets the form scroll to the first missing field
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first save with an empty form must leave the screen open.
        assertFalse(screen.isFinishing());
        ((EditText) row(form, R.id.editTextInput).findViewById(R.id.editText)).setText("Green mug");
        ((EditText) row(form, R.id.txtCurrency).findViewById(R.id.editText)).setText("12.50");
        screen.findViewById(R.id.btnFab).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(screen.isFinishing());
        // The category row is found by its label, and after the second save its error text must be
        // visible because no category has been picked.
        View category = row(form, app.getString(R.string.merchant_product_category));
        assertEquals(View.VISIBLE, category.findViewById(R.id.txtError).getVisibility());
        category.performClick();
        Intent wizard = shadowOf(screen).getNextStartedActivity();
        assertEquals(MerchantDiscoveryCategoryWizardActivity.class.getName(), wizard.getComponent().getClassName());
        // The wizard's result is fed straight to the form as category "111" without running the
        // wizard screen.
        shadowOf(screen).receiveResult(wizard, Activity.RESULT_OK, new Intent().putExtra("category", "111"));
        // Picking the category alone must not save: no POST under this path may be recorded yet.
        assertFalse(server.requests().toString().contains("POST " + HOST + "/v1.26"));
        screen.findViewById(R.id.btnFab).performClick();

        waitUntil("the product is saved", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // This product is the only one on the server, so the first value is the one just saved.
        JsonObject saved = server.data().products.values().iterator().next();
        assertEquals("Green mug", saved.get("title").getAsString());
        // A new product is saved as published even though no status was set in the form.
        assertEquals("published", saved.get("status").getAsString());
        assertEquals("111", saved.get("discovery_category_id").getAsString());
        // The price is stored in minor units: "12.50" typed in the form becomes "1250".
        assertEquals("1250", saved.getAsJsonArray("variations").get(0).getAsJsonObject().get("original_price")
                .getAsString());
        // The product handed back to the list must be the one the server stored, which is matched
        // by its id.
        Product returned = shadowOf(screen).getResultIntent().getParcelableExtra("product");
        assertEquals(saved.get("id").getAsString(), returned.getId());
    }

    /**
     * Saving an existing product must update it under its id, so the server still holds exactly
     * one product.
     */
    @Test
    public void editedProductIsSavedInPlace() {
        String id = product("Red mug", "published", 0);
        MerchantProductActivity screen = openProduct(id);
        RecyclerView form = form(screen);

        EditText title = (EditText) row(form, R.id.editTextInput).findViewById(R.id.editText);
        assertEquals("Red mug", title.getText().toString());
        title.setText("Dark red mug");
        screen.findViewById(R.id.btnFab).performClick();

        waitUntil("the product is saved", screen::isFinishing);
        assertEquals(1, server.data().products.size());
        assertEquals("Dark red mug", server.data().products.get(id).get("title").getAsString());
    }

    /**
     * The product is removed from the server after the form has loaded, so the save request fails
     * while the screen still shows it.
     */
    @Test
    public void productDeletedMeanwhileCannotBeSavedAndTheSellerIsTold() {
        String id = product("Red mug", "published", 0);
        MerchantProductActivity screen = openProduct(id);
        form(screen);
        server.data().products.remove(id);

        screen.findViewById(R.id.btnFab).performClick();

        waitUntil("the error is shown", () -> snackbar(screen) != null);
        // The failed save shows the generic error and keeps the screen open, so the seller's edits
        // are not lost.
        assertEquals(app.getString(R.string.error_something_went_wrong), snackbar(screen));
        assertFalse(screen.isFinishing());
    }

    /**
     * Duplicating stores a second product and returns it to the list under "duplicate_product".
     */
    @Test
    public void duplicateStoresACopyAndHandsItToTheList() {
        String id = product("Red mug", "published", 0);
        MerchantProductActivity screen = openProduct(id);
        form(screen);

        shadowOf(screen).clickMenuItem(R.id.action_duplicate);

        waitUntil("the copy is stored", () -> server.data().products.size() == 2);
        JsonObject copy = null;
        // With exactly two products, the loop ends holding the one whose id differs from the
        // original, which is the copy.
        for (JsonObject product : server.data().products.values()) {
            copy = product.get("id").getAsString().equals(id) ? copy : product;
        }
        assertEquals("Red mug", copy.get("title").getAsString());
        waitUntil("the copy is in the result", () -> shadowOf(screen).getResultIntent().hasExtra("duplicate_product"));
        assertEquals(copy.get("id").getAsString(),
                ((Product) shadowOf(screen).getResultIntent().getParcelableExtra("duplicate_product")).getId());
    }

    /**
     * The product must still be on the server after the menu click, since deletion waits for the
     * dialog's positive button.
     */
    @Test
    public void deleteAsksFirstThenRemovesTheProduct() {
        String id = product("Red mug", "published", 0);
        MerchantProductActivity screen = openProduct(id);
        form(screen);

        shadowOf(screen).clickMenuItem(R.id.action_delete);
        assertNotNull(server.data().products.get(id));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil("the product is deleted", screen::isFinishing);
        assertNull(server.data().products.get(id));
        // A deletion finishes the screen with RESULT_DELETED rather than RESULT_OK, so the list
        // can tell the two results apart.
        assertEquals(MerchantProductActivity.RESULT_DELETED, shadowOf(screen).getResultCode());
    }

    @Test
    public void discoveryCategoryIsPickedLevelByLevel() {
        MerchantProductActivity screen = screens.start(MerchantProductActivity.class, newProductIntent());
        RecyclerView form = form(screen);
        waitUntil("the categories are loaded", () -> CategoryManager.getInstance().hasCategories());

        row(form, app.getString(R.string.merchant_product_category)).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        MerchantDiscoveryCategoryWizardActivity wizard = screens.start(MerchantDiscoveryCategoryWizardActivity.class, intent);
        clickText(wizard, "Shoes");
        clickText(wizard, "Sneakers");
        wizard.findViewById(R.id.btnNext).performClick();

        // After "Shoes" and then "Sneakers", the wizard returns category "21", and deliver passes
        // it back to the form.
        assertEquals("21", shadowOf(wizard).getResultIntent().getStringExtra("category"));
        deliver(screen, intent, wizard);
        // The picked id is read from the details fragment tagged "product", because the form only
        // sends it when the product is saved.
        ProductDetailsFragment details = (ProductDetailsFragment) screen.getFragmentManager().findFragmentByTag("product");
        assertEquals("21", details.getProduct().getDiscoveryCategoryId());
    }

    /**
     * The size row opens the attribute wizard, and the chosen size is stored under attributes.size
     * with its type id and name.
     */
    @Test
    public void sizeAttributeIsPickedFromTheCategorySizes() {
        String id = product("Red tee", "published", 0);
        MerchantProductActivity screen = openProduct(id);
        RecyclerView form = form(screen);

        row(form, app.getString(R.string.product_option_type_size)).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        MerchantProductAttributeWizardActivity wizard = screens.start(MerchantProductAttributeWizardActivity.class, intent);
        clickText(wizard, "Clothing sizes");
        clickText(wizard, "M");
        wizard.findViewById(R.id.btnNext).performClick();
        deliver(screen, intent, wizard);
        screen.findViewById(R.id.btnFab).performClick();

        waitUntil("the product is saved", screen::isFinishing);
        JsonObject size = server.data().products.get(id).getAsJsonObject("attributes").getAsJsonObject("size");
        assertEquals("size_clothing", size.get("type_id").getAsString());
        assertEquals("M", size.get("name").getAsString());
    }

    /**
     * Both variation rows are first given identical options (Black, S), which must block saving,
     * then row 1 is changed to M.
     */
    @Test
    public void variationsAreChosenByOptionAndSavedWithTheProduct() {
        String id = product("Red tee", "published", 0);
        MerchantProductActivity screen = openProduct(id);
        RecyclerView form = form(screen);

        row(form, app.getString(R.string.merchant_product_add_variations)).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        MerchantProductVariationsActivity variations = screens.start(MerchantProductVariationsActivity.class, intent);
        RecyclerView rows = (RecyclerView) variations.findViewById(R.id.recyclerView);
        pickOption(rows, 0, 0, "Black");
        pickOption(rows, 0, 1, "S");
        pickOption(rows, 1, 0, "Black");
        pickOption(rows, 1, 1, "S");
        shadowOf(variations).clickMenuItem(R.id.action_save);
        assertFalse("the same options twice are refused", variations.isFinishing());
        pickOption(rows, 1, 1, "M");
        shadowOf(variations).clickMenuItem(R.id.action_save);
        assertTrue(variations.isFinishing());
        deliver(screen, intent, variations);
        screen.findViewById(R.id.btnFab).performClick();

        waitUntil("the product is saved", screen::isFinishing);
        JsonObject saved = server.data().products.get(id);
        // The stored option types list colour and then clothing size, in that order.
        assertEquals("[{\"id\":\"color\",\"name\":\"Color\"},{\"id\":\"size_clothing\",\"name\":\"Size\"}]",
                saved.get("variation_option_types").toString());
        assertEquals(2, saved.getAsJsonArray("variations").size());
        // The second variation keeps the names as picked, each with its stored value beside it.
        assertEquals("[{\"name\":\"Black\",\"value\":\"black\"},{\"name\":\"M\",\"value\":\"m\"}]",
                saved.getAsJsonArray("variations").get(1).getAsJsonObject().get("options").toString());
    }

    /**
     * The option type is added on the options screen that the variations screen starts, and its
     * result is read directly without being passed back.
     */
    @Test
    public void addedOptionGivesEachVariationAnOptionOfItsOwn() {
        String id = product("Red tee", "published", 0);
        MerchantProductActivity screen = openProduct(id);
        row(form(screen), app.getString(R.string.merchant_product_add_variations)).performClick();
        MerchantProductVariationsActivity variations = screens.start(MerchantProductVariationsActivity.class,
                shadowOf(screen).getNextStartedActivity());
        variations.findViewById(R.id.btnEditOption).performClick();
        Intent intent = shadowOf(variations).getNextStartedActivity();
        MerchantProductOptionsActivity options = screens.start(MerchantProductOptionsActivity.class, intent);

        options.findViewById(R.id.fabAdd).performClick();
        RecyclerView rows = (RecyclerView) options.findViewById(R.id.recyclerView);
        String custom = app.getString(R.string.product_option_type_custom);
        // The new option is the row showing the custom type label, and its name field is cleared
        // first so the empty-name check can be tried.
        EditText name = (EditText) rowWhere(rows, row -> findText(row, custom) != null).findViewById(R.id.txtValue);
        name.setText("");
        shadowOf(options).clickMenuItem(R.id.action_save);
        assertFalse("an option needs a name", options.isFinishing());
        name.setText("Material");
        shadowOf(options).clickMenuItem(R.id.action_save);

        assertTrue(options.isFinishing());
        Intent result = shadowOf(options).getResultIntent();
        ArrayList<VariationOptionType> types =
                result.getParcelableArrayListExtra(MerchantProductOptionsActivity.OPTIONS);
        // The added type comes third, after the two option types the variations screen already
        // lists.
        assertEquals("Material", types.get(2).getName());
        ArrayList<Variation> edited = result.getParcelableArrayListExtra(MerchantProductOptionsActivity.VARIATIONS);
        assertEquals(2, edited.size());
        // Each of the two variations holds three options after the addition, one for each type.
        assertEquals(3, edited.get(0).getOptions().size());
        assertEquals(3, edited.get(1).getOptions().size());
    }

    /**
     * The category is created through the add dialog, checked, and returned to the form with the
     * back button.
     */
    @Test
    public void storeCategoryIsCreatedAndGivenToTheProduct() {
        String id = product("Red mug", "published", 0);
        MerchantProductActivity screen = openProduct(id);
        row(form(screen), app.getString(R.string.merchant_product_navigation)).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        MerchantStoreCategoryActivity categories = screens.start(MerchantStoreCategoryActivity.class, intent);

        categories.findViewById(R.id.btnAdd).performClick();
        // Idling lets the add dialog show before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Cups");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the category is listed", () -> findText(categories.getWindow().getDecorView(), "Cups") != null);
        clickText(categories, "Cups");
        categories.onBackPressed();
        deliver(screen, intent, categories);
        screen.findViewById(R.id.btnFab).performClick();

        waitUntil("the product is saved", screen::isFinishing);
        // The store's category is read from the test's own store object, so the stub server has to
        // have changed that object in place.
        JsonObject category = store.getAsJsonArray("categories").get(0).getAsJsonObject();
        assertEquals("Cups", category.get("title").getAsString());
        assertEquals(category.get("id"), server.data().products.get(id).getAsJsonArray("categories").get(0)
                .getAsJsonObject().get("id"));
    }

    /**
     * Red mug is passed in as already given, Blue mug is checked on screen and Green mug never is,
     * so the result must hold exactly Red and Blue.
     */
    @Test
    public void pickerReturnsTheProductsCheckedBesidesTheGivenOnes() {
        String red = product("Red mug", "published", 0);
        String blue = product("Blue mug", "published", 1);
        product("Green mug", "published", 2);
        ArrayList<Product> given = new ArrayList<>();
        given.add(new Gson().fromJson(server.data().products.get(red), Product.class));
        MerchantProductsPickerActivity picker = screens.start(MerchantProductsPickerActivity.class,
                MerchantProductsPickerActivity.createIntent(app, id(store), "EUR", given));

        waitUntil("the products are listed", () -> findText(picker.getWindow().getDecorView(), "Blue mug") != null);
        clickText(picker, "Blue mug");
        picker.onBackPressed();

        ArrayList<Product> picked = shadowOf(picker).getResultIntent()
                .getParcelableArrayListExtra(MerchantProductsPickerActivity.PRODUCTS);
        ArrayList<String> ids = new ArrayList<>();
        for (Product product : picked) {
            ids.add(product.getId());
        }
        // The ids are sorted before the comparison.
        Collections.sort(ids);
        assertEquals(Arrays.asList(red, blue), ids);
    }

    /**
     * The upload service is created and started by hand, so its work is done inside this test.
     */
    @Test
    public void pickedImageIsUploadedToTheStoreAndAddedToTheProduct() throws Exception {
        String id = product("Red mug", "published", 0);
        ServiceController<ProductImageService> uploads = Robolectric.buildService(ProductImageService.class).create()
                .startCommand(0, 1);
        MerchantProductActivity screen = openProduct(id);
        form(screen);

        screen.findViewById(R.id.viewAdd).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(ElletorImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        File photo = new File(app.getFilesDir(), "mug.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 40 by 30 PNG is written to the files directory, so the upload has a file to
            // read.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(Uri.fromFile(photo));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(ElletorImagePickerActivity.IMAGES, picked));

        waitUntil("the image is on the product",
                () -> server.data().products.get(id).getAsJsonArray("images").size() == 1);
        JsonObject image = server.data().products.get(id).getAsJsonArray("images").get(0).getAsJsonObject();
        // The product image must use the URL of the media item the upload added to the store.
        assertEquals(store.getAsJsonArray("media").get(0).getAsJsonObject().get("url"), image.get("url"));
        // The service is destroyed at the end, since it was started outside the screens rule.
        uploads.destroy();
    }

    /**
     * The photo is passed back step by step, each screen to the one that started it: display to
     * camera, camera to picker, picker to product form.
     */
    @Test
    public void photoTakenWithTheCameraIsUploadedAndAddedToTheProduct() {
        String id = product("Red mug", "published", 0);
        ServiceController<ProductImageService> uploads = Robolectric.buildService(ProductImageService.class).create()
                .startCommand(0, 1);
        MerchantProductActivity screen = openProduct(id);
        form(screen).findViewById(R.id.viewAdd).performClick();
        Intent pickerIntent = shadowOf(screen).getNextStartedActivity();
        // The camera and storage permissions are granted before the picker starts, so the first
        // grid tile opens the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ElletorImagePickerActivity picker = screens.start(ElletorImagePickerActivity.class, pickerIntent);
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recyclerView);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnSelect).performClick();
        Intent cameraIntent = shadowOf(picker).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
        CameraActivity camera = screens.start(CameraActivity.class, cameraIntent);

        camera.findViewById(R.id.btnTakePhoto).performClick();
        Intent[] shown = {null};
        // The display screen is started only after taking the photo finishes, so the test polls
        // for its intent.
        waitUntil("the photo is shown", () -> (shown[0] = shadowOf(camera).getNextStartedActivity()) != null);
        CameraDisplayActivity display = screens.start(CameraDisplayActivity.class, shown[0]);
        waitUntil("the photo can be kept", () -> display.findViewById(R.id.btnDone).isEnabled());
        display.findViewById(R.id.btnDone).performClick();
        waitUntil("the photo is saved", display::isFinishing);
        deliver(camera, shown[0], display);
        assertTrue(camera.isFinishing());
        deliver(picker, cameraIntent, camera);
        // Idling lets the picker handle the camera's result before its done action is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(picker).clickMenuItem(R.id.action_done);
        deliver(screen, pickerIntent, picker);

        waitUntil("the photo is on the product",
                () -> server.data().products.get(id).getAsJsonArray("images").size() == 1);
        uploads.destroy();
    }

    /**
     * The display screen is recreated while it shows the photo, and the new instance must still be
     * able to save it and return its path.
     */
    @Test
    public void photoShownWhenTheScreenIsRecreatedCanStillBeKept() {
        MerchantProductActivity screen = openProduct(product("Red mug", "published", 0));
        form(screen).findViewById(R.id.viewAdd).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ElletorImagePickerActivity picker = screens.start(ElletorImagePickerActivity.class,
                shadowOf(screen).getNextStartedActivity());
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recyclerView);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnSelect).performClick();
        CameraActivity camera = screens.start(CameraActivity.class, shadowOf(picker).getNextStartedActivity());
        camera.findViewById(R.id.btnTakePhoto).performClick();
        Intent[] shown = {null};
        waitUntil("the photo is shown", () -> (shown[0] = shadowOf(camera).getNextStartedActivity()) != null);
        CameraDisplayActivity first = screens.start(CameraDisplayActivity.class, shown[0]);

        // From here on the recreated activity is used, not the first instance.
        CameraDisplayActivity display = (CameraDisplayActivity) screens.of(first).recreate().get();
        waitUntil("the photo can be kept", () -> display.findViewById(R.id.btnDone).isEnabled());
        display.findViewById(R.id.btnDone).performClick();
        waitUntil("the photo is saved", display::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(display).getResultCode());
        // A returned path whose file is empty or missing would fail this check.
        assertTrue(new File(shadowOf(display).getResultIntent().getStringExtra(CameraDisplayActivity.PATH)).length() > 0);
    }

    /**
     * The product is seeded with one image, which is removed on its own screen and must be gone
     * from the server after the product is saved.
     */
    @Test
    public void imageRemovedOnItsScreenIsGoneOnceTheProductIsSaved() {
        String id = product("Red mug", "published", 0);
        server.data().products.get(id).add("images", new JsonParser().parse(
                "[{\"id\": \"71\", \"url\": \"https://shop.example/media/product/71.jpg\"}]"));
        MerchantProductActivity screen = openProduct(id);
        RecyclerView photos = (RecyclerView) row(form(screen), R.id.viewAdd).findViewById(R.id.recyclerView);

        // The row holds the add tile next to the photos, so every child without that tile is
        // clicked, which here means the one image.
        for (int i = 0; i < photos.getChildCount(); i++) {
            if (photos.getChildAt(i).findViewById(R.id.viewAdd) == null) {
                photos.getChildAt(i).performClick();
            }
        }
        Intent intent = shadowOf(screen).getNextStartedActivity();
        MerchantProductImageActivity image = screens.start(MerchantProductImageActivity.class, intent);
        shadowOf(image).clickMenuItem(R.id.action_delete);
        assertTrue(image.isFinishing());
        deliver(screen, intent, image);
        // Idling lets the form take in the removal before it is saved.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.btnFab).performClick();

        waitUntil("the product is saved", screen::isFinishing);
        assertEquals(0, server.data().products.get(id).getAsJsonArray("images").size());
    }

    /** The edit screen of the store's product. */
    private MerchantProductActivity openProduct(String id) {
        // Opens the product by store id and product id, as the list would.
        return screens.start(MerchantProductActivity.class, MerchantProductActivity.createInstance(app, id(store), id));
    }

    /** The intent the products list starts for a new product, from its add button. */
    private Intent newProductIntent() {
        // Going through the list's add button gives the same intent the app builds, rather than a
        // hand-made one.
        MerchantProductsActivity list = screens.start(MerchantProductsActivity.class,
                MerchantProductsActivity.createIntent(app, privateStore(), -1));
        list.findViewById(R.id.btnAdd).performClick();
        Intent[] started = {null};
        waitUntil("the product screen is started",
                () -> (started[0] = shadowOf(list).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The product form, once it can be edited. */
    private static RecyclerView form(MerchantProductActivity screen) {
        // Waits until the title field exists and no dialog is still showing, so clicks in the test
        // are not made while one covers the form.
        waitUntil("the form shows", () -> screen.findViewById(R.id.editTextInput) != null
                && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return (RecyclerView) screen.findViewById(R.id.recyclerView);
    }

    /** Picks the value in the dialog of the option of the variation row. */
    private static void pickOption(RecyclerView rows, int variation, int option, String value) {
        // The row is scrolled to and laid out first, because findViewHolderForAdapterPosition
        // returns null for rows that are not bound.
        rows.scrollToPosition(variation);
        shadowOf(Looper.getMainLooper()).idle();
        View row = rows.findViewHolderForAdapterPosition(variation).itemView;
        ((ViewGroup) row.findViewById(R.id.optionLayout)).getChildAt(option).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView values = dialog.getListView();
        for (int i = 0; i < values.getAdapter().getCount(); i++) {
            // Values are matched by the text each list item gives from toString.
            if (value.equals(values.getAdapter().getItem(i).toString())) {
                // performItemClick picks the value as a tap would, and the idle after it lets the
                // dialog close and the row update.
                values.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no item in the dialog matches the value.
        throw new AssertionError("No value " + value);
    }

    /**
     * Every seeded product has one variation priced "1200" with quantity 3 and no options, empty
     * image and option-type lists, and category "111". Because the category is already set, saving
     * an opened product can succeed without the category check blocking it.
     */
    private String product(String title, String status, int position) {
        JsonObject product = TestSupport.addProduct(server, store, title, "1200", null);
        // The variation id comes from the stub server's id generator, so it does not clash with
        // other stored ids.
        product.add("variations", new JsonParser().parse("[{\"id\": \"" + server.data().newId()
                + "\", \"original_price\": \"1200\", \"quantity\": 3, \"options\": []}]"));
        product.add("images", new JsonArray());
        product.add("variation_option_types", new JsonArray());
        product.addProperty("status", status);
        product.addProperty("position", position);
        product.addProperty("discovery_category_id", "111");
        return id(product);
    }

    private PrivateStore privateStore() {
        // Reads the store from UserManager, which setUp's seller sign-in is expected to have
        // filled.
        return UserManager.getInstance().getPrivateStore(id(store));
    }
}
