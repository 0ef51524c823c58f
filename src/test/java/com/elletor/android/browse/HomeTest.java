package com.elletor.android.browse;

import static com.elletor.android.TestSupport.addProduct;
import static com.elletor.android.TestSupport.click;
import static com.elletor.android.TestSupport.findText;
import static com.elletor.android.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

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
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        DiscoverApi.install(server);
        StorefrontApi.install(server);
        // CollectionManager is one instance for the process, so collections from an earlier test
        // are dropped.
        CollectionManager.getInstance().clear();
    }

    @Test
    public void homeShowsTheServersCollectionsAndOpensOne() {
        JsonObject maker = server.data().addUser("maker", "maker@example.com", "secret1");
        JsonObject store = server.data().addStore(maker.get("id").getAsString(), "Clay Works");
        JsonObject mug = addProduct(server, store, "Blue Mug", "2500", null);
        // A splash collection is listed in the recycler view, while a campaign collection goes in
        // the campaign pager.
        JsonObject picks = DiscoverApi.addCollection(server, "Handmade picks", "splash", "products");
        // The mug is this collection's one item and is expected in its list.
        DiscoverApi.addItem(server, picks.get("id").getAsString(), "product", mug.get("id").getAsString());
        DiscoverApi.addCollection(server, "Summer sale", "campaign", "mixed");

        Application application = RuntimeEnvironment.getApplication();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        HomeActivity home = screens.start(HomeActivity.class, launch);

        ViewPager campaigns = (ViewPager) home.findViewById(R.id.campaignPager);
        TestSupport.waitUntil("the collections are shown",
                () -> findText(home.findViewById(R.id.recyclerView), "Handmade picks") != null
                        && findText(campaigns, "Summer sale") != null);

        click(findText(home.findViewById(R.id.recyclerView), "Handmade picks"));
        Intent opened = nextStarted(CollectionListActivity.class);
        CollectionListActivity list = screens.start(CollectionListActivity.class, opened);

        TestSupport.waitUntil("the collection's products are shown",
                () -> findText(list.findViewById(R.id.recyclerView), "Blue Mug") != null);
        // The list screen's title is the collection's name.
        assertEquals("Handmade picks", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle().toString());
    }
}
