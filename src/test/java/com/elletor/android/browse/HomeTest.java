package com.elletor.android.browse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elletor.android.HomeActivity;
import com.elletor.android.R;
import com.elletor.android.TestSupport;
import com.elletor.android.consumer.manager.CollectionManager;
import com.elletor.android.consumer.ui.CollectionListActivity;
import com.elletor.stubserver.DiscoverApi;
import com.elletor.stubserver.StorefrontApi;
import com.elletor.stubserver.StubServer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        DiscoverApi.install(server);
        StorefrontApi.install(server);
        CollectionManager.getInstance().clear();
    }

    @Test
    public void homeShowsTheServersCollectionsAndOpensOne() {
        JsonObject maker = server.data().addUser("maker", "maker@example.com", "secret1");
        JsonObject store = server.data().addStore(maker.get("id").getAsString(), "Clay Works");
        JsonObject mug = product(store, "Blue Mug", "25.00");
        JsonObject picks = DiscoverApi.addCollection(server, "Handmade picks", "splash", "products");
        DiscoverApi.addItem(server, picks.get("id").getAsString(), "product", mug.get("id").getAsString());
        DiscoverApi.addCollection(server, "Summer sale", "campaign", "mixed");

        Application application = RuntimeEnvironment.getApplication();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();

        ViewPager campaigns = (ViewPager) home.findViewById(R.id.campaignPager);
        TestSupport.waitUntil("the collections are shown",
                () -> findText(home.findViewById(R.id.recyclerView), "Handmade picks") != null
                        && findText(campaigns, "Summer sale") != null);

        click(findText(home.findViewById(R.id.recyclerView), "Handmade picks"));
        Intent opened = nextStarted(home, CollectionListActivity.class);
        CollectionListActivity list = Robolectric.buildActivity(CollectionListActivity.class, opened).setup().get();

        TestSupport.waitUntil("the collection's products are shown",
                () -> findText(list.findViewById(R.id.recyclerView), "Blue Mug") != null);
        assertEquals("Handmade picks", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle().toString());
    }

    private JsonObject product(JsonObject store, String title, String price) {
        JsonObject product = new JsonObject();
        product.addProperty("id", server.data().newId());
        product.add("store_id", store.get("id"));
        product.addProperty("title", title);
        product.addProperty("price", price);
        product.add("currency", store.get("currency"));
        product.addProperty("status", "published");
        server.data().products.put(product.get("id").getAsString(), product);
        return product;
    }

    private static Intent nextStarted(Activity activity, Class<?> screen) {
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    /** Clicks the view, or the nearest of its parents that reacts to clicks. */
    private static void click(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
