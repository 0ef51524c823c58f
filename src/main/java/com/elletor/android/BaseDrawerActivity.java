/*
 * Supplies a base activity for screens that share a left navigation drawer whose rows open the
 * app's main screens and, for each of the user's stores, that store's merchant screens. A subclass
 * sets its content view and calls setupDrawer, which finds the drawer views, attaches a
 * MenuRecyclerAdapter and calls updateMenu. updateMenu rebuilds the row list from UserManager's
 * signed-in user and stores, and records in menuPositions the adapter position of each row that
 * can carry a badge. onResume refreshes those badges and registers a bus subscriber that refreshes
 * them again on events; onPause unregisters it. A click maps the row to an Intent, fades the
 * content, closes the drawer and starts the activity after a short delay; store rows also save
 * their store id in default shared preferences, which getStartPageItem later reads back.
 */
package com.elletor.android;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v4.util.SimpleArrayMap;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.squareup.otto.Subscribe;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.event.CartListEvent;
import com.elletor.android.consumer.manager.CartManager;
import com.elletor.android.consumer.ui.CartsActivity;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.inbox.InboxChannelsActivity;
import com.elletor.android.inbox.InboxManager;
import com.elletor.android.inbox.PusherService;
import com.elletor.android.insight.InsightActivity;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.HomeShopActivity;
import com.elletor.android.merchant.MerchantDiscountsActivity;
import com.elletor.android.merchant.MerchantOrdersActivity;
import com.elletor.android.merchant.MerchantProductsActivity;
import com.elletor.android.merchant.MerchantStartStoreActivity;
import com.elletor.android.merchant.MerchantStatsActivity;
import com.elletor.android.merchant.StoreSettingsActivity;
import com.elletor.android.merchant.manager.OrderManager;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.model.Me;
import com.elletor.android.profile.ProfileActivity;
import com.elletor.android.tracking.MyOrdersActivity;
import com.elletor.android.ui.adapter.menu.AbstractMenuItem;
import com.elletor.android.ui.adapter.menu.MenuDivider;
import com.elletor.android.ui.adapter.menu.MenuHeader;
import com.elletor.android.ui.adapter.menu.MenuRecyclerAdapter;
import com.elletor.android.ui.adapter.menu.MenuRow;
import com.elletor.android.ui.adapter.menu.MenuRowStore;
import com.elletor.android.ui.adapter.menu.MenuSectionHeader;
import com.elletor.android.ui.adapter.menu.UpdateMenuEvent;
import com.elletor.android.util.AppUtil;
import com.elletor.android.util.CartUtil;
import com.elletor.android.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A NavDrawer can exist in order to access different views of the app just by dragging from the left side.
 * Each on these views corresponds to an activity and clicking on the items in the NavDrawer
 * leads to the corresponding activity.
 */
public class BaseDrawerActivity extends AppCompatActivity implements AbstractMenuItem.MenuItemListener {

    // Navigation drawer:
    protected DrawerLayout drawerLayout; //NavigationDrawer layout view
    protected RecyclerView leftDrawerRecyclerView; //NavigationDrawer RecyclerView
    protected MenuRecyclerAdapter drawerAdapter; //NavigationDrawer Items adapter
    /**
     * Keys are a prefix plus a user or store id, and values are adapter positions. The map is
     * replaced on every updateMenu call, so positions from an older row list are never reused.
     */
    private SimpleArrayMap<String, Integer> menuPositions; // Position cache for items.
    /**
     * Prefix for the key of a store's orders row in menuPositions; setupBadges rebuilds the same
     * key to find that row.
     */
    private static final String MENU_STORE_ORDER_PREFIX = "store_order:";

    protected FragmentManager fragmentManager;
    /**
     * Row ids. Store rows reuse the 10 to 18 range as their local id in every store section, so
     * one local id can appear once per store.
     */
    protected static final int NAVDRAWER_HEADER = 0;
    protected static final int NAVDRAWER_ITEM_PROFILE = 1;
    protected static final int NAVDRAWER_ITEM_HOME = 2;
    protected static final int NAVDRAWER_ITEM_CARTS = 3;
    protected static final int NAVDRAWER_ITEM_MY_ORDERS = 4;
    protected static final int NAVDRAWER_ITEM_SETTINGS = 5;
    public static final int NAVDRAWER_ITEM_STATS = 10;
    public static final int NAVDRAWER_ITEM_INSIGHTS = 11;
    public static final int NAVDRAWER_ITEM_ORDERS = 12;
    public static final int NAVDRAWER_ITEM_PRODUCTS = 13;
    public static final int NAVDRAWER_ITEM_HOME_SHOP = 14;
    public static final int NAVDRAWER_ITEM_MERCHANT_SETTINGS = 15;
    public static final int NAVDRAWER_ITEM_INBOX = 16;
    public static final int NAVDRAWER_STORE_SECTION = 17;
    public static final int NAVDRAWER_ITEM_DISCOUNTS = 18;
    /**
     * Returned by the default getSelfNavDrawerItem. It means this screen is not a drawer
     * destination, so no row is highlighted and onBackPressed skips navigating up.
     */
    public static final int NAVDRAWER_ITEM_NONE = -1;

    /**
     * Both durations are in milliseconds and equal NAVDRAWER_LAUNCH_DELAY, so the next activity
     * starts as the fade-out ends.
     */
    public static final int MAIN_CONTENT_FADEOUT_DURATION = 250;
    private static final int MAIN_CONTENT_FADEIN_DURATION = 250;
    public static final int NAVDRAWER_LAUNCH_DELAY = 250; // Delay to launch nav drawer item, to allow close animation to play
    /**
     * Request code for the start-store flow. It is a separate namespace from the row ids above,
     * even though it shares the value 15.
     */
    private static final int REQUEST_START_STORE = 15;
    /**
     * Created in onCreate on the main thread. launchLogin and launchStartStore post to it, so they
     * need onCreate to have run first.
     */
    private Handler handler;

    /**
     * Key prefixes for the user inbox row and for each store's inbox row in menuPositions.
     */
    private static final String MENU_USER_INBOX_PREFIX = "user_inbox:";
    private static final String MENU_STORE_INBOX_PREFIX = "store_inbox:";

    /**
     * The drawer pane itself. It is passed to DrawerLayout to open, close and test the drawer.
     */
    private ViewGroup leftDrawer; //NavigationDrawer ViewGroup

    private MenuUpdateSubscriber menuUpdateSubscriber = new MenuUpdateSubscriber();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getFragmentManager();
        // launchLogin and launchStartStore post their delayed launches to this handler.
        handler = new Handler();
        PusherService.start(this);
    }

    /**
     * Must be called after the content view is set, because it looks up views by id. It throws
     * IllegalStateException when drawer_layout or left_drawer is missing.
     */
    protected void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout == null) {
            throw new IllegalStateException("An activity extending BaseDrawerActivity must contain a DrawerLayout using id drawer_layout in its content view");
        }
        leftDrawer = (ViewGroup) findViewById(R.id.left_drawer);
        if (leftDrawer == null) {
            throw new IllegalStateException("An activity extending BaseDrawerActivity must contain a View using id left_drawer in its content view");
        }
        leftDrawerRecyclerView = (RecyclerView) findViewById(R.id.left_drawer_recycler_view);
        // A RecyclerView lays out nothing until it has a layout manager.
        leftDrawerRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // getFitsSystemWindows exists from API 16. When the drawer draws under the status bar, the
        // overlay is sized to the bar and both views are pulled up by its height, so the drawer
        // content starts at the top of the screen.
        if (Build.VERSION.SDK_INT >= 16 && drawerLayout.getFitsSystemWindows()) {
            // Size the status bar overlay to the status bar height
            ViewGroup.LayoutParams params = findViewById(R.id.statusBarOverlay).getLayoutParams();
            params.height = (int) UiUtil.getStatusBarHeight(this);

            // Shift the overlay and the RecyclerView up by the status bar height
            ((ViewGroup.MarginLayoutParams) params).topMargin = -(int) UiUtil.getStatusBarHeight(this);
            ((ViewGroup.MarginLayoutParams) leftDrawerRecyclerView.getLayoutParams()).topMargin = -(int) UiUtil.getStatusBarHeight(this);
        }

        // The adapter must exist before updateMenu, which hands it the row list.
        drawerAdapter = new MenuRecyclerAdapter();
        leftDrawerRecyclerView.setAdapter(drawerAdapter);

        updateMenu();
    }

    /**
     * Rebuilds every row. Each position is recorded as items.size() - 1 right after its row is
     * added, so it equals that row's final index. For example: header 0, profile 1, discover 2,
     * carts 3, my orders 4 and inbox 5 maps "user_inbox:" plus the user id to 5.
     */
    protected void updateMenu() {
        menuPositions = new SimpleArrayMap<>();
        ArrayList<AbstractMenuItem> items = new ArrayList<>();
        items.add(new MenuHeader(NAVDRAWER_HEADER, this));
        items.add(new MenuRow(NAVDRAWER_ITEM_PROFILE, getString(R.string.title_my_profile), R.drawable.ic_profile_normal, R.drawable.ic_profile_click, this));
        items.add(new MenuRow(NAVDRAWER_ITEM_HOME, getString(R.string.title_activity_discover), R.drawable.ic_discover_normal, R.drawable.ic_discover_click, this));
        items.add(new MenuRow(NAVDRAWER_ITEM_CARTS, getString(R.string.title_activity_cart), R.drawable.ic_bag, R.drawable.ic_bag_click, this));

        // Purchases and the user inbox only appear for a signed-in user.
        if (UserManager.getInstance().hasUser()) {
            items.add(new MenuRow(NAVDRAWER_ITEM_MY_ORDERS, getString(R.string.title_activity_my_orders), R.drawable.ic_credit_card, R.drawable.ic_credit_card_click, this));
            Me.UserPreview user = UserManager.getInstance().getMe().getUser();
            items.add(new MenuRow(NAVDRAWER_ITEM_INBOX, getString(R.string.inbox), R.drawable.ic_chat_black_24dp, R.drawable.ic_chat_blue_24dp, this));
            menuPositions.put(MENU_USER_INBOX_PREFIX + user.getId(), items.size() - 1);
        }

        // The start-store button is hidden when the user has stores. Otherwise it keeps its layout
        // visibility; the click listener is attached in both cases.
        Button btnMenuStartStore = (Button) findViewById(R.id.btnMenuStartStore);
        if (UserManager.getInstance().hasStores()) {
            List<Me.StorePreview> storePreviews = UserManager.getInstance().getMe().getStores();
            // Each store gets its own block: a divider, a header, then its rows. The loop index i
            // is passed to every row of the block.
            for (int i = 0; i < storePreviews.size(); i++) {
                Me.StorePreview storePreview = storePreviews.get(i);
                String storeId = storePreview.getId();
                PrivateStore store = UserManager.getInstance().getPrivateStore(storeId);

                items.add(new MenuDivider());
                // The plus flag is false when the private store is not loaded.
                items.add(new MenuSectionHeader(NAVDRAWER_STORE_SECTION, i, storePreview.getName(), store != null && store.hasPlus()));
                items.add(new MenuRowStore(NAVDRAWER_ITEM_HOME_SHOP, i, getString(R.string.merchant_title_home), R.drawable.ic_store_mall_directory_black_24dp, R.drawable.ic_store_blue, storeId, this));

                items.add(new MenuRowStore(NAVDRAWER_ITEM_INBOX, i, getString(R.string.inbox), R.drawable.ic_chat_black_24dp, R.drawable.ic_chat_blue_24dp, storeId, this));
                menuPositions.put(MENU_STORE_INBOX_PREFIX + storeId, items.size() - 1);

                items.add(new MenuRowStore(NAVDRAWER_ITEM_PRODUCTS, i, getString(R.string.merchant_title_products), R.drawable.ic_product, R.drawable.ic_product_blue, storeId, this));
                items.add(new MenuRowStore(NAVDRAWER_ITEM_DISCOUNTS, i, getString(R.string.discounts), R.drawable.ic_discount, R.drawable.ic_discount_blue, storeId, this));
                items.add(new MenuRowStore(NAVDRAWER_ITEM_ORDERS, i, getString(R.string.merchant_title_orders), R.drawable.ic_inbox_black_24dp, R.drawable.ic_inbox_blue_24dp, storeId, this));
                // Recorded right after the orders row is added, so the key points at that row and
                // not at the insights or stats row added next.
                menuPositions.put(MENU_STORE_ORDER_PREFIX + storeId, items.size() - 1);
                // Devices on KitKat (API 19) and above get an insights row; older ones get a stats
                // row in the same place.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    items.add(new MenuRowStore(NAVDRAWER_ITEM_INSIGHTS, i, getString(R.string.title_activity_insights), R.drawable.ic_lightbulb_black, R.drawable.ic_lightbulb_blue, storeId, this));
                } else {
                    items.add(new MenuRowStore(NAVDRAWER_ITEM_STATS, i, getString(R.string.merchant_title_stats), R.drawable.ic_trending_up_black_24dp, R.drawable.ic_trending_up_blue_24dp, storeId, this));
                }

                items.add(new MenuRowStore(NAVDRAWER_ITEM_MERCHANT_SETTINGS, i, getString(R.string.merchant_title_settings), R.drawable.ic_settings_normal, R.drawable.ic_settings_click, storeId, this));
            }
            btnMenuStartStore.setVisibility(View.GONE);
        }
        btnMenuStartStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchStartStore();
            }
        });

        // The settings row always ends the list after a divider.
        items.add(new MenuDivider());
        items.addAll(getBottomMenuItems());

        drawerAdapter.setItems(items);
        // Highlights the row of the current screen in the rebuilt list.
        setSelectedItemId(getSelfNavDrawerItem());
    }

    private List<MenuRow> getBottomMenuItems() {
        List<MenuRow> bottomMenuItems = new ArrayList<>();
        // The pressed icon is 0 for this row, unlike the others.
        bottomMenuItems.add(new MenuRow(NAVDRAWER_ITEM_SETTINGS, getString(R.string.title_activity_settings), R.drawable.ic_settings_applications_black_24dp, 0, this));
        return bottomMenuItems;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with register in onResume, so bus events reach only the resumed activity.
        menuUpdateSubscriber.unregister();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Badge counts may have changed while another screen was shown, so they are recomputed on
        // every resume.
        setupBadges();

        menuUpdateSubscriber.register();

        // launchReplacingIntent fades contentFrame to alpha 0. Without this reset, returning to
        // this activity would show empty content.
        View mainContent = findViewById(R.id.contentFrame);
        if (mainContent != null) {
            mainContent.setAlpha(1);
        }

        // Catches subclasses that never called setupDrawer. The next line and the badge code
        // depend on the drawer being set up.
        if (drawerLayout == null) {
            throw new IllegalStateException("The navigation drawer is not setup, did you call setupDrawer in onCreate of your Activity?");
        }
        setSelectedItemId(getSelfNavDrawerItem());
    }

    /**
     * The cart badge is set by the row id itself. Inbox and orders badges are looked up by key in
     * menuPositions, so they are skipped when their rows were not built. Inbox badges pass label 1
     * and orders badges pass label 0.
     */
    private void setupBadges() {
        // Cart badge
        setBadgeValue(NAVDRAWER_ITEM_CARTS, CartUtil.getBadgeValue(CartManager.getInstance().getCartCount()), 1);

        // Inbox
        if (UserManager.getInstance().hasUser()) {
            Me.UserPreview userPreview = UserManager.getInstance().getMe().getUser();
            String key = MENU_USER_INBOX_PREFIX + userPreview.getId();
            String badgeValue = InboxManager.getInstance().getUserMenuBadgeValue(this, userPreview.getId());
            setBadgeValue(key, badgeValue, 1);

            if (UserManager.getInstance().hasStores()) {
                List<Me.StorePreview> storePreviews = UserManager.getInstance().getMe().getStores();
                for (Me.StorePreview storePreview : storePreviews) {
                    key = MENU_STORE_INBOX_PREFIX + storePreview.getId();
                    badgeValue = InboxManager.getInstance().getStoreMenuBadgeValue(this, storePreview.getId());
                    setBadgeValue(key, badgeValue, 1);

                    key = MENU_STORE_ORDER_PREFIX + storePreview.getId();
                    badgeValue = OrderManager.getInstance().getBadgeValue(storePreview.getId());
                    setBadgeValue(key, badgeValue, 0);
                }
            }
        }
    }

    /**
     * Forwards only when the adapter exists and the given number is below the adapter's item
     * count. It is called with NAVDRAWER_ITEM_CARTS and with positions from menuPositions.
     */
    private void setBadgeValue(int menuItemId, String text, int label) {
        if (drawerAdapter != null && menuItemId < drawerAdapter.getItemCount()) {
            drawerAdapter.setBadgeValue(menuItemId, text, label);
        }
    }

    /**
     * Resolves a key to a position and does nothing on -1. This happens, for example, for the user
     * inbox key while signed out.
     */
    private void setBadgeValue(String menuItemTag, String text, int label) {
        int badgePosition = getBadgePosition(menuItemTag);
        if (badgePosition != -1) {
            setBadgeValue(badgePosition, text, label);
        }
    }

    private int getBadgePosition(String key) {
        // Returns -1 both before the first updateMenu, when the map is null, and for keys not
        // recorded.
        return menuPositions == null || !menuPositions.containsKey(key) ? -1 : menuPositions.get(key);
    }

    private class MenuUpdateSubscriber {
        public MenuUpdateSubscriber() {
        }

        private void register() {
            BusProvider.getInstance().register(this);
        }

        private void unregister() {
            BusProvider.getInstance().unregister(this);
        }

        @Subscribe
        public void onUpdateMenuEvent(UpdateMenuEvent event) {
            // Any UpdateMenuEvent recomputes every badge, not just the one that changed.
            setupBadges();
        }

        @Subscribe
        public void cartListReceived(CartListEvent event) {
            // Failed cart loads leave the badge as it was. Here the adapter's two-argument
            // setBadgeValue is used.
            if (event.isSuccess()) {
                drawerAdapter.setBadgeValue(NAVDRAWER_ITEM_CARTS, CartUtil.getBadgeValue(CartManager.getInstance().getCartCount()));
            }
        }
    }

    /**
     * Order matters. An open drawer is closed first; then a drawer screen with a declared parent
     * goes up; otherwise the default back behaviour runs.
     */
    @Override
    public void onBackPressed() {
        // If the drawer is open, back will close it
        if (drawerLayout != null && drawerLayout.isDrawerOpen(leftDrawer)) {
            closeDrawer();
            return;
        }
        // Otherwise, a drawer activity with a declared parent navigates up to it.
        if (NavUtils.getParentActivityIntent(this) != null && getSelfNavDrawerItem() != NAVDRAWER_ITEM_NONE) {
            navigateUp();
            return;
        }

        // when the current activity does not have a parent defined in the manifest and therefore
        // does not offer anything else to go 'Up' to.
        super.onBackPressed();
    }

    protected void navigateUp() {
        // Moves to the parent activity declared for this one.
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes trigger a full menu rebuild, so rows that depend on sign-in or stores
        // are refreshed after the launched screen returns. REQUEST_LOGIN is the default code used
        // by launchLogin.
        if (requestCode == LoginActivity.REQUEST_LOGIN || requestCode == LoginActivity.REQUEST_LOGIN_FOR_FAVORITE) {
            updateMenu();
        } else if (requestCode == REQUEST_START_STORE && resultCode == Activity.RESULT_OK) {
            // A started store ends this screen only on RESULT_OK; other results from that request
            // are ignored.
            finish();
        }
    }

    /**
     * Notifies the drawer adapter that its items have changed.
     */
    protected void notifyDrawerDataChanged() {
        drawerAdapter.notifyDataSetChanged();
    }

    /**
     * Subclasses override this with their row id. It drives row highlighting and the up-navigation
     * test in onBackPressed.
     */
    protected int getSelfNavDrawerItem() {
        return NAVDRAWER_ITEM_NONE;
    }

    void launchLogin(final int from) {
        // Using REQUEST_LOGIN makes onActivityResult rebuild the menu when login returns.
        launchLogin(from, LoginActivity.REQUEST_LOGIN);
    }

    /**
     * Closes the drawer, then starts login NAVDRAWER_LAUNCH_DELAY milliseconds later. requestCode
     * is delivered back to onActivityResult.
     */
    void launchLogin(final int from, final int requestCode) {
        closeDrawer();
        // Open after the drawer close animation
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent loginIntent = LoginActivity.createLoginIntentFrom(BaseDrawerActivity.this, from);
                AppUtil.launchIntentSlideInFromBottom(BaseDrawerActivity.this, loginIntent, requestCode);
            }
        }, NAVDRAWER_LAUNCH_DELAY);
    }

    @Override
    public void onMenuItemClicked(AbstractMenuItem menuItem) {
        // Clicking the row of the current screen does nothing, so the screen is not relaunched
        // over itself.
        if (menuItem.getId() == drawerAdapter.getSelectedItemId()) {
            // Clicked on the item that is already open
            return;
        }

        // The store id is saved before the intent is built, so it is kept even when the intent
        // turns out null.
        if (menuItem instanceof MenuRowStore) {
            saveStartPage((MenuRowStore) menuItem);
        }

        Intent intent = getMenuItemIntent(menuItem);
        if (intent != null) {
            // With CLEAR_TOP, if the target activity is already in the task, the activities above
            // it are removed instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchReplacingIntent(intent);
        }
    }

    /**
     * Store rows are dispatched on their local id, other rows on their id, and some branches log a
     * MixpanelHelper event. The result is null for a null row, an unknown id, a products row whose
     * private store is not loaded, or the profile row while signed out. In that last case login is
     * started here, and the null keeps the caller from launching anything else.
     */
    protected Intent getMenuItemIntent(AbstractMenuItem menuItem) {
        if (menuItem == null) {
            return null;
        }
        Intent intent = null;
        int id = menuItem.getId();
        if (menuItem instanceof MenuRowStore) {
            MenuRowStore storeItem = (MenuRowStore) menuItem;
            int localId = storeItem.getLocalId();
            String storeId = storeItem.getStoreId();

            if (localId == BaseDrawerActivity.NAVDRAWER_ITEM_MERCHANT_SETTINGS) {
                intent = StoreSettingsActivity.createIntent(this, storeId, id);
            } else if (localId == BaseDrawerActivity.NAVDRAWER_ITEM_ORDERS) {
                intent = MerchantOrdersActivity.createIntent(this, storeId, id);
            } else if (localId == BaseDrawerActivity.NAVDRAWER_ITEM_STATS) {
                MixpanelHelper.track(this, "Home: Open Stats", MixpanelHelper.getStoreParams(storeId));
                intent = MerchantStatsActivity.createIntent(this, storeId, id);
            } else if (localId == BaseDrawerActivity.NAVDRAWER_ITEM_INSIGHTS) {
                MixpanelHelper.track(this, "Home: Open Insights", MixpanelHelper.getStoreParams(storeId));
                intent = InsightActivity.createIntent(this, storeId, id);
            } else if (localId == BaseDrawerActivity.NAVDRAWER_ITEM_PRODUCTS) {
                PrivateStore store = UserManager.getInstance().getPrivateStore(storeId);
                // Returning null makes onMenuItemClicked launch nothing.
                if (store == null) {
                    // The private store is not available.
                    return null;
                }
                intent = MerchantProductsActivity.createIntent(this, store, id);
            } else if (localId == BaseDrawerActivity.NAVDRAWER_ITEM_HOME_SHOP) {
                MixpanelHelper.track(this, "Home: Open Home Shop", MixpanelHelper.getStoreParams(storeId));
                intent = HomeShopActivity.createIntent(this, storeId, id);
            } else if (localId == BaseDrawerActivity.NAVDRAWER_ITEM_INBOX) {
                // Unlike the other store rows, the inbox intent takes only the store id.
                intent = InboxChannelsActivity.createInstance(this, storeId);
            } else if (localId == NAVDRAWER_ITEM_DISCOUNTS) {
                intent = MerchantDiscountsActivity.createInstance(this, storeId, id);
            }
        } else {
            switch (menuItem.getId()) {
                case BaseDrawerActivity.NAVDRAWER_ITEM_HOME:
                    MixpanelHelper.track(this, "Home: Open Discover");
                    intent = new Intent(this, HomeActivity.class);
                    intent.putExtra("SOURCE", 7895);
                    break;
                case BaseDrawerActivity.NAVDRAWER_ITEM_CARTS:
                    MixpanelHelper.track(this, "Home: Open Cart");
                    intent = new Intent(this, CartsActivity.class);
                    break;
                case BaseDrawerActivity.NAVDRAWER_ITEM_MY_ORDERS:
                    MixpanelHelper.track(this, "Home: Open Purchases");
                    intent = new Intent(this, MyOrdersActivity.class);
                    break;
                // The header and the profile row share this branch.
                case BaseDrawerActivity.NAVDRAWER_HEADER:
                case BaseDrawerActivity.NAVDRAWER_ITEM_PROFILE:
                    if (UserManager.getInstance().hasUser()) {
                        intent = ProfileActivity.createOwnProfileIntent(this, 6541);
                    } else {
                        // intent stays null, so the login screen is the only thing launched.
                        launchLogin(LoginActivity.FROM_PROFILE);
                    }
                    break;
                case BaseDrawerActivity.NAVDRAWER_ITEM_SETTINGS:
                    // The event records whether a user is signed in as "YES" or "NO".
                    MixpanelHelper.track(this, "Profile: Open Settings", MixpanelHelper.createJson(
                            "CONNECTED", UserManager.getInstance().hasUser() ? "YES" : "NO"));
                    intent = new Intent(this, SettingsActivity.class);
                    break;
                case BaseDrawerActivity.NAVDRAWER_ITEM_INBOX:
                    // The user inbox uses the overload without a store id.
                    intent = InboxChannelsActivity.createInstance(this);
                    break;
            }
        }
        return intent;
    }

    /**
     * Launch the Intent after a delay, to allow animations to play
     */
    private void launchReplacingIntent(Intent intent) {
        // An anonymous class can only capture final or effectively final locals, so the intent is
        // held in a final copy.
        final Intent finalIntent = intent;
        // The Runnable runs on the calling thread's looper after the delay. Calling
        // overridePendingTransition right after startActivity replaces the default transition with
        // a fade-in.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(finalIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.no_animation);
            }
        }, NAVDRAWER_LAUNCH_DELAY);

        // fade out the active activity
        View mainContent = findViewById(R.id.contentFrame);
        if (mainContent != null) {
            // The fade to 0 is undone in onResume when the user comes back.
            mainContent.animate().alpha(0).setDuration(MAIN_CONTENT_FADEOUT_DURATION);
        }

        // The drawer closes while the fade runs, before the new activity starts.
        closeDrawer();
    }

    protected void closeDrawer() {
        // Requires setupDrawer to have set drawerLayout and leftDrawer.
        drawerLayout.closeDrawer(leftDrawer);
    }

    /**
     * The result comes back to onActivityResult under REQUEST_START_STORE, where RESULT_OK
     * finishes this screen.
     */
    private void launchStartStore() {
        final Intent intent = MerchantStartStoreActivity.createIntent(this);
        closeDrawer();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtil.launchIntentSlideInFromBottom(BaseDrawerActivity.this, intent, REQUEST_START_STORE);
            }
        }, NAVDRAWER_LAUNCH_DELAY);
        MixpanelHelper.track(this, "Start Store: Menu Pressed");
    }

    protected void setSelectedItemId(int id) {
        drawerAdapter.setSelectedItemId(id);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the drawer, and the key event is still passed to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleDrawer();
        }
        return super.onKeyUp(keyCode, event);
    }

    public void toggleDrawer() {
        // Opens the drawer when it is closed and closes it when it is open.
        if (drawerLayout.isDrawerOpen(leftDrawer)) {
            drawerLayout.closeDrawer(leftDrawer);
        } else {
            drawerLayout.openDrawer(leftDrawer);
        }
    }

    // If locked, will not be able to open
    public void setDrawerEnabled(boolean enabled) {
        // true unlocks the drawer; false locks it closed.
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED
                : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public boolean isWindowTranslucent() {
        // FLAG_TRANSLUCENT_STATUS exists from API 19, so older devices always report false.
        if (Build.VERSION.SDK_INT >= 19) {
            int flags = getWindow().getAttributes().flags;
            return (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
        }
        return false;
    }

    /**
     * A "user" sender maps straight to the user inbox row. Otherwise the rows are scanned for the
     * inbox row whose store id equals senderId, giving -1 when none matches. Example: senderType
     * "store" and senderId "s1" return the id of the inbox row in s1's section.
     */
    public int findNavDrawerItemIdForInbox(String senderType, String senderId) {
        if (TextUtils.equals(senderType, "user")) {
            return NAVDRAWER_ITEM_INBOX;
        }
        for (AbstractMenuItem menuItem : drawerAdapter.getItems()) {
            if (menuItem instanceof MenuRowStore) {
                MenuRowStore storeItem = (MenuRowStore) menuItem;
                int localId = storeItem.getLocalId();
                if (localId == NAVDRAWER_ITEM_INBOX && TextUtils.equals(storeItem.getStoreId(), senderId)) {
                    return storeItem.getId();
                }
            }
        }
        return -1;
    }

    /**
     * Returns the home-shop row of the store saved by saveStartPage. It returns null when the user
     * has no stores, when that store's private data is not loaded, or when no row matches. The
     * isEmpty test lets an empty saved id match the first home-shop row in the list.
     */
    protected AbstractMenuItem getStartPageItem() {
        // Retrieve current store id.
        if (!UserManager.getInstance().hasStores()) {
            return null;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String currentStoreId = sharedPreferences.getString(CURRENT_STORE_ID, null);
        if (UserManager.getInstance().getPrivateStore(currentStoreId) == null) {
            return null;
        }
        // Discover current store position.
        for (AbstractMenuItem menuItem : drawerAdapter.getItems()) {
            if (menuItem instanceof MenuRowStore) {
                MenuRowStore storeItem = (MenuRowStore) menuItem;
                int localId = storeItem.getLocalId();
                if (localId == BaseDrawerActivity.NAVDRAWER_ITEM_HOME_SHOP
                        && (TextUtils.isEmpty(currentStoreId) || storeItem.getStoreId().equals(currentStoreId))) {
                    return menuItem;
                }
            }
        }
        return null;
    }

    protected void saveStartPage(MenuRowStore menuItem) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // apply writes the value to disk asynchronously; the in-memory preferences update at once.
        sharedPreferences.edit().putString(CURRENT_STORE_ID, menuItem.getStoreId()).apply();
    }

    public static void clearStartPage(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Static, so it needs only a Context. It removes the same key that saveStartPage writes
        // and getStartPageItem reads.
        sharedPreferences.edit().remove(CURRENT_STORE_ID).apply();
    }

    /**
     * Preference key shared by saveStartPage, getStartPageItem and clearStartPage.
     */
    private static final String CURRENT_STORE_ID = "CURRENT_STORE_ID";
}
