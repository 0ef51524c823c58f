/*
 * Builds the home screen: a campaign carousel in a collapsing app bar above a grid of collections,
 * with a navigation drawer, a search menu item and pull-to-refresh. onCreate wires the views. On a
 * fresh launch without a SOURCE extra it also runs tracking and background fetches. onResume
 * registers on the event bus and asks the managers for collections, config and marketplace
 * categories, whose results come back as @Subscribe events that fill HomeRecyclerAdapter and
 * CampaignPagerAdapter. The adapters call back through the Listener methods to open products,
 * stores, profiles, categories and collections, or to start a login for following. Bus events
 * reach this activity only between onResume and onPause.
 */
package com.elletor.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Subscribe;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.event.CartListEvent;
import com.elletor.android.api.event.CollectionsEvent;
import com.elletor.android.api.event.ItemsForCollectionEvent;
import com.elletor.android.api.event.MarketplaceCategoriesEvent;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.consumer.manager.CartManager;
import com.elletor.android.consumer.manager.CollectionManager;
import com.elletor.android.consumer.ui.CollectionListActivity;
import com.elletor.android.consumer.ui.adapter.CampaignPagerAdapter;
import com.elletor.android.consumer.ui.adapter.HomeRecyclerAdapter;
import com.elletor.android.discover.MarketplaceCategoryActivity;
import com.elletor.android.discover.SearchAutosuggestActivity;
import com.elletor.android.discover.model.Collection;
import com.elletor.android.discover.model.MarketplaceCategory;
import com.elletor.android.gcm.GcmHelper;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.inbox.InboxManager;
import com.elletor.android.manager.ConfigManager;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.manager.MyProfileManager;
import com.elletor.android.manager.PricingManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.manager.OrderManager;
import com.elletor.android.merchant.ui.view.ElletorIntroWelcomeView;
import com.elletor.android.model.Config;
import com.elletor.android.model.Product;
import com.elletor.android.model.Store;
import com.elletor.android.model.User;
import com.elletor.android.profile.ProfileActivity;
import com.elletor.android.storefronts.ProductsExplorerActivity;
import com.elletor.android.storefronts.StorefrontActivity;
import com.elletor.android.ui.view.DotsIndicator;
import com.elletor.android.util.ActivityRedirectUtil;
import com.elletor.android.util.AppUtil;
import com.elletor.android.util.BitmapUtil;
import com.elletor.android.util.ToolbarUtil;
import com.elletor.android.util.UiUtil;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/* Home screen with the campaign carousel and the collection feed */
public class HomeActivity extends BaseDrawerActivity implements
        AppBarLayout.OnOffsetChangedListener, CampaignPagerAdapter.Listener, HomeRecyclerAdapter.Listener {

    /**
     * Height of the carousel app bar as a fraction of screen width; setupCampaignRatio multiplies
     * by it, so a 1080 px wide screen gives a 756 px app bar.
     */
    public static final double CAMPAIGN_CAROUSEL_RATIO = 0.7;
    /**
     * Milliseconds between automatic carousel advances, passed to Handler.postDelayed.
     */
    public static final int DELAY_FOR_AUTOMATIC_CAMPAIGN_SLIDE = 3000;

    /* Information about the store to follow (flow: Consumer login to follow store) */
    public static final String STORE_TO_FOLLOW = "STORE_TO_FOLLOW";
    /* Information about the user to follow (flow: Consumer login to follow user) */
    private static final String USER_TO_FOLLOW = "USER_TO_FOLLOW";

    /**
     * Intent extra key; onCreate reads it into source, and any value other than -1 skips the
     * first-launch tracking and background fetches.
     */
    public static final String SOURCE = "SOURCE";
    /**
     * A value the SOURCE extra can carry; this class only compares source against -1, so here it
     * counts as a non-fresh entry like any other value.
     */
    public static final int SOURCE_DRAWER = 7895;

    /**
     * Created in setupUi, so event handlers and onActivityResult depend on setupUi having run in
     * onCreate.
     */
    private HomeRecyclerAdapter adapter;

    private SwipeRefreshLayout swipeRefreshLayout;
    private GridLayoutManager layoutManager;
    private CollapsingToolbarLayout collapsingToolbar;
    private AppBarLayout appBarLayout;

    private ViewPager campaignPager;
    private RecyclerView recyclerView;

    private CampaignPagerAdapter campaignPagerAdapter;
    private Handler slideHandler;

    private ActionBarDrawerToggle drawerToggle;
    private View shadow;
    private Toolbar toolbar;
    private FrameLayout welcomeContainer;
    private DotsIndicator dotsIndicator;

    /**
     * Set after a login-to-follow result; while true, updateBackgroundData skips the address,
     * profile and store-cache refreshes.
     */
    private boolean preventReloading = false;
    /**
     * -1 means no SOURCE extra was given, which is the only case that counts as a fresh start in
     * onCreate.
     */
    private int source = -1;

    /* Indicates if the user started to swipe the campaign pager.
     * The automatic sliding will be cancelled & a tracking message will be sent. */
    private boolean cancelAutomaticSlide = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(SOURCE)) {
            source = getIntent().getIntExtra(SOURCE, -1);
        }

        if (savedInstanceState == null && source == -1) { // only track on a fresh start without a source
            // Activity.getReferrer exists only from API 22; older versions pass the launching
            // Intent instead.
            if (Build.VERSION.SDK_INT >= 22) {
                AppUtil.checkReferrer(getApplicationContext(), getReferrer());
            } else {
                AppUtil.checkReferrer(getApplicationContext(), getIntent());
            }

            MixpanelHelper.start(this);
        }

        // A true result suppresses the start-page shortcut further down.
        boolean processDeepLink = ActivityRedirectUtil.handleRedirectIntent(this);
        setupFabric();
        // Must precede the findViewById calls that follow, which need the inflated layout.
        setContentView(R.layout.activity_home);
        setupPreferences();

        if (savedInstanceState == null && source == -1) {
            MixpanelHelper.track(this, "Home: Load",
                    MixpanelHelper.createJson(
                            "Notifications Enabled",
                            Boolean.toString(GcmHelper.isNotificationEnabled(this))
                    )
            );

            GcmHelper.setupPushNotification(this);
            // Runs only on a fresh start, so rotation or a launch with a SOURCE extra does not
            // repeat these refreshes.
            updateBackgroundData();
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbar);

        setupDrawer();
        // setupToolbar creates drawerToggle, which onPostCreate and onConfigurationChanged call
        // without a null check.
        setupToolbar();
        setupUi();

        // shortcut to the chosen start page if the user has stores.
        if (savedInstanceState == null && !processDeepLink && UserManager.getInstance().hasStores()) {
            // For users with stores, opens the configured start page on top of this activity and
            // returns early. That skips the connectivity snackbar, drawer selection and login
            // splash, and HomeActivity stays underneath.
            Intent intent = getMenuItemIntent(getStartPageItem());
            if (intent != null) {
                startActivity(intent);
                return;
            }
        }

        if (!ApiUtil.hasInternetConnection(this)) {
            LogHelper.logNoConnectionSnackbar(recyclerView);
        }

        // Same value that getSelfNavDrawerItem returns.
        setSelectedItemId(2);

        // The splash appears once, because the flag is cleared right after login is launched.
        if (UserManager.getInstance().shouldShowLoginSplash(this)) {
            launchLogin(LoginActivity.FROM_DEFAULT);
            UserManager.getInstance().disableLoginSplash(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Replays the follow that required a login by reading the result Intent for the store or
        // user extra. When both are present, only the store is followed.
        if (requestCode == LoginActivity.REQUEST_LOGIN_FOR_FAVORITE && resultCode == LoginActivity.RESULT_LOGGED_IN) {
            preventReloading = true;

            if (data.hasExtra(STORE_TO_FOLLOW)) {
                Store store = data.getParcelableExtra(STORE_TO_FOLLOW);
                MyProfileManager.get().toggleFollowStore(this, store.getId(), "Discover");
            } else if (data.hasExtra(USER_TO_FOLLOW)) {
                User user = data.getParcelableExtra(USER_TO_FOLLOW);
                MyProfileManager.get().toggleFollowUser(this, user.getId(), "Discover");
            }
        }

        // After a plain login, the feed is hard-refreshed and push notification setup runs again.
        if (requestCode == LoginActivity.REQUEST_LOGIN) {
            if (resultCode == LoginActivity.RESULT_LOGGED_IN) {
                fetchCollections(true);
                adapter.notifyDataSetChanged();
                GcmHelper.setupPushNotification(this);
            }
        }
    }

    private void setupUi() {
        welcomeContainer = (FrameLayout) findViewById(R.id.welcomeContainer);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.elletor_yellow));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshCollections();
            }
        });

        dotsIndicator = (DotsIndicator) findViewById(R.id.dotsIndicator);
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // Layouts without an app bar put the title on the plain toolbar, because onOffsetChanged
        // is registered only when an app bar exists.
        if (appBarLayout == null) {
            ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.title_activity_discover));
        }

        adapter = new HomeRecyclerAdapter(this, this);
        // One column when campaignPager is set, otherwise the home_landscape_campaign integer
        // resource.
        final int columnCount = (campaignPager != null) ? 1 : getResources().getInteger(R.integer.home_landscape_campaign);
        layoutManager = new GridLayoutManager(this, columnCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Without a carousel, items of view type 7457 take one cell and every other item
                // spans the whole row; with 2 columns, two such items sit side by side.
                if (campaignPager == null && adapter.getItemViewType(position) == 7457) {
                    return 1;
                } else {
                    return columnCount;
                }
            }
        });

        campaignPager = (ViewPager) findViewById(R.id.campaignPager);
        if (campaignPager != null) { // not present in every layout
            campaignPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {
                    super.onPageScrollStateChanged(state);
                    // A user drag stops auto-sliding for good, since nothing in this class sets
                    // the flag back to false.
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        cancelAutomaticSlide = true;
                    }

                    // Pull-to-refresh is off while the pager is dragging or settling, so a
                    // horizontal swipe is not taken as a refresh.
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        swipeRefreshLayout.setEnabled(true);
                    } else {
                        swipeRefreshLayout.setEnabled(false);
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    // Tracks only pages reached after the user has dragged, and only when the
                    // adapter has a collection at that position.
                    if (cancelAutomaticSlide && campaignPagerAdapter.getCollection(position) != null) {
                        MixpanelHelper.track(HomeActivity.this, "Discover: Campaign Swipe",
                                MixpanelHelper.createDiscover(campaignPagerAdapter.getCollection(position), position));
                    }
                }
            });

            campaignPagerAdapter = new CampaignPagerAdapter(this);
            campaignPager.setAdapter(campaignPagerAdapter);

            // Dots and auto-slide start here only if the new adapter already reports pages;
            // onCollectionsReceived repeats this after each load.
            if (campaignPagerAdapter.getCount() > 0) {
                dotsIndicator.setupWithViewPager(campaignPager);
                setupAutomaticSlide();
            }

            // Runs after the feed adapter exists, so the placeholder height is applied to it.
            setupCampaignRatio();
        }

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Posted so the scroll runs after the RecyclerView has its adapter and layout, leaving the
        // list at its top.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(0);
            }
        });

    }

    /**
     * Sizes the app bar from screen width and gives the feed a top placeholder of that height
     * minus the status bar. A 1080 px width and a 63 px status bar give 756 px and 693 px. Nothing
     * happens in layouts without an app bar.
     */
    private void setupCampaignRatio() {
        if (appBarLayout != null) {
            appBarLayout.getLayoutParams().height = (int) (UiUtil.getScreenWidth(this) * CAMPAIGN_CAROUSEL_RATIO);

            if (adapter != null) {
                adapter.setPlaceholderHeight((int) (appBarLayout.getLayoutParams().height - UiUtil.getStatusBarHeight(this)));
            }
        }
    }

    private void setupFabric() {
        // Crashlytics is set up once per process; later creations of this activity skip the
        // builder.
        if (!Fabric.isInitialized()) {
            Fabric fabric = new Fabric.Builder(this)
                    .kits(new Crashlytics())
                    .debuggable(false)
                    .build();
            Fabric.with(fabric);
        }
    }

    private void refreshCollections() {
        // Redraws the current items at once; the hard reload answers later through
        // onCollectionsReceived.
        adapter.notifyDataSetChanged();
        fetchCollections(true);
    }

    /**
     * Starts the spinner, which onCollectionsReceived stops. Config, collections and marketplace
     * categories are requested together and answer through separate bus events, and hardRefresh is
     * passed only to getCollections.
     */
    private void fetchCollections(boolean hardRefresh) {
        swipeRefreshLayout.setRefreshing(true);
        ConfigManager.getInstance().loadConfig(this);
        CollectionManager.getInstance().getCollections(this, hardRefresh);
        CollectionManager.getInstance().fetchMarketplaceCategories();
    }

    // Event listeners

    @Subscribe
    public void onMarketplaceCategoriesReceived(MarketplaceCategoriesEvent event) {
        // On failure the adapter keeps whatever categories it had.
        if (event.isSuccess()) {
            adapter.setupMarketplaceCategories();
        }
    }

    @Subscribe
    public void onConfigReceived(Config config) {
        // Collections are filtered again for the new config, then re-requested without a hard
        // refresh.
        CollectionManager.getInstance().filterOutCategoriesFromCollections();
        CollectionManager.getInstance().getCollections(this, false); // softRefresh here
        adapter.setupMarketplaceCategories();
    }

    @Subscribe
    public void onCollectionsReceived(CollectionsEvent event) {
        // The spinner stops on failure as well as on success.
        swipeRefreshLayout.setRefreshing(false);

        if (event.isSuccess()) {
            // In landscape, campaigns join the grid ahead of regular collections; 2 campaigns and
            // 5 collections give 7 items with the campaigns first.
            if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
                ArrayList<Collection> collections = new ArrayList<>();
                collections.addAll(event.getCampaignCollections());
                collections.addAll(event.getCollections());
                adapter.setCollections(collections);
            } else {
                adapter.setCollections(event.getCollections());

                if (campaignPager != null) {
                    campaignPagerAdapter.setCampaignCollections(event.getCampaignCollections());
                    // With campaigns, the pager shows them over a transparent background; with
                    // none, a shrunken home_bg bitmap fills it instead.
                    if (campaignPagerAdapter.getCount() > 0) {
                        campaignPager.setBackgroundResource(android.R.color.transparent);
                        dotsIndicator.setupWithViewPager(campaignPager);
                        setupAutomaticSlide();
                    } else {
                        campaignPager.setBackgroundDrawable(new BitmapDrawable(getResources(),
                                BitmapUtil.shrinkFullscreenBitmapFromResource(this, R.drawable.home_bg)));
                    }
                }
            }
        }
    }

    /**
     * Each run schedules the next one only while advancing; on reaching the last page it wraps to
     * 0 and stops. Every successful collection load calls this again, replacing any pending slide.
     */
    private void setupAutomaticSlide() {
        // One Handler is reused, so removeCallbacksAndMessages below can cancel a slide posted by
        // an earlier call.
        if (slideHandler == null) {
            slideHandler = new Handler();
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable fires, so a drag during the delay cancels the pending
                // slide.
                if (!cancelAutomaticSlide) {
                    if (campaignPager.getCurrentItem() < campaignPager.getAdapter().getCount() - 1) {
                        campaignPager.setCurrentItem(campaignPager.getCurrentItem() + 1, true);
                        setupAutomaticSlide();
                    } else {
                        campaignPager.setCurrentItem(0, true);
                    }
                }
            }
        };

        // A null token clears every pending runnable on this handler, so only one slide chain
        // runs. With 3 pages starting at 0, the pager moves to 1 at 3 s, to 2 at 6 s and back to 0
        // at 9 s.
        slideHandler.removeCallbacksAndMessages(null);
        slideHandler.postDelayed(runnable, DELAY_FOR_AUTOMATIC_CAMPAIGN_SLIDE);
    }

    @Subscribe
    public void onCollectionItemsReceived(ItemsForCollectionEvent event) {
        // Don't notify about changes in the collection if the Recycler View is being currently updated.
        if (event.isSuccess() && !recyclerView.isComputingLayout()) {
            // Only the collection with this id is refreshed, not the whole list.
            adapter.notifyCollectionChanged(event.getCollectionId());
        }
    }

    private void updateBackgroundData() {
        if (!preventReloading) {
            UserManager.getInstance().fetchAddressOnFile(this);
            UserManager.getInstance().fetchMe(this);

            // The profile service, store-cache cleanup and address upgrade also need a logged-in
            // user; the two fetches above do not.
            if (UserManager.getInstance().hasUser()) {
                MyProfileIntentService.launch(this);
                MerchantStoreManager.getInstance().eraseOldCache(this);
                UserAddressUpgradeIntentService.launch(this);
            }
        }

        // These refreshes run regardless of preventReloading or login state.
        CartManager.getInstance().getCartList(this, true);
        LocaleManager.getInstance().load(this);
        ConfigManager.getInstance().updateConfig(this);
        ConfigManager.getInstance().loadConfig(this);
        PricingManager.get().fetchPricing();
        OrderManager.getInstance().loadStoreOrdersCount(this);
        InboxManager.getInstance().getChannelsUnreadMessagesCount(this);
    }

    private void setupPreferences() {
        // With readAgain false, PreferenceManager applies the pref_general defaults only if they
        // have not been applied before.
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return 2;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering before fetchCollections lets the result events reach this activity; after
        // onPause unregisters, results are no longer delivered here.
        BusProvider.getInstance().register(this);
        // A soft refresh runs on every resume, including the first one.
        fetchCollections(false);

        if (appBarLayout != null) {
            appBarLayout.addOnOffsetChangedListener(this);
        }

        // The welcome view shows once, because the flag is cleared right after it is shown.
        if (UserManager.getInstance().shouldShowShopperWelcome(this)) {
            showWelcomeView();
            UserManager.getInstance().disableShopperWelcome(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);

        if (appBarLayout != null) {
            appBarLayout.removeOnOffsetChangedListener(this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Aligns the drawer icon with the restored drawer state.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    private void setupToolbar() {
        shadow = findViewById(R.id.shadow);
        ToolbarUtil.setToolbarTitle(toolbar, "");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_menu_white);
        // drawerLayout is inherited from BaseDrawerActivity.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.label_open_drawer,
                R.string.label_close_drawer);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only search is handled here; other items fall through to BaseDrawerActivity.
        boolean consumed = true;
        int id = item.getItemId();

        if (id == R.id.search) {
            MixpanelHelper.track(HomeActivity.this, "Home: Open Search");
            startActivity(new Intent(HomeActivity.this, SearchAutosuggestActivity.class));
        } else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Subscribe
    public void onCartListUpdated(CartListEvent event) {
    }

    @Subscribe
    public void getUpdates(String updates) {
        // The bus also carries plain String updates, compared without regard to case. USER_UPDATED
        // refreshes the drawer menu, and follow or like changes redraw the feed.
        if (updates.equalsIgnoreCase("USER_UPDATED")) {
            updateMenu();
        }

        if (updates.equalsIgnoreCase("EVENT_FOLLOWED_STORES") || updates.equalsIgnoreCase("EVENT_FOLLOWED_USERS") || updates.equalsIgnoreCase("EVENT_LIKED_PRODUCTS")) {
            adapter.notifyDataSetChanged();
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public void onItemClicked(Collection collection) {
        onOpenCollection(collection);
    }

    @Override
    public void onOpenCollection(Collection collection) {
        // A non-empty action is parsed as a deep-link URI and routed with the collection name;
        // otherwise the collection opens in CollectionListActivity.
        if (!TextUtils.isEmpty(collection.getAction())) {
            ActivityRedirectUtil.redirectWithDeepLinking(this, Uri.parse(collection.getAction()), collection.getName());
        } else {
            startActivity(CollectionListActivity.getIntent(this, collection));
        }
    }

    /* Adapter listener methods */
    @Override
    public void onOpenProduct(Product product) {
        startActivity(ProductsExplorerActivity.createInstance(this, product));
    }

    @Override
    public void onOpenStore(Store store) {
        startActivity(StorefrontActivity.createInstance(this, store));
    }

    @Override
    public void onOpenProfile(User user) {
        startActivity(ProfileActivity.createIntent(this, user, 6540));
    }

    @Override
    public void onOpenCategory(MarketplaceCategory category) {
        Intent intent = MarketplaceCategoryActivity.createInstance(getApplicationContext(), category);
        startActivity(intent);
    }

    @Override
    public void onLoginForFollow(Store store) {
        // Request REQUEST_LOGIN_FOR_FAVORITE routes the result back to the follow replay in
        // onActivityResult.
        Intent intent = LoginActivity.createLoginIntentFrom(this, LoginActivity.FROM_FOLLOW);
        // Store.createLight(store) is put on the Intent rather than the store itself.
        intent.putExtra(STORE_TO_FOLLOW, Store.createLight(store));
        AppUtil.launchIntentSlideInFromBottom(this, intent, LoginActivity.REQUEST_LOGIN_FOR_FAVORITE);
    }

    @Override
    public void onLoginForFollow(User user) {
        Intent intent = LoginActivity.createLoginIntentFrom(this, LoginActivity.FROM_FOLLOW);
        // Unlike the store, the user is put on the Intent as is.
        intent.putExtra(USER_TO_FOLLOW, user);
        AppUtil.launchIntentSlideInFromBottom(this, intent, LoginActivity.REQUEST_LOGIN_FOR_FAVORITE);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Pull-to-refresh works only with the app bar fully expanded at offset 0; this shares the
        // enabled flag with the pager's drag listener.
        swipeRefreshLayout.setEnabled(verticalOffset == 0);

        // Past the collapse threshold, the toolbar gets black icons, a light status bar and a
        // visible shadow; below it, white icons and no shadow.
        if (collapsingToolbar != null && ToolbarUtil.hasPassedThreshold(collapsingToolbar, verticalOffset)) {
            ToolbarUtil.setToolbarIconsColor(toolbar, getResources().getColor(R.color.black));
            ToolbarUtil.setLightStatusBar(this);
            shadow.setVisibility(View.VISIBLE);
        } else {
            ToolbarUtil.setToolbarIconsColor(toolbar, getResources().getColor(R.color.white));
            ToolbarUtil.clearLightStatusBar(this);
            shadow.setVisibility(View.GONE);
        }

        // The offset runs from 0 when expanded down to minus totalScrollRange when collapsed. With
        // a range of 500, an offset of -500 sums to 0, so the title appears only when fully
        // collapsed.
        if (appBarLayout.getTotalScrollRange() + verticalOffset == 0) {
            ToolbarUtil.setToolbarTitle(collapsingToolbar, getString(R.string.title_activity_discover));
        } else {
            ToolbarUtil.setToolbarTitle(collapsingToolbar, " ");
        }
    }

    private boolean hasWelcomeView() {
        // Needs both visibility and a child, so a hidden or emptied container counts as having no
        // welcome view.
        return welcomeContainer.getVisibility() == View.VISIBLE && welcomeContainer.getChildCount() > 0;
    }

    private void removeWelcomeView() {
        welcomeContainer.setVisibility(View.GONE);
        welcomeContainer.removeAllViews();
    }

    private void showWelcomeView() {
        // Prevents a second welcome view from stacking if onResume runs again before the first is
        // dismissed.
        if (!hasWelcomeView()) {
            ElletorIntroWelcomeView welcomeView = new ElletorIntroWelcomeView(this);
            welcomeContainer.addView(welcomeView);
            welcomeContainer.setVisibility(View.VISIBLE);
            welcomeView.show(getString(R.string.shopper_welcome_title), getString(R.string.shopper_welcome_body), getString(R.string.action_ok),
                    new ElletorIntroWelcomeView.Listener() {
                        @Override
                        public void onDone() {
                            // Hides and empties the container, so hasWelcomeView reports false
                            // again.
                            removeWelcomeView();
                        }
                    });
        }
    }
}
