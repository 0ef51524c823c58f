/*
 * Exercises the shopper-facing store page, product page, new-for-you feed and user-link redirect
 * against a stub server with auth, accounts, storefront, discover and checkout endpoints. setUp
 * seeds two stores, one of which sells a mug in two sizes. It adds a second user who follows that
 * store and likes the mug, and signs in the buyer. The tests poll that buyer's server-side JSON to
 * see follows, likes and unfollows arrive. Each test starts a screen through the Screens rule and
 * clicks views in its recycler list. It then waits on server data or on the next started activity.
 * Sign-in from a signed-out page is completed by delivering the login screen's result back to that
 * page.
 */
package com.elletor.android.browse;

import static com.elletor.android.TestSupport.click;
import static com.elletor.android.TestSupport.deliver;
import static com.elletor.android.TestSupport.findText;
import static com.elletor.android.TestSupport.id;
import static com.elletor.android.TestSupport.ids;
import static com.elletor.android.TestSupport.nextStarted;
import static com.elletor.android.TestSupport.signInOnScreen;
import static com.elletor.android.TestSupport.started;
import static com.elletor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elletor.android.HomeActivity;
import com.elletor.android.LoginActivity;
import com.elletor.android.R;
import com.elletor.android.RedirectActivity;
import com.elletor.android.TestSupport;
import com.elletor.android.consumer.manager.CartManager;
import com.elletor.android.consumer.ui.CheckoutCartActivity;
import com.elletor.android.discover.NewForYouActivity;
import com.elletor.android.discover.NewForYouManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.User;
import com.elletor.android.profile.ProfileActivity;
import com.elletor.android.storefronts.ProductsExplorerActivity;
import com.elletor.android.storefronts.StorefrontActivity;
import com.elletor.android.storefronts.StorefrontManager;
import com.elletor.stubserver.AccountsApi;
import com.elletor.stubserver.AuthApi;
import com.elletor.stubserver.CheckoutApi;
import com.elletor.stubserver.DiscoverApi;
import com.elletor.stubserver.StorefrontApi;
import com.elletor.stubserver.StubServer;
import com.facebook.internal.FacebookInitProvider;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** A shopper's store page, product page, new-for-you feed and a link to a user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class StorefrontTest {

    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    /**
     * The signed-in buyer's record in the server data. The follow and like checks read arrays that
     * appear on this object after the app's requests.
     */
    private JsonObject ann;
    private JsonObject store;
    /**
     * Its variations are replaced in setUp so that index 0 is size S and index 1 is size M.
     */
    private JsonObject mug;

    /**
     * Clay Works sells the Blue Mug (sizes S and M) in its category Mugs; Stone Ware sells a bowl
     * of the same marketplace category. Bo follows Clay Works and likes the mug; ann is signed in.
     */
    @Before
    public void setUp() throws Exception {
        // These managers are static singletons that outlive a single test in the same JVM, so they
        // are reset before each one.
        TestSupport.resetSingletons(UserManager.class, StorefrontManager.class, CartManager.class, NewForYouManager.class);
        server = StubServer.start();
        AuthApi.install(server);
        AccountsApi.install(server);
        StorefrontApi.install(server);
        DiscoverApi.install(server);
        CheckoutApi.install(server);
        store = server.data().addStore(id(server.data().addUser("sam", "sam@example.com", "secret1")), "Clay Works");
        // The store's own Mugs category has id 51. The mug's categories entry below uses the same
        // id.
        store.add("categories", new JsonParser().parse("[{\"id\": \"51\", \"title\": \"Mugs\"}]"));
        mug = product(store, "Blue Mug");
        mug.add("categories", new JsonParser().parse("[{\"id\": \"51\"}]"));
        mug.add("variation_option_types", new JsonParser().parse("[{\"id\": \"size\", \"name\": \"Size\"}]"));
        // Replaces the single option-less variation that product() gave the mug with two
        // variations, S then M, each with its own fresh id.
        mug.add("variations", new JsonParser().parse("[" + variation("S") + ", " + variation("M") + "]"));
        // A second store with its own owner. Its bowl gets the same discovery category 7 from
        // product(), and the store-page test expects this store among the similar stores.
        product(server.data().addStore(id(server.data().addUser("kim", "kim@example.com", "secret1")), "Stone Ware"), "Grey Bowl");
        JsonObject bo = server.data().addUser("bo", "bo@example.com", "secret1");
        bo.add("followed_store_ids", ids(store));
        bo.add("liked_product_ids", ids(mug));
        ann = server.data().addUser("ann", "ann@example.com", "secret2");
        TestSupport.signIn("ann@example.com", "secret2");
        // The private user arrives after signIn, so the wait keeps screens from starting before it
        // is there.
        waitUntil("ann's profile is loaded", () -> UserManager.getInstance().getPrivateUser() != null);
    }

    @Test
    public void storePageShowsProductsCategoriesFollowersAndSimilarStoresAndIsFollowedAndUnfollowed() {
        StorefrontActivity page = screens.start(StorefrontActivity.class, StorefrontActivity.createInstance(app, id(store)));

        View list = page.findViewById(R.id.recyclerView);
        // Products, categories, the follower and similar stores all sit in the one recycler list.
        waitUntil("the store's parts are shown", () -> findText(list, "Blue Mug") != null && findText(list, "Mugs") != null
                && findText(list, "bo") != null && findText(list, "Stone Ware") != null);
        View follow = list.findViewById(R.id.btnFollow);
        // The same button toggles. The first click adds the store's id to the buyer's followed
        // list on the server, and the second click removes it, leaving the array empty.
        follow.performClick();
        waitUntil("ann follows the store", () -> ann.getAsJsonArray("followed_store_ids").contains(store.get("id")));
        follow.performClick();
        waitUntil("ann no longer follows the store", () -> ann.getAsJsonArray("followed_store_ids").size() == 0);
    }

    @Test
    public void productPageShowsItsLikersIsLikedAndAddsTheChosenSizeToTheCart() {
        ProductsExplorerActivity page = screens.start(ProductsExplorerActivity.class,
                ProductsExplorerActivity.createInstance(app, id(store), id(mug)));

        View list = page.findViewById(R.id.recyclerView);
        waitUntil("the likers are shown", () -> findText(list, page.getString(R.string.label_people_who_like)) != null
                && findText(list, "bo") != null);
        // The like button sits on the activity itself, outside the recycler list.
        page.findViewById(R.id.fabLike).performClick();
        waitUntil("ann likes the mug", () -> ann.getAsJsonArray("liked_product_ids").contains(mug.get("id")));

        // Add to cart asks for a size in a list dialog. Position 1 is M, the second variation set
        // in setUp.
        list.findViewById(R.id.btnAddToCart).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        // The cart screen starting is the signal the test waits for before it reads the server's
        // carts.
        waitUntil("the cart opens", () -> started(CheckoutCartActivity.class) != null);
        // Takes the first cart; this test creates only one.
        JsonArray items = CheckoutApi.carts(server).values().iterator().next().getAsJsonArray("items");
        assertEquals(1, items.size());
        // The cart item must reference the M variation's id, not the id of S.
        assertEquals(mug.getAsJsonArray("variations").get(1).getAsJsonObject().get("id"),
                items.get(0).getAsJsonObject().get("variation_id"));
    }

    @Test
    public void storeFollowedFromTheProductPageWhenSignedOutIsFollowedOnceSignedIn() {
        // As on a device without Play services, where the app starts its content providers
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Frames come only as time passes (see TestSupport.waitUntil)
        ShadowChoreographer.setPaused(true);
        // While signed out, the follow tap cannot act at once and leads to the login screen
        // instead.
        UserManager.signout(app);
        ProductsExplorerActivity page = screens.start(ProductsExplorerActivity.class,
                ProductsExplorerActivity.createInstance(app, id(store), id(mug)));

        RecyclerView list = (RecyclerView) page.findViewById(R.id.recyclerView);
        waitUntil("the store is shown", () -> findText(list, "Sold by Clay Works") != null);
        list.findViewById(R.id.btnFollow).performClick();
        Intent intent = nextStarted(LoginActivity.class);
        LoginActivity login = screens.start(LoginActivity.class, intent);
        signInOnScreen(login, "ann@example.com", "secret2");
        // The follow completes only after the login screen's result is delivered back to the page,
        // together with the intent that started it.
        deliver(page, intent, login);

        waitUntil("ann follows the store", () -> ann.has("followed_store_ids")
                && ann.getAsJsonArray("followed_store_ids").contains(store.get("id")));
        // Only the pending follow is carried out after sign-in; the mug must not also have been
        // liked. The check is false both when the likes array is absent and when it lacks the mug.
        assertFalse(ann.has("liked_product_ids") && ann.getAsJsonArray("liked_product_ids").contains(mug.get("id")));
    }

    @Test
    public void newForYouLinkShowsTheFollowedStoresNewProductWhichOpens() {
        // The follow is set on the server before the home screen starts, so the feed already has
        // this store's new product to show.
        ann.add("followed_store_ids", ids(store));

        // A view intent with the app's own scheme, which home handles by starting
        // NewForYouActivity. That intent is taken and launched next.
        HomeActivity home = screens.start(HomeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("elletor://activity")));
        NewForYouActivity feed = screens.start(NewForYouActivity.class, nextStarted(NewForYouActivity.class));

        View cards = feed.findViewById(R.id.recyclerView);
        waitUntil("the store's card is shown", () -> findText(cards, "Clay Works") != null && findText(cards, "Blue Mug") != null);
        click(findText(cards, "Blue Mug"));
        Intent product = started(ProductsExplorerActivity.class);
        // The product page is opened with the mug's id under PRODUCT_ID.
        assertEquals(id(mug), product.getStringExtra("PRODUCT_ID"));
    }

    @Test
    public void userLinkOpensTheUsersProfile() {
        // A web profile link for the second user is resolved by the redirect screen, which ends by
        // starting ProfileActivity.
        RedirectActivity redirect = screens.start(RedirectActivity.class,
                RedirectActivity.createInstance(app, Uri.parse("https://marketplace.example/u/bo")));

        Intent[] profile = new Intent[1];
        // The assignment happens inside the polling lambda through a one-element array, so the
        // started intent is kept for the assertion.
        waitUntil("the profile opens", () -> (profile[0] = started(ProfileActivity.class)) != null);
        // The User parcelable under USER_EXTRA_KEY must carry the username from the link.
        assertEquals("bo", ((User) profile[0].getParcelableExtra("USER_EXTRA_KEY")).getUsername());
    }

    /**
     * Adds a product priced 2500 to the owner's store, with discovery category 7, no images and
     * one variation without options. Callers may replace the variations afterwards.
     */
    private JsonObject product(JsonObject owner, String title) {
        JsonObject product = TestSupport.addProduct(server, owner, title, "2500", null);
        product.addProperty("discovery_category_id", "7");
        product.add("images", new JsonArray());
        product.add("variations", new JsonParser().parse("[" + variation(null) + "]"));
        return product;
    }

    /**
     * Builds one variation as JSON text, with a fresh server id, price 2500 and quantity 5. A null
     * size gives an empty options array; variation("M") gives one option named M with the value m.
     */
    private String variation(String size) {
        return "{\"id\": \"" + server.data().newId() + "\", \"original_price\": \"2500\", \"quantity\": 5, \"options\": ["
                + (size == null ? "" : "{\"name\": \"" + size + "\", \"value\": \"" + size.toLowerCase() + "\"}") + "]}";
    }
}
