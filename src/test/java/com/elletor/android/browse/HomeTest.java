/*
 * Checks that the home screen shows the collections the server's discover endpoint returns, and
 * that a collection opens into a list of its items. Each test fills the StubServer's data first,
 * starts home from the app's launch intent, and waits until the rows show. Screens that home
 * starts are taken from the recorded intents and started by the test through the Screens rule. The
 * second test also signs in from a follow button in the list, as the login screen's result returns
 * to the list.
 */
package com.elletor.android.browse;

import static com.elletor.android.TestSupport.addProduct;
import static com.elletor.android.TestSupport.click;
import static com.elletor.android.TestSupport.deliver;
import static com.elletor.android.TestSupport.findText;
import static com.elletor.android.TestSupport.id;
import static com.elletor.android.TestSupport.ids;
import static com.elletor.android.TestSupport.nextStarted;
import static com.elletor.android.TestSupport.rowShowing;
import static com.elletor.android.TestSupport.signInOnScreen;
import static com.elletor.android.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.elletor.android.HomeActivity;
import com.elletor.android.LoginActivity;
import com.elletor.android.R;
import com.elletor.android.TestSupport;
import com.elletor.android.consumer.manager.CollectionManager;
import com.elletor.android.consumer.ui.CollectionListActivity;
import com.elletor.android.manager.MyProfileManager;
import com.elletor.android.manager.UserManager;
import com.elletor.stubserver.AccountsApi;
import com.elletor.stubserver.AuthApi;
import com.elletor.stubserver.DiscoverApi;
import com.elletor.stubserver.StorefrontApi;
import com.elletor.stubserver.StubServer;
import com.facebook.internal.FacebookInitProvider;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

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
        // CollectionManager is reached through getInstance; clearing it keeps collections held
        // from an earlier test from showing instead of this server's.
        CollectionManager.getInstance().clear();
    }

    @Test
    public void homeShowsTheServersCollectionsAndOpensOne() {
        JsonObject maker = server.data().addUser("maker", "maker@example.com", "secret1");
        JsonObject store = server.data().addStore(maker.get("id").getAsString(), "Clay Works");
        JsonObject mug = addProduct(server, store, "Blue Mug", "2500", null);
        // Created as "splash", this collection appears as a row in home's list, while the
        // "campaign" one below appears in the campaign pager, as the wait below shows.
        JsonObject picks = DiscoverApi.addCollection(server, "Handmade picks", "splash", "products");
        DiscoverApi.addItem(server, picks.get("id").getAsString(), "product", mug.get("id").getAsString());
        DiscoverApi.addCollection(server, "Summer sale", "campaign", "mixed");

        Application application = RuntimeEnvironment.getApplication();
        // The intent the launcher would use, so home starts as it does when the app is opened.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        HomeActivity home = screens.start(HomeActivity.class, launch);

        ViewPager campaigns = (ViewPager) home.findViewById(R.id.campaignPager);
        // The list and the pager both fill from the server's collections, so the test waits until
        // both show.
        TestSupport.waitUntil("the collections are shown",
                () -> findText(home.findViewById(R.id.recyclerView), "Handmade picks") != null
                        && findText(campaigns, "Summer sale") != null);

        // click climbs from the title to the nearest parent with a click listener, which is the
        // collection's row.
        click(findText(home.findViewById(R.id.recyclerView), "Handmade picks"));
        Intent opened = nextStarted(CollectionListActivity.class);
        CollectionListActivity list = screens.start(CollectionListActivity.class, opened);

        TestSupport.waitUntil("the collection's products are shown",
                () -> findText(list.findViewById(R.id.recyclerView), "Blue Mug") != null);
        // The opened list takes its toolbar title from the collection.
        assertEquals("Handmade picks", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void followInACollectionSignsInOnceAndUnfollowsAFollowedUser() {
        // Only this test signs in, so it installs the sign-in endpoints and prepares the device as
        // AccountTest's setUp does, signing out any user left over.
        AuthApi.install(server);
        AccountsApi.install(server);
        Application app = RuntimeEnvironment.getApplication();
        // As on a device without Play services, where the app starts its content providers
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Frames come only as time passes (see TestSupport.waitUntil)
        ShadowChoreographer.setPaused(true);
        UserManager.signout(app);
        JsonObject ann = server.data().addUser("ann", "ann@example.com", "secret12");
        JsonObject dora = server.data().addUser("dora", "dora@example.com", "secret12");
        JsonObject store = server.data().addStore(id(server.data().addUser("sam", "sam@example.com", "secret12")), "Clay Works");
        // ann's server record already lists the store and dora as followed, so once she signs in
        // the app learns both from her profile: the store ends up followed, and the tap on dora
        // unfollows her.
        ann.add("followed_store_ids", ids(store));
        ann.add("followed_user_ids", ids(dora));
        JsonObject makers = DiscoverApi.addCollection(server, "Makers", "splash", "mixed");
        DiscoverApi.addItem(server, id(makers), "store", id(store));
        DiscoverApi.addItem(server, id(makers), "user", id(dora));
        HomeActivity home = screens.start(HomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        TestSupport.waitUntil("the collection is shown", () -> findText(home.findViewById(R.id.recyclerView), "Makers") != null);
        click(findText(home.findViewById(R.id.recyclerView), "Makers"));
        CollectionListActivity list = screens.start(CollectionListActivity.class, nextStarted(CollectionListActivity.class));
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerView);
        TestSupport.waitUntil("the store and the user are shown", () -> findText(rows, "Clay Works") != null
                && findText(rows, "dora") != null);

        // While signed out, the store's favorite button starts the login screen instead of
        // following.
        rowShowing(rows, "Clay Works").findViewById(R.id.btnFavorite).performClick();
        Intent intent = nextStarted(LoginActivity.class);
        LoginActivity login = screens.start(LoginActivity.class, intent);
        signInOnScreen(login, "ann@example.com", "secret12");
        // Hands the login screen's result to the list, as Android would on returning to it.
        deliver(list, intent, login);
        // The result leads to no second login screen, so the user signs in only once.
        assertNull(started(LoginActivity.class));
        assertTrue(MyProfileManager.get().isStoreFollowed(app, id(store)));

        rowShowing(rows, "dora").findViewById(R.id.btnFollowUser).performClick();
        // Now signed in, the follow button acts without asking to sign in.
        assertNull(started(LoginActivity.class));
        // The unfollow reaches the server, and ann's followed_user_ids list is emptied.
        TestSupport.waitUntil("dora is no longer followed", () -> ann.getAsJsonArray("followed_user_ids").size() == 0);
    }
}
