/*
 * Tests of the signed-in user's own profile, its followed stores, liked products, followers and
 * followings, and the shipping address screen, run on Robolectric against a stub server. setUp
 * seeds server records, and the fields keep those same JSON objects, so a test can wait until the
 * app's requests have changed them. Most tests go through openOwnProfile, which signs ann in and
 * waits until all four lists are shown. Screens the app starts are launched by the test from the
 * started intent, and their results are handed back with receiveResult once they finish. The
 * helpers find views by shown text and climb to RecyclerView rows to tell which list a view is in.
 */
package com.elletor.android.account;

import static com.elletor.android.TestSupport.find;
import static com.elletor.android.TestSupport.findText;
import static com.elletor.android.TestSupport.ids;
import static com.elletor.android.TestSupport.pickOtherRow;
import static com.elletor.android.TestSupport.signingIn;
import static com.elletor.android.TestSupport.started;
import static com.elletor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elletor.android.EditShippingAddressActivity;
import com.elletor.android.HomeActivity;
import com.elletor.android.R;
import com.elletor.android.TestSupport;
import com.elletor.android.consumer.ui.holder.ProductImageViewHolder;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.MyProfileManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.profile.ProfileActivity;
import com.elletor.android.profile.UpgradeUserAddressActivity;
import com.elletor.android.storefronts.ProductsExplorerActivity;
import com.elletor.stubserver.AccountsApi;
import com.elletor.stubserver.AuthApi;
import com.elletor.stubserver.StubServer;
import com.facebook.internal.FacebookInitProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;



/** The own profile and its lists, following and liking, and the shipping address. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Starts each activity the test drives, including those the app asked to start.
     */
    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();
    /**
     * Only the auth and accounts APIs are installed on it.
     */
    private StubServer server;
    private Application app;
    /**
     * Live server records; the app's follow, like and address requests change these objects, and
     * the tests assert on them.
     */
    private JsonObject ann;
    private JsonObject carl;
    private JsonObject store;
    private JsonObject product;

    /** Ann follows the store Blue Shop and dora, likes the Red Mug; carl follows her. */
    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        AuthApi.install(server);
        AccountsApi.install(server);
        app = RuntimeEnvironment.getApplication();
        // As on a device without Play services, where the app starts its content providers
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        // Binding to this action fails, in keeping with the same device without Play services.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Frames come only as time passes (see TestSupport.waitUntil)
        ShadowChoreographer.setPaused(true);
        // A user still signed in from an earlier test is signed out, so signing in starts fresh.
        if (UserManager.getInstance().hasUser()) {
            UserManager.signout(app);
        }

        // All four users share one password, the one openOwnProfile and the address test sign in
        // with.
        ann = server.data().addUser("ann", "ann@example.com", "secret12");
        carl = server.data().addUser("carl", "carl@example.com", "secret12");
        JsonObject dora = server.data().addUser("dora", "dora@example.com", "secret12");
        // The store belongs to a fourth user, sam, who takes no other part in the tests.
        store = server.data().addStore(server.data().addUser("sam", "sam@example.com", "secret12")
                .get("id").getAsString(), "Blue Shop");
        // One follower, ann, so the store test expects 0 after the unfollow and 1 after the second
        // follow.
        store.addProperty("followers", 1);
        product = TestSupport.addProduct(server, store, "Red Mug", "1200", null);
        // One like, ann's, so the product test expects the count back at 1 after unliking and
        // liking again.
        product.addProperty("likes", 1);
        // With no images the liked row has no picture; likedProduct finds it by its view holder
        // type instead.
        product.add("images", new JsonArray());
        // Kept as id arrays; tests wait on their size or on whether they contain an id.
        ann.add("followed_store_ids", ids(store));
        ann.add("liked_product_ids", ids(product));
        ann.add("followed_user_ids", ids(dora));
        carl.add("followed_user_ids", ids(ann));
    }

    @Test
    public void ownProfileListsFollowedStoresLikedProductsFollowersAndFollowing() {
        ProfileActivity profile = openOwnProfile();

        // Once the lists are shown, MyProfileManager already knows the seeded follow and like.
        assertTrue(MyProfileManager.get().isStoreFollowed(app, store.get("id").getAsString()));
        assertTrue(MyProfileManager.get().isProductLiked(app, product.get("id").getAsString()));
        assertEquals("ann", ((TextView) profile.findViewById(R.id.profileHeader).findViewById(R.id.txtName))
                .getText().toString());
        // carl follows ann and ann follows dora, so their rows must sit in two different
        // RecyclerViews.
        assertTrue(pageOf(shown(profile, "carl")) != pageOf(shown(profile, "dora")));
    }

    @Test
    public void followAFollowerBackFromTheirProfile() {
        ProfileActivity profile = openOwnProfile();
        // Tapping carl's row starts his profile, which the test launches from the intent that was
        // started.
        row(shown(profile, "carl")).performClick();
        ProfileActivity carlProfile = screens.start(ProfileActivity.class,
                shadowOf(profile).getNextStartedActivity());
        Button follow = (Button) carlProfile.findViewById(R.id.btnFollowUser);
        assertEquals(app.getString(R.string.action_follow), follow.getText().toString());

        follow.performClick();

        // The label changes at once on the click, before the server has answered; the wait below
        // checks the server side.
        assertEquals(app.getString(R.string.label_following), follow.getText().toString());
        waitUntil("ann follows carl", () -> ann.getAsJsonArray("followed_user_ids").contains(carl.get("id")));
        assertTrue(MyProfileManager.get().isUserFollower(app, carl.get("id").getAsString()));
    }

    @Test
    public void aFollowTheServerRefusesIsUndone() {
        ProfileActivity profile = openOwnProfile();
        row(shown(profile, "carl")).performClick();
        ProfileActivity carlProfile = screens.start(ProfileActivity.class,
                shadowOf(profile).getNextStartedActivity());
        // With carl gone from the server's users, the follow request cannot succeed.
        server.data().users.remove(carl.get("id").getAsString());

        carlProfile.findViewById(R.id.btnFollowUser).performClick();

        // The server records each request as method plus host and path; waiting for this one makes
        // sure the refusal came before the undo is checked.
        String follow = "POST api.marketplace.example/v1.23/users/" + ann.get("id").getAsString() + "/user_follows";
        waitUntil("the follow is refused", () -> server.requests().contains(follow));
        waitUntil("the follow is undone", () -> !MyProfileManager.get().isUserFollower(app, carl.get("id").getAsString()));
        // ann follows only dora from setUp, so a count of 1 means carl's follow is no longer
        // counted.
        assertEquals(1, UserManager.getInstance().getPrivateUser().getUserFollows());
    }

    @Test
    public void unfollowAndFollowAgainAStoreFromTheProfileList() {
        ProfileActivity profile = openOwnProfile();

        // The store is followed from setUp, so this first click unfollows it.
        row(shown(profile, "Blue Shop")).findViewById(R.id.btnFollow).performClick();
        waitUntil("the store is unfollowed", () -> ann.getAsJsonArray("followed_store_ids").size() == 0);
        assertFalse(MyProfileManager.get().isStoreFollowed(app, store.get("id").getAsString()));
        // The store's follower count drops from 1 to 0 on the server record.
        assertEquals(0, store.get("followers").getAsInt());

        // The row is found again by its text, and this second click follows the store once more.
        row(shown(profile, "Blue Shop")).findViewById(R.id.btnFollow).performClick();
        waitUntil("the store is followed again", () -> ann.getAsJsonArray("followed_store_ids").size() == 1);
        assertTrue(MyProfileManager.get().isStoreFollowed(app, store.get("id").getAsString()));
        assertEquals(1, store.get("followers").getAsInt());
    }

    @Test
    public void unlikeAndLikeAgainOnTheProductScreen() {
        ProfileActivity profile = openOwnProfile();
        // The liked product's row opens ProductsExplorerActivity, checked before it is started.
        likedProduct(profile).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals(ProductsExplorerActivity.class.getName(), intent.getComponent().getClassName());
        ProductsExplorerActivity screen = screens.start(ProductsExplorerActivity.class, intent);
        View like = screen.findViewById(R.id.fabLike);

        // Each click is followed by a wait on the server record, so the like comes only after the
        // unlike has gone through.
        like.performClick();
        waitUntil("the product is unliked", () -> ann.getAsJsonArray("liked_product_ids").size() == 0);
        like.performClick();
        waitUntil("the product is liked again", () -> ann.getAsJsonArray("liked_product_ids").size() == 1);

        assertTrue(MyProfileManager.get().isProductLiked(app, product.get("id").getAsString()));
        assertEquals(1, product.get("likes").getAsInt());
    }

    @Test
    public void shippingAddressIsAddedChangedAndDeletedFromTheProfile() {
        ProfileActivity profile = openOwnProfile();
        // The button's label shows whether an address is on file: add first, then change.
        Button button = (Button) profile.findViewById(R.id.editShippingAddress);
        assertEquals(app.getString(R.string.add_address), button.getText().toString());

        EditShippingAddressActivity add = openAddress(profile);
        ((EditText) add.findViewById(R.id.editName)).setText("Ann Lee");
        ((EditText) add.findViewById(R.id.editLine1)).setText("1 Main Street");
        ((EditText) add.findViewById(R.id.editCity)).setText("Springfield");
        // The countries come from LocaleManager's CLDR regions, and the tap is repeated only once
        // they are loaded.
        add.findViewById(R.id.txtCountry).performClick();
        waitUntil("the countries are loaded", () -> LocaleManager.getInstance().getCLDRRegions(app) != null);
        add.findViewById(R.id.txtCountry).performClick();
        // Returns the country text it chose, which the change screen must show again.
        String country = pickOtherRow(add);
        shadowOf(add).clickMenuItem(R.id.action_save);
        // Forwards the address screen's result so the profile can update its button.
        returnTo(profile, add);

        assertEquals("1 Main Street", ann.getAsJsonArray("addresses").get(0).getAsJsonObject().get("line1").getAsString());
        assertEquals(app.getString(R.string.action_change_shipping_address), button.getText().toString());

        // The screen opens again with the saved address, its country included.
        EditShippingAddressActivity change = openAddress(profile);
        assertEquals(country, ((TextView) change.findViewById(R.id.txtCountry)).getText().toString());
        ((EditText) change.findViewById(R.id.editCity)).setText("Shelbyville");
        shadowOf(change).clickMenuItem(R.id.action_save);
        returnTo(profile, change);
        assertEquals("Shelbyville", ann.getAsJsonArray("addresses").get(0).getAsJsonObject().get("city").getAsString());

        EditShippingAddressActivity delete = openAddress(profile);
        // Deleting asks for confirmation, answered with the dialog's positive button.
        shadowOf(delete).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnTo(profile, delete);
        assertEquals(0, ann.getAsJsonArray("addresses").size());
        // After the delete the local user address is gone too, not only the server's record.
        assertNull(UserManager.getInstance().getUserAddress());
        assertEquals(app.getString(R.string.add_address), button.getText().toString());
    }

    @Test
    public void shippingAddressNeedsNameStreetCityAndCountry() {
        // Only the second address line is filled, the one field that is not required.
        EditShippingAddressActivity add = openAddress(openOwnProfile());
        ((EditText) add.findViewById(R.id.editLine2)).setText("Flat 2");

        shadowOf(add).clickMenuItem(R.id.action_save);

        // txtCountry is a TextView, yet it carries the same required error as the three edit
        // fields.
        for (int id : new int[]{R.id.editName, R.id.editLine1, R.id.editCity, R.id.txtCountry}) {
            assertEquals(app.getString(R.string.error_required), ((TextView) add.findViewById(id)).getError().toString());
        }
        // On a failed check the screen stays open and nothing reaches the server.
        assertFalse(add.isFinishing());
        // ann may have no addresses key at all, so the key is checked before the list's size.
        assertFalse(ann.has("addresses") && ann.getAsJsonArray("addresses").size() > 0);
    }

    @Test
    public void homeOffersToReplaceTheAddressOnFileWithTheOneKeptOnThePhone() {
        // The address the server holds for ann, with line1 "1 Main Street".
        JsonObject onFile = new JsonObject();
        onFile.addProperty("id", "a1");
        onFile.addProperty("name", "Ann Lee");
        onFile.addProperty("line1", "1 Main Street");
        onFile.addProperty("city", "Springfield");
        onFile.addProperty("country", "US");
        ann.add("addresses", new JsonArray());
        ann.getAsJsonArray("addresses").add(onFile);
        // The phone keeps a different address under ADDRESSES_KEY, with street "9 Old Road" under
        // the key address; commit writes it before home starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ADDRESSES_KEY", "[{\"id\": 1,"
                + " \"name\": \"Ann Lee\", \"address\": \"9 Old Road\", \"city\": \"Springfield\","
                + " \"country\": {\"code\": \"US\", \"name\": \"United States\"}}]").commit();
        signingIn(() -> TestSupport.signIn("ann@example.com", "secret12"));

        // Started with the package's launch intent, as the launcher would start it.
        screens.start(HomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // A one-element array lets the lambda keep the intent it found.
        Intent[] offer = new Intent[1];
        waitUntil("the choice is offered", () -> (offer[0] = started(UpgradeUserAddressActivity.class)) != null);
        UpgradeUserAddressActivity upgrade = screens.start(UpgradeUserAddressActivity.class, offer[0]);
        ((RadioGroup) upgrade.findViewById(R.id.radioAddress)).check(R.id.id_address_on_phone);
        upgrade.findViewById(R.id.btnSave).performClick();

        // The phone's street field lands in the server's line1, replacing "1 Main Street".
        waitUntil("the phone's address is on file", () -> "9 Old Road".equals(
                ann.getAsJsonArray("addresses").get(0).getAsJsonObject().get("line1").getAsString()));
        assertTrue(upgrade.isFinishing());
    }

    /** The own profile as the drawer opens it, once its four lists are shown. */
    private ProfileActivity openOwnProfile() {
        // Signs ann in through signingIn before the profile is started.
        signingIn(() -> TestSupport.signIn("ann@example.com", "secret12"));
        ProfileActivity profile = screens.start(ProfileActivity.class,
                ProfileActivity.createOwnProfileIntent(app, ProfileActivity.FROM_HOME));
        // Waits for one row of each list: the store, the liked product, the follower carl and the
        // followed dora.
        waitUntil("the profile's lists are shown", () -> shown(profile, "Blue Shop") != null
                && likedProduct(profile) != null && shown(profile, "carl") != null && shown(profile, "dora") != null);
        return profile;
    }

    /** The address screen the profile's button opens. */
    private EditShippingAddressActivity openAddress(ProfileActivity profile) {
        // The button starts the address screen, which the test then launches from that intent.
        profile.findViewById(R.id.editShippingAddress).performClick();
        return screens.start(EditShippingAddressActivity.class,
                shadowOf(profile).getNextStartedActivity());
    }

    /** Waits until the address screen closes and hands its result to the profile. */
    private static void returnTo(ProfileActivity profile, EditShippingAddressActivity edit) {
        // The result code and intent are read only once the screen is finishing.
        waitUntil("the address screen closes", edit::isFinishing);
        // The screen's own intent is passed as the request, so the profile matches the result to
        // the start it made.
        shadowOf(profile).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    /** The shown text view showing exactly this text in the activity's window, or null. */
    private static TextView shown(Activity activity, String text) {
        // Searches the whole window from the decor view.
        return findText(activity.getWindow().getDecorView(), text);
    }

    /** The row of the liked products list (its one product, shown as a picture), or null. */
    private static View likedProduct(Activity activity) {
        // A liked product's row is a direct child of a RecyclerView whose holder is a
        // ProductImageViewHolder.
        return find(activity.getWindow().getDecorView(), view -> view.getParent() instanceof RecyclerView
                && ((RecyclerView) view.getParent()).getChildViewHolder(view) instanceof ProductImageViewHolder);
    }

    /** The list row the view is in. */
    private static View row(View view) {
        // The view must sit inside a RecyclerView; the loop climbs one parent at a time until the
        // parent is that list.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The list the view is in. */
    private static View pageOf(View view) {
        // The row's parent is the RecyclerView itself, so two views in the same list give the same
        // page.
        return (View) row(view).getParent();
    }
}
