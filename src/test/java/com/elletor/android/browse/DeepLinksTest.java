/*
 * open() resolves a view intent through the package manager, starts HomeActivity with it and
 * returns the intent that HomeActivity starts next. Store and product links must go straight to
 * their screens, with the ids from the path as extras. A collection link must go to
 * RedirectActivity, which loads the collection from the stub discover API and only then opens the
 * list screen.
 */
package com.elletor.android.browse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.elletor.android.HomeActivity;
import com.elletor.android.RedirectActivity;
import com.elletor.android.TestSupport;
import com.elletor.android.consumer.ui.CollectionListActivity;
import com.elletor.android.discover.model.Collection;
import com.elletor.android.manager.UserManager;
import com.elletor.android.storefronts.ProductsExplorerActivity;
import com.elletor.android.storefronts.StorefrontActivity;
import com.elletor.stubserver.DiscoverApi;
import com.elletor.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** elletor:// links, as another app or the browser starts them, open their screens through HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinksTest {

    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storeProductAndCollectionLinksOpenTheirScreens() throws Exception {
        StubServer server = StubServer.start();
        DiscoverApi.install(server);
        String collectionId = DiscoverApi.addCollection(server, "Handmade picks", "splash", "products")
                .get("id").getAsString();
        // Disabled so that the next screen HomeActivity starts is the linked one.
        UserManager.getInstance().disableLoginSplash(app);

        Intent store = open("elletor://store/41");
        assertEquals(StorefrontActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("41", store.getStringExtra("STORE_ID"));

        // This link has a host before the path, unlike the store link, yet its store and product
        // segments must still become the STORE_ID and PRODUCT_ID extras.
        Intent product = open("elletor://shop.example/maker/store/41/product/77");
        assertEquals(ProductsExplorerActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("41", product.getStringExtra("STORE_ID"));
        assertEquals("77", product.getStringExtra("PRODUCT_ID"));

        // A collection link carries only the id, so it goes through RedirectActivity, which must
        // fetch the collection before opening the list.
        Intent redirect = open("elletor://shop.example/collection/" + collectionId);
        assertEquals(RedirectActivity.class.getName(), redirect.getComponent().getClassName());
        RedirectActivity loading = screens.start(RedirectActivity.class, redirect);
        Intent[] list = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait, since
        // getNextStartedActivity removes it from the queue.
        TestSupport.waitUntil("the collection opens", () -> (list[0] = shadowOf(loading).getNextStartedActivity()) != null);
        assertEquals(CollectionListActivity.class.getName(), list[0].getComponent().getClassName());
        assertEquals("Handmade picks", ((Collection) list[0].getParcelableExtra("EXTRA_COLLECTION")).getName());
    }

    /** Starts the screen that Android picks for the link, and gives the screen that it opens. */
    private Intent open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // resolveActivity matches the link against the manifest's intent filters, and the
        // assertion requires HomeActivity to handle every link form used here.
        String handler = app.getPackageManager().resolveActivity(view, 0).activityInfo.name;
        assertEquals(HomeActivity.class.getName(), handler);
        // setClassName makes the intent explicit, so the Screens rule starts exactly the resolved
        // activity.
        HomeActivity home = screens.start(HomeActivity.class, view.setClassName(app, handler));
        return shadowOf(home).getNextStartedActivity();
    }
}
