/*
 * Checks how marketplace categories reach the screens. The home list shows a category in place of
 * the collection mapped to it, and that category's screen lists only the collection's products. A
 * second test opens a parent category, chooses a subcategory through the filter dialog and
 * reorders it by price through a popup list. Each test builds its catalogue in the stub discover
 * and storefront APIs around the store made in setUp. It then waits on the text that the
 * RecyclerViews show, with titles reading product names from a list's laid-out rows.
 */
package com.elletor.android.browse;

import static com.elletor.android.TestSupport.addProduct;
import static com.elletor.android.TestSupport.click;
import static com.elletor.android.TestSupport.findText;
import static com.elletor.android.TestSupport.nextStarted;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elletor.android.HomeActivity;
import com.elletor.android.R;
import com.elletor.android.TestSupport;
import com.elletor.android.consumer.manager.CollectionManager;
import com.elletor.android.discover.MarketplaceCategoryActivity;
import com.elletor.stubserver.DiscoverApi;
import com.elletor.stubserver.StorefrontApi;
import com.elletor.stubserver.StubServer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarketplaceCategoryTest {

    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();
    private StubServer server;
    private JsonObject store;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        DiscoverApi.install(server);
        StorefrontApi.install(server);
        // Cleared so that categories cached by an earlier test cannot satisfy this test's waits.
        CollectionManager.getInstance().clear();
        JsonObject maker = server.data().addUser("maker", "maker@example.com", "secret1");
        // Every product in these tests goes into this one store.
        store = server.data().addStore(maker.get("id").getAsString(), "Clay Works");
    }

    @Test
    public void homeShowsTheMappedCategoryWhichListsItsCollectionsProducts() {
        JsonObject ceramics = DiscoverApi.addCategory(server, "Ceramics", null);
        JsonObject mug = addProduct(server, store, "Blue Mug", "2500", ceramics);
        addProduct(server, store, "Tall Vase", "6000", ceramics);
        JsonObject picks = DiscoverApi.addCollection(server, "Ceramics picks", "splash", "products");
        // Only Blue Mug goes into the picks collection, so Tall Vase, though also in Ceramics,
        // must not appear on the category screen.
        DiscoverApi.addItem(server, picks.get("id").getAsString(), "product", mug.get("id").getAsString());
        DiscoverApi.addCollection(server, "Staff picks", "splash", "products");
        // Mapping picks to Ceramics makes the home list show the category name in its place, while
        // Staff picks has no mapping and keeps its own name.
        StorefrontApi.mapCollection(server, picks.get("id").getAsString(), ceramics.get("id").getAsString());

        HomeActivity home = screens.start(HomeActivity.class, launchIntent());
        View list = home.findViewById(R.id.recyclerView);
        TestSupport.waitUntil("the category is shown", () -> findText(list, "Ceramics") != null
                && findText(list, "Staff picks") != null);
        assertNull(findText(list, "Ceramics picks"));

        click(findText(list, "Ceramics"));
        Intent opened = nextStarted(MarketplaceCategoryActivity.class);
        MarketplaceCategoryActivity category = screens.start(MarketplaceCategoryActivity.class, opened);

        View products = category.findViewById(R.id.recyclerView);
        TestSupport.waitUntil("the collection's product is shown", () -> findText(products, "Blue Mug") != null);
        assertNull(findText(products, "Tall Vase"));
    }

    @Test
    public void filterOpensASubcategoryAndOrdersItsProductsByPrice() {
        JsonObject ceramics = DiscoverApi.addCategory(server, "Ceramics", null);
        // Mugs names Ceramics as its parent, so it must be offered as a subcategory in the
        // Ceramics filter.
        JsonObject mugs = DiscoverApi.addCategory(server, "Mugs", ceramics.get("id").getAsString());
        addProduct(server, store, "Tall Vase", "6000", ceramics);
        addProduct(server, store, "Blue Mug", "2500", mugs);
        addProduct(server, store, "Red Mug", "1500", mugs);
        // Loaded directly rather than through HomeActivity, because createInstance below needs the
        // category objects that CollectionManager holds.
        CollectionManager.getInstance().fetchMarketplaceCategories();
        TestSupport.waitUntil("the categories are loaded",
                () -> CollectionManager.getInstance().getMarketplaceCategory(mugs.get("id").getAsString()) != null);
        Application application = RuntimeEnvironment.getApplication();
        MarketplaceCategoryActivity parent = screens.start(MarketplaceCategoryActivity.class,
                MarketplaceCategoryActivity.createInstance(application,
                        CollectionManager.getInstance().getMarketplaceCategory(ceramics.get("id").getAsString())));
        // The parent must list its own Tall Vase and then the two Mugs products.
        TestSupport.waitUntil("the category's products are shown",
                () -> titles(parent).equals(Arrays.asList("Tall Vase", "Blue Mug", "Red Mug")));

        shadowOf(parent).clickMenuItem(R.id.action_filter);
        TestSupport.waitUntil("the filter is shown", () -> ShadowDialog.getLatestDialog() != null);
        // Choosing Mugs in the dialog starts a new MarketplaceCategoryActivity for the
        // subcategory, which the Screens rule then starts.
        click(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Mugs"));
        MarketplaceCategoryActivity child = screens.start(MarketplaceCategoryActivity.class,
                nextStarted(MarketplaceCategoryActivity.class));
        TestSupport.waitUntil("the subcategory's products are shown",
                () -> titles(child).equals(Arrays.asList("Blue Mug", "Red Mug")));

        shadowOf(child).clickMenuItem(R.id.action_filter);
        // Waits for the ordering option's text rather than for any dialog, because the parent's
        // dialog may still be the latest one.
        TestSupport.waitUntil("the filter is shown", () -> findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                child.getString(R.string.filter_favourite)) != null);
        click(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), child.getString(R.string.filter_favourite)));
        // The ordering choices appear as a popup window whose content is a ListView.
        ListView orders = (ListView) shadowOf(application).getLatestPopupWindow().getContentView();
        // Position 2 is taken as ordering by price, and the wait below expects Red Mug at 1500
        // before Blue Mug at 2500.
        orders.performItemClick(null, 2, 0);
        TestSupport.waitUntil("the products are ordered by price",
                () -> titles(child).equals(Arrays.asList("Red Mug", "Blue Mug")));
    }

    /**
     * Reads only the rows the RecyclerView has laid out, so products beyond what it has laid out
     * would not be in the list.
     */
    private static List<String> titles(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText().toString());
        }
        return titles;
    }

    /**
     * The intent the launcher would use, so the app opens at its launcher activity, which the
     * caller starts as HomeActivity.
     */
    private static Intent launchIntent() {
        Application application = RuntimeEnvironment.getApplication();
        return application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    }
}
