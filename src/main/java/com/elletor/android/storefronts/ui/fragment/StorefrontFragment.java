/*
 * Shows one store's page: a collapsing billboard header above a RecyclerView whose rows are a
 * fixed, ordered list of StorefrontModule objects, with one blank header row in front of them.
 * refreshData asks every module to fetch its own data. The results come back as Otto bus events,
 * and the @Subscribe handlers pass each one to the matching module and refresh that row at module
 * index + HEADER_COUNT. The fragment registers on the bus in onResume and unregisters in onPause,
 * so events are handled only while it is resumed. Follow, message and start-shop actions either
 * act at once for a logged-in user or open the login screen; after a follow login,
 * onActivityResult replays the follow. The edit-mode argument (previewMode) turns on
 * pull-to-refresh and the spinner, and adds bottom padding when the host is MyStoreActivity.
 */
package com.elletor.android.storefronts.ui.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.squareup.otto.Subscribe;
import com.elletor.android.LoginActivity;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.event.CategoriesForStoreEvent;
import com.elletor.android.api.event.MyProfileEvent;
import com.elletor.android.api.event.ProductsForStoreEvent;
import com.elletor.android.api.event.SimilarStoreEvent;
import com.elletor.android.api.event.StoreEvent;
import com.elletor.android.api.event.UsersEvent;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.consumer.manager.CartManager;
import com.elletor.android.consumer.model.Cart;
import com.elletor.android.consumer.ui.CheckoutCartActivity;
import com.elletor.android.consumer.ui.UserListActivity;
import com.elletor.android.consumer.ui.view.MinimalStoreView;
import com.elletor.android.consumer.ui.view.MinimalUserView;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.inbox.InboxChannelActivity;
import com.elletor.android.inbox.InboxUtil;
import com.elletor.android.inbox.ui.view.ConnectionStatusView;
import com.elletor.android.manager.MyProfileManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.MerchantStartStoreActivity;
import com.elletor.android.merchant.api.event.PrivateStoreEvent;
import com.elletor.android.model.Me;
import com.elletor.android.model.Store;
import com.elletor.android.model.StoreCategory;
import com.elletor.android.model.User;
import com.elletor.android.profile.ProfileActivity;
import com.elletor.android.storefronts.MyStoreActivity;
import com.elletor.android.storefronts.ProductsExplorerActivity;
import com.elletor.android.storefronts.StorefrontActivity;
import com.elletor.android.storefronts.StorefrontAllProductsActivity;
import com.elletor.android.storefronts.StorefrontCategoriesActivity;
import com.elletor.android.storefronts.StorefrontManager;
import com.elletor.android.storefronts.event.OpenProductRequestEvent;
import com.elletor.android.storefronts.event.OpenStoreCategoryRequestEvent;
import com.elletor.android.storefronts.event.OpenStoreRequestEvent;
import com.elletor.android.storefronts.event.OpenUserRequestEvent;
import com.elletor.android.storefronts.event.ProductsForUserEvent;
import com.elletor.android.storefronts.model.RelatedStoresModule;
import com.elletor.android.storefronts.model.StartShopModule;
import com.elletor.android.storefronts.model.StoreCategoriesModule;
import com.elletor.android.storefronts.model.StoreDescriptionModule;
import com.elletor.android.storefronts.model.StoreFollowerCountModule;
import com.elletor.android.storefronts.model.StoreFollowersModule;
import com.elletor.android.storefronts.model.StoreProductsModule;
import com.elletor.android.storefronts.model.StorefrontModule;
import com.elletor.android.storefronts.ui.view.BillboardView;
import com.elletor.android.storefronts.ui.view.CategoriesMenuView;
import com.elletor.android.storefronts.ui.view.StorefrontFollowerCountView;
import com.elletor.android.storefronts.ui.view.StorefrontInfoView;
import com.elletor.android.storefronts.ui.view.StorefrontProductsView;
import com.elletor.android.storefronts.ui.view.StorefrontRelatedStoresView;
import com.elletor.android.storefronts.ui.view.StorefrontUsersView;
import com.elletor.android.ui.adapter.StableIdAdapter;
import com.elletor.android.ui.dialog.RateDialogFragment;
import com.elletor.android.ui.holder.PlaceholderViewHolder;
import com.elletor.android.util.DeviceUtil;
import com.elletor.android.util.ScrollFlagUtil;
import com.elletor.android.util.ShareUtil;
import com.elletor.android.util.ToolbarUtil;
import com.elletor.android.util.UiUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Besides being the fragment, this class listens to the app bar offset (toolbar colours), view
 * clicks (follow and start-shop buttons), the info row (follow and message), the products row
 * (load more) and the followers row (follow a user, view all followers).
 */
public class StorefrontFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener,
        View.OnClickListener, StorefrontInfoView.Listener, StorefrontProductsView.LoadMoreListener, StorefrontUsersView.Listener {
    /**
     * Keys of the arguments Bundle that the newInstance factories fill and onCreate reads back.
     */
    private static final String ARG_STORE = "ArgStore";
    private static final String ARG_STORE_ID = "ArgStoreId";
    private static final String ARG_EDIT_MODE = "ArgEditMode";
    public static final String IS_FIRST_TIME = "IS_FIRST_TIME_ON_STORE_PAGE";

    /**
     * Always set in onCreate, either from the store argument or from the id argument. Every bus
     * handler compares incoming events against it, because events for other stores arrive on the
     * same bus.
     */
    private String storeId;
    /**
     * Order matters: the module at index i is drawn at adapter position i + Adapter.HEADER_COUNT,
     * and every notifyItemChanged in this class relies on that offset.
     */
    private ArrayList<StorefrontModule> modules;
    /**
     * Null when the fragment was built from an id alone, until the first successful StoreEvent;
     * code that builds titles, billboard or intents checks for null or falls back to an empty
     * name.
     */
    private Store store;
    /**
     * Comes from ARG_EDIT_MODE. It gates pull-to-refresh, the refresh spinner and the extra bottom
     * padding used inside MyStoreActivity.
     */
    private boolean previewMode;
    private RecyclerView recyclerView;
    private Adapter adapter;
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private BillboardView billboard;
    private Toolbar toolbar;
    private View shadow;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ConnectionStatusView connectionBanner;

    /**
     * Id-only variant: store stays null, so the toolbar title is empty and follower counts start
     * at -1 until the store arrives over the bus.
     */
    public static StorefrontFragment newInstance(String storeId) {
        StorefrontFragment fragment = new StorefrontFragment();
        Bundle args = new Bundle();
        args.putString(ARG_STORE_ID, storeId);
        fragment.setArguments(args);
        return fragment;
    }

    public static StorefrontFragment newInstance(Store store) {
        return newInstance(store, false);
    }

    /**
     * Parcels the result of Store.createLight rather than the store passed in, and records whether
     * the page opens in edit (preview) mode.
     */
    public static StorefrontFragment newInstance(Store store, boolean editMode) {
        StorefrontFragment fragment = new StorefrontFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_STORE, Store.createLight(store));
        args.putBoolean(ARG_EDIT_MODE, editMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor, as the framework needs to re-create fragments; the factories
     * above supply the data through arguments.
     */
    public StorefrontFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A store argument wins over the id argument. With no arguments at all, storeId stays null
        // and previewMode stays false.
        if (getArguments() != null) {
            store = getArguments().getParcelable(ARG_STORE);
            if (store == null) {
                storeId = getArguments().getString(ARG_STORE_ID);
            } else {
                storeId = store.getId();
            }
            // Missing key defaults to false, so both newInstance(String) and newInstance(Store)
            // open the normal, non-edit page.
            previewMode = getArguments().getBoolean(ARG_EDIT_MODE, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retaining the instance keeps fields such as modules and store across configuration
        // changes, while every view field is looked up again here.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_storefront, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        // Outside preview mode pull-to-refresh stays off for good. In preview mode it starts on,
        // and the scroll listener below switches it as the list moves.
        swipeRefreshLayout.setEnabled(previewMode);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Forced refresh: every module gets force = true, unlike the non-forced refresh
                // done in onResume.
                refreshData(true);
            }
        });

        connectionBanner = (ConnectionStatusView) rootView.findViewById(R.id.connectionBanner);
        // Starts hidden; onResume and the products and profile handlers decide later whether to
        // show it.
        connectionBanner.setVisibility(View.GONE);

        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.appBarLayout);
        shadow = rootView.findViewById(R.id.shadow);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // setupToolbar reads store to set the title, so a fragment created from an id alone starts
        // with an empty title.
        setupToolbar(toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        collapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsingToolbar);
        // The collapsing layout's own title is disabled; the toolbar title is used instead, and
        // onOffsetChanged switches it between black and transparent.
        collapsingToolbar.setTitleEnabled(false);
        billboard = (BillboardView) rootView.findViewById(R.id.billboard);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        // Called before the adapter exists, so setupBillboard only sets the billboard and skips
        // the row notify and scroll-flag update.
        setupBillboard();
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (previewMode) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // True only when the first visible row is adapter position 0 and its top edge
                    // sits exactly at 0. Any scroll away from the top turns pull-to-refresh off,
                    // so swiping down mid-list scrolls the list instead of refreshing.
                    boolean topOfList = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition()).getTop() == 0
                            && layoutManager.findFirstVisibleItemPosition() == 0;
                    // pull-to-refresh only while the list is at its very top
                    swipeRefreshLayout.setEnabled(topOfList);
                }
            }
        });
        // The adapter is built before modules exist, which getItemCount tolerates by returning
        // HEADER_COUNT. createBaseModules fills the list before the adapter is attached.
        adapter = new Adapter();
        createBaseModules();
        recyclerView.setAdapter(adapter);
        // Edit mode inside MyStoreActivity reserves bottom space of storefront_edit_margin below
        // the last row; updateConnectionBanner applies the same padding again later.
        if (previewMode && getActivity() instanceof MyStoreActivity) {
            recyclerView.setPadding(recyclerView.getPaddingLeft(),
                    recyclerView.getPaddingTop(), recyclerView.getPaddingRight(),
                    getResources().getDimensionPixelSize(R.dimen.storefront_edit_margin));
        }

        // Forces the list to its first row, then recomputes the app bar scroll flags for the new
        // content.
        recyclerView.scrollToPosition(0);
        updateScrollFlags();
        // A non-null saved state means the fragment is being re-created, so the store-load
        // analytics event fires only on the first creation.
        if (savedInstanceState == null) {
            MixpanelHelper.trackStoreLoad(getActivity(), storeId);
        }
        return rootView;
    }

    /**
     * Builds the row order. With every module present, adapter positions are: 0 header, 1
     * description, 2 follower count, 3 categories, 4 products, 5 followers, 6 related stores, 7
     * start-shop. Follower counts start at -1 when store is still null.
     */
    private void createBaseModules() {
        modules = new ArrayList<StorefrontModule>();

        // The initial follow state is read from MyProfileManager's local profile for this store
        // id; onFollowStateChanged and onFollowClicked change it afterwards.
        modules.add(new StoreDescriptionModule(storeId, MyProfileManager.get().isStoreFollowed(getActivity(), storeId)));
        modules.add(new StoreFollowerCountModule(storeId, store != null ? store.getFollowers() : -1));
        modules.add(new StoreCategoriesModule(storeId));

        addDynamicModules();

        modules.add(new StoreFollowersModule(storeId, store != null ? store.getFollowers() : -1));
        modules.add(new RelatedStoresModule(storeId));
        // The start-shop row is added only for a visitor with no user, or a user who has no
        // stores, so the list has either seven or eight modules.
        if (!UserManager.getInstance().hasUser() || !UserManager.getInstance().hasStores())
            modules.add(new StartShopModule(storeId));
    }

    /**
     * Adds the single products module between the categories and followers rows;
     * onProductsReceived and onLoadMore find it again by type.
     */
    private void addDynamicModules() {
        StoreProductsModule latestProductsModule = new StoreProductsModule(storeId);
        modules.add(latestProductsModule);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause. Fetches started here deliver their results only if
        // the fragment is still resumed when they arrive.
        BusProvider.getInstance().register(this);
        if (appBarLayout != null) appBarLayout.addOnOffsetChangedListener(this);
        // Non-forced refresh on every resume; whether a module reuses earlier data with force
        // false is up to the module.
        refreshData(false);
        // Shows the no-connection banner when ApiUtil reports no internet at resume time.
        updateConnectionBanner(!ApiUtil.hasInternetConnection(getActivity()));
    }

    /**
     * Sets the banner state, then fixes the list's bottom padding so the last row is not covered.
     * The padding is set in a post so it runs after layout, when the banner's height is measured.
     */
    private void updateConnectionBanner(final boolean show) {
        connectionBanner.updateConnectionStatusBar(show, R.string.alert_no_connection);
        connectionBanner.post(new Runnable() {
            @Override
            public void run() {
                // Example: a visible banner measured at 48 px gives 48 px of bottom padding; a
                // hidden banner gives 0.
                int bannerHeight = show ? connectionBanner.getHeight() : 0;
                int bottomPadding;
                // In edit mode inside MyStoreActivity, the edit margin replaces the banner height
                // rather than being added to it.
                if (previewMode && getActivity() instanceof MyStoreActivity)
                    bottomPadding = getResources().getDimensionPixelSize(R.dimen.storefront_edit_margin);
                else
                    bottomPadding = bannerHeight;

                recyclerView.setPadding(recyclerView.getPaddingLeft(),
                        recyclerView.getPaddingTop(), recyclerView.getPaddingRight(),
                        bottomPadding);
            }
        });
    }

    public void refreshData(boolean force) {
        swipeRefreshLayout.setRefreshing(previewMode);
        for (StorefrontModule module : modules) {
            module.fetchData(getActivity(), force);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
        // Detached here because addOnOffsetChangedListener runs on every resume; without removal
        // the listener would be registered again each time.
        if (appBarLayout != null) appBarLayout.removeOnOffsetChangedListener(this);
    }

    /**
     * The navigation icon behaves like the system back button, as android.R.id.home does in
     * onOptionsItemSelected.
     */
    private void setupToolbar(Toolbar toolbar) {
        setupToolbarTitle();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Called again from onStoreReceived once the store loads, turning the empty title into the
     * store name.
     */
    private void setupToolbarTitle() {
        if (store == null) {
            toolbar.setTitle("");
        } else {
            ToolbarUtil.setToolbarTitle(toolbar, store.getName());
        }
    }

    /**
     * Passes SCROLL with EXIT_UNTIL_COLLAPSED to ScrollFlagUtil, together with the list and the
     * collapsing layout, once the list has an adapter. It runs after data changes because the
     * content height changes.
     */
    private void updateScrollFlags() {
        if (collapsingToolbar != null && recyclerView != null && recyclerView.getAdapter() != null) {
            ScrollFlagUtil.updateLinearScrollFlags(recyclerView, collapsingToolbar, AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
        }
        //we need this to make sure the recycler starts scrolled 0
        if (recyclerView != null &&
                recyclerView.getLayoutManager() != null &&
                ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0) {
            // Scrolls again only when the first visible row is already row 0; a list the user has
            // scrolled further is left where it is.
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears anything already in the menu, so only the storefront menu is shown while this
        // fragment supplies it.
        menu.clear();
        inflater.inflate(R.menu.storefront, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The cart action appears only when CartManager holds a cart for this store; launchCart
        // relies on the same lookup.
        menu.findItem(R.id.action_cart).setVisible(CartManager.getInstance().hasCartForStore(storeId));
        // For the store's own keeper, share is shown only when a private store record exists and
        // reports online. For anyone else, share keeps the visibility given in the menu resource.
        if (UserManager.getInstance().currentUserIsStorekeeperOfStore(storeId)) {
            boolean online = UserManager.getInstance().getPrivateStore(storeId) != null &&
                    UserManager.getInstance().getPrivateStore(storeId).isOnline();
            menu.findItem(R.id.action_share).setVisible(online);
        }
    }

    /**
     * Passes the store field as loaded so far to the share chooser.
     */
    public void shareStore() {
        ShareUtil.showChooser(getActivity(), store);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The host activity gets the first chance; only when it declines does the fragment handle
        // share, cart or home. The value returned is whatever the superclass returns, even after
        // one of those actions ran.
        if (!getActivity().onOptionsItemSelected(item)) {
            if (item.getItemId() == R.id.action_share) {
                shareStore();
            }
            if (item.getItemId() == R.id.action_cart) {
                launchCart();
            }
            if (item.getItemId() == android.R.id.home) {
                getActivity().onBackPressed();
            }
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_LOGIN_FOR_FAVORITE is the request code this class passes to the login screen for
        // following; the result code is checked before any extras are read. The extras tell which
        // follow to replay after login: a related store, a user, or this store itself.
        if (requestCode == LoginActivity.REQUEST_LOGIN_FOR_FAVORITE && resultCode == LoginActivity.RESULT_LOGGED_IN) {
            if (data.hasExtra("STORE_ID_TO_FOLLOW")) {
                String storeId = data.getStringExtra("STORE_ID_TO_FOLLOW");
                followStore(storeId, null);
                // followStore got a null view, so no follow icon was updated directly; re-binding
                // the related-stores row redraws the icons from the followed state.
                adapter.notifyRelatedStoreChanged();
            } else if (data.hasExtra("USER_ID_TO_FOLLOW")) {
                String userId = data.getStringExtra("USER_ID_TO_FOLLOW");
                followUser(userId, null);
                // Same as for related stores: re-binds the followers row because no
                // MinimalUserView was passed to followUser.
                adapter.notifyUserChanged();
            } else {
                // No extra means the login came from this store's own follow button.
                // onFollowClicked now sees a user and toggles the follow.
                onFollowClicked();
            }
        }
    }

    // ////// Event handlers

    @Subscribe
    public void onStoreReceived(StoreEvent event) {
        // Stops the spinner on every StoreEvent, including failures and events for other stores.
        swipeRefreshLayout.setRefreshing(false);
        // On success, a missing store is taken whole from the event. An existing one only has its
        // base info overwritten, so the store object the rows were bound to keeps its identity.
        if (event.isSuccess() && storeId.equals(event.getStoreId())) {
            if (store == null) {
                store = event.getStore();
            } else {
                store.copyBaseInfo(event.getStore());
            }
            // Both follower modules get the fresh count; setupBillboard and the full notify below
            // redraw them along with the title and billboard.
            for (int i = 0; i < modules.size(); i++) {
                StorefrontModule storefrontModule = modules.get(i);
                if (storefrontModule instanceof StoreFollowerCountModule) {
                    ((StoreFollowerCountModule) storefrontModule).setFollowersCount(event.getStore().getFollowers());
                } else if (storefrontModule instanceof StoreFollowersModule) {
                    ((StoreFollowersModule) storefrontModule).setFollowersCount(event.getStore().getFollowers());
                }
            }
            setupToolbarTitle();
            setupBillboard();
            adapter.notifyDataSetChanged();
            updateScrollFlags();
        } else if (storeId.equals(event.getStoreId()) && store != null && store.isVisibleInMarketplace()) {
            Snackbar.make(recyclerView, R.string.error_something_went_wrong, Snackbar.LENGTH_LONG).show();
        }
    }

    @Subscribe
    public void onPrivateStoreReceived(PrivateStoreEvent event) {
        if (event.getStoreId().equals(storeId) && event.isSuccess()) {
            // A private store result for this store is wrapped as a StoreEvent and run through
            // onStoreReceived, so both sources update the page the same way.
            onStoreReceived(new StoreEvent(event.getStore()));
        }
    }

    @Subscribe
    public void onStoreFollowersEvent(UsersEvent event) {
        // Accepts only successful user lists of type 9586 whose parameter equals this store's id,
        // so user lists fetched for other purposes are ignored.
        if (event.succeed()
                && event.getType() == 9586
                && event.getParamater().equals(storeId)) {
            // The count module gets the list; the followers module gets it too and triggers
            // product fetches for its first users. Each row is refreshed at index + HEADER_COUNT.
            for (int i = 0; i < modules.size(); i++) {
                StorefrontModule storefrontModule = modules.get(i);
                if (storefrontModule instanceof StoreFollowerCountModule) {
                    ((StoreFollowerCountModule) storefrontModule).setFollowersList(event.getUsers());
                    adapter.notifyItemChanged(i + Adapter.HEADER_COUNT);
                } else if (storefrontModule instanceof StoreFollowersModule) {
                    ((StoreFollowersModule) storefrontModule).setFollowers(event.getUsers());
                    fetchProductsForUsers(event.getUsers());
                    adapter.notifyItemChanged(i + Adapter.HEADER_COUNT);
                }

                // Runs once per module in the loop, so a list of seven modules recomputes the
                // scroll flags seven times.
                updateScrollFlags();
            }
        }
    }

    /**
     * Requests liked products for at most the first three users, skipping anyone who already has
     * them. Example: five users with the second already loaded gives requests for users 0 and 2;
     * an empty list gives none.
     */
    private void fetchProductsForUsers(ArrayList<User> users) {
        for (int i = 0; i < Math.min(users.size(), 3); i++) {
            User user = users.get(i);
            if (!user.hasLikedProducts()) {
                StorefrontManager.get().getProductsForUsers(user.getId());
            }
        }
    }

    @Subscribe
    public void onProductsForUserEvent(ProductsForUserEvent event) {
        // Not filtered by store: any ProductsForUserEvent is handed to the followers module, which
        // keys the products by user id.
        for (int i = 0; i < modules.size(); i++) {
            StorefrontModule storefrontModule = modules.get(i);
            if (storefrontModule instanceof StoreFollowersModule) {
                ((StoreFollowersModule) storefrontModule).setFollowersProducts(event.getUserId(), event.getProducts());
                adapter.notifyItemChanged(i + Adapter.HEADER_COUNT);
            }
        }
    }

    @Subscribe
    public void onRelatedStoresReceived(SimilarStoreEvent event) {
        // Filtered by the base store the similar stores were computed for, so related stores of
        // another page are not shown here.
        if (storeId.equals(event.getBaseStoreId())) {
            for (int i = 0; i < modules.size(); i++) {
                StorefrontModule storefrontModule = modules.get(i);
                if (storefrontModule instanceof RelatedStoresModule) {
                    ((RelatedStoresModule) storefrontModule).setRelatedStores(event.getSimilarStores());
                    adapter.notifyItemChanged(i + Adapter.HEADER_COUNT);
                }
            }
        }
    }

    @Subscribe
    public void onCategoriesReceived(CategoriesForStoreEvent event) {
        // The categories module gets the whole list; launchCategory later reads subcategories back
        // from it.
        if (event.getStoreId().equals(storeId)) {
            for (int i = 0; i < modules.size(); i++) {
                StorefrontModule storefrontModule = modules.get(i);
                if (storefrontModule instanceof StoreCategoriesModule) {
                    ((StoreCategoriesModule) storefrontModule).setCategories(event.getCategories());
                    adapter.notifyItemChanged(i + Adapter.HEADER_COUNT);
                }
            }
        }
    }

    @Subscribe
    public void onProductsReceived(ProductsForStoreEvent event) {
        if (storeId.equals(event.getStoreId())) {
            // The banner follows the last products fetch for this store: shown on failure, hidden
            // on success.
            updateConnectionBanner(!event.succeed());
            for (int i = 0; i < modules.size(); i++) {
                StorefrontModule storefrontModule = modules.get(i);
                if (storefrontModule instanceof StoreProductsModule) {
                    StoreProductsModule latestProductModule = ((StoreProductsModule) storefrontModule);
                    if (event.succeed()) {
                        // Page flags go to the module so it can replace the list on the first page
                        // and stop offering more after the last.
                        latestProductModule.handleNewProducts(event.getProducts(), event.isFirstPage(), event.isLastPage());
                    } else {
                        // On failure the module is told which page failed; the row is redrawn in
                        // both cases.
                        latestProductModule.fetchProductsFailed(event.getPage());
                    }

                    // Updates the products view in place when it is on screen, otherwise by
                    // notifying its row; see notifyStoreProductsContentChanged.
                    adapter.notifyStoreProductsContentChanged(latestProductModule);

                    updateScrollFlags();
                }
            }
        }
    }

    @Subscribe
    public void onFollowStateChanged(MyProfileEvent event) {
        updateConnectionBanner(!ApiUtil.hasInternetConnection(getActivity()));
        // A follow reported for this store adds one follower and marks the description as
        // following; an unfollow subtracts one. Both modules are found by exact class through
        // getModule.
        if (event.isStore(storeId)) {
            ((StoreFollowerCountModule) getModule(StoreFollowerCountModule.class))
                    .updateFollowersCount(event.getNewState() ? +1 : -1);
            ((StoreDescriptionModule) getModule(StoreDescriptionModule.class))
                    .setFollowing(event.getNewState());
            // Only the description row is re-bound here. getItemPosition returns 1 for it with the
            // base module order, right after the header.
            adapter.notifyItemChanged(adapter.getItemPosition(Adapter.STORE_DESCRIPTION_TYPE));
            updateScrollFlags();
        }
    }

    /**
     * Does nothing until store is known. Re-binding row 0 recomputes the header height, which
     * onBindViewHolder takes from the billboard.
     */
    private void setupBillboard() {
        if (store != null) {
            billboard.setStore(store);
            if (adapter != null) {
                adapter.notifyItemChanged(0);
                updateScrollFlags();
            }
        }
    }

    /**
     * Tracks which module opened the list, then opens the store's user list for the store field as
     * loaded.
     */
    private void launchFollowersList(String source) {
        MixpanelHelper.track(getActivity(), "Store: Open Follows", MixpanelHelper.getStorefrontFromModule(storeId, source));
        startActivity(UserListActivity.createIntent(getActivity(), store));
    }

    /**
     * Row views post open requests on the bus; while resumed, the fragment turns each into an
     * analytics event and an activity launch.
     */
    @Subscribe
    public void launchStore(OpenStoreRequestEvent event) {
        MixpanelHelper.track(getActivity(), "Store: Open Similar", MixpanelHelper.getSimilarStoreParam(storeId, event.getStore().getId()));
        startActivity(StorefrontActivity.createInstance(getActivity(), event.getStore()));
    }

    @Subscribe
    public void launchProduct(OpenProductRequestEvent event) {
        MixpanelHelper.track(getActivity(), "Store: Open Product", MixpanelHelper.getStorefrontOpenProduct(storeId, event.getCategory(), event.getProduct(), event.getIndex()));
        startActivity(ProductsExplorerActivity.createInstance(getActivity(), event.getProduct(), true));
    }

    @Subscribe
    public void launchCategory(OpenStoreCategoryRequestEvent event) {
        // Subcategories come from the categories module already loaded for this store, looked up
        // by the chosen category's id.
        StoreCategoriesModule module = (StoreCategoriesModule) getModule(StoreCategoriesModule.class);
        StoreCategory category = event.getCategory();
        ArrayList<StoreCategory> categories = module.getSubCategories(category.getId());
        startActivity(StorefrontCategoriesActivity.createInstance(getActivity(), category, categories, storeId));
    }

    @Subscribe
    public void launchUserProfile(OpenUserRequestEvent event) {
        // The user profile opens with the code 6542 and this store's id passed as given.
        startActivity(ProfileActivity.createIntent(getActivity(), event.getUser(),
                6542, storeId));
    }

    /**
     * Does nothing when there is no cart for this store, which the cart menu item's visibility
     * also checks. The analytics payload is the cart JSON plus an Origin of Store.
     */
    private void launchCart() {
        Cart cart = CartManager.getInstance().getCartWithStore(storeId);
        if (cart != null) {
            JSONObject cartJson = MixpanelHelper.createCartJson(cart);
            MixpanelHelper.addParam(cartJson, "Origin", "Store");
            MixpanelHelper.track(getActivity(), "Cart: Open Cart", cartJson);
            startActivity(CheckoutCartActivity.createIntent(getActivity(), cart));
        }
    }

    /**
     * verticalOffset is 0 when the app bar is fully expanded and grows negative as it collapses.
     * Past ToolbarUtil's threshold the toolbar gets black icons, a light status bar and a shadow;
     * before it, white icons and no shadow.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (collapsingToolbar != null && ToolbarUtil.hasPassedThreshold(collapsingToolbar, verticalOffset)) {

            ToolbarUtil.setToolbarIconsColor(toolbar, getResources().getColor(R.color.black));
            ToolbarUtil.setLightStatusBar(getActivity());
            shadow.setVisibility(View.VISIBLE);
        } else {
            ToolbarUtil.setToolbarIconsColor(toolbar, getResources().getColor(R.color.white));
            ToolbarUtil.clearLightStatusBar(getActivity());
            shadow.setVisibility(View.GONE);
        }

        // The title shows in black only when fully collapsed. Example: scroll range 400 and offset
        // -400 sum to 0; at offset -399 the title stays transparent.
        if(store!=null && appBarLayout.getTotalScrollRange() + verticalOffset == 0) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.black));
        } else {
            toolbar.setTitleTextColor(getResources().getColor(android.R.color.transparent));
        }
    }

    @Override
    public void onLoadMore(StoreProductsModule module) {
        MixpanelHelper.track(getActivity(), "Store: Load More", MixpanelHelper.getStorefrontFromModule(storeId, module.getName()));
        // Devices of year class 2012 or older open the full product list in a separate screen
        // instead of loading more rows into this list; this path passes the store name, which is
        // empty while the store is not loaded.
        if (DeviceUtil.getYearClass(getActivity()) <= 2012) {
            startActivity(StorefrontAllProductsActivity.createIntent(getActivity(), storeId, store != null ? store.getName() : ""));
        } else if (module.loadMore(getActivity())) {
            // The row is redrawn only when loadMore returns true; new products then arrive through
            // onProductsReceived.
            adapter.notifyStoreProductsContentChanged(module);
        }
    }

    /**
     * A logged-in user's follow is toggled right away, and the toggle's returned state drives the
     * count change (+1 or -1) and the description's follow state. Without a user, login opens with
     * no follow extras, so onActivityResult calls this method again after login.
     */
    @Override
    public void onFollowClicked() {
        if (UserManager.getInstance().hasUser()) {
            boolean following = MyProfileManager.get().toggleFollowStore(getActivity(), storeId, "Store");
            ((StoreFollowerCountModule) getModule(StoreFollowerCountModule.class))
                    .updateFollowersCount(following ? +1 : -1);
            ((StoreDescriptionModule) getModule(StoreDescriptionModule.class))
                    .setFollowing(following);
            // STORE_DESCRIPTION_TYPE + 1 is 1479, the value of STORE_FOLLOWER_COUNT_TYPE, so this
            // re-binds the follower count row; the next line re-binds the description row.
            adapter.notifyItemChanged(adapter.getItemPosition(Adapter.STORE_DESCRIPTION_TYPE + 1));
            adapter.notifyItemChanged(adapter.getItemPosition(Adapter.STORE_DESCRIPTION_TYPE));
            RateDialogFragment.show(getActivity(), "RATE_EVENT_FOLLOW_STORE_EVENT", false);
        } else {
            promptLogin(LoginActivity.REQUEST_LOGIN_FOR_FAVORITE, LoginActivity.FROM_FOLLOW);
        }
    }

    /**
     * Compares exact runtime classes, not instanceof, so a subclass of the requested module type
     * does not match. Returns the first match, or null when none is in the list.
     */
    private StorefrontModule getModule(Class moduleType) {
        for (StorefrontModule module : modules) {
            if (module.getClass().equals(moduleType)) return module;
        }
        return null;
    }

    @Override
    public void onMessageClicked() {
        // Without a user, login opens with REQUEST_LOGIN, which onActivityResult does not act on,
        // so the message screen is not opened automatically after login.
        Me.UserPreview user = UserManager.getInstance().getMe().getUser();
        if (user != null) {
            // The channel id is built from the user and store ids only for the analytics event;
            // the inbox screen gets the ids and the store name directly.
            String trackChannelId = InboxUtil.getChannelId(user.getId(), storeId);
            JSONObject params = MixpanelHelper.getInboxChannelParam(
                    trackChannelId,
                    "Store",
                    storeId,
                    user.getId(),
                    null);
            MixpanelHelper.track(getActivity(), "Inbox: Channel: Show", params);
            startActivity(InboxChannelActivity.createInstanceFromStore(
                    getActivity(), user.getId(), storeId, store.getName()));
        } else {
            promptLogin(LoginActivity.REQUEST_LOGIN, LoginActivity.FROM_TALK);
        }
    }

    /**
     * Login always goes through startLoginIntent, so the result returns to this fragment's
     * onActivityResult with the given request code.
     */
    private void promptLogin(int requestCode, int from) {
        Intent intent = LoginActivity.createLoginIntentFrom(getActivity(), from);
        startLoginIntent(requestCode, intent);
    }

    private void startLoginIntent(int requestCode, Intent intent) {
        startActivityForResult(intent, requestCode);
        // Slide-up enter and scale-down exit animations for the login screen.
        getActivity().overridePendingTransition(R.anim.in_slide_from_bottom, R.anim.out_scale_down);
    }

    /**
     * The store id extra is what onActivityResult reads to follow a related store once login
     * succeeds.
     */
    private void promptLoginToFollowStore(String storeId) {
        Intent intent = LoginActivity.createLoginIntentFrom(getActivity(), LoginActivity.FROM_FOLLOW);

        intent.putExtra("STORE_ID_TO_FOLLOW", storeId);
        startLoginIntent(LoginActivity.REQUEST_LOGIN_FOR_FAVORITE, intent);
    }

    /**
     * The user id extra is checked in onActivityResult only when no store id extra is present.
     */
    private void promptLoginToFollowUser(String userId) {
        Intent intent = LoginActivity.createLoginIntentFrom(getActivity(), LoginActivity.FROM_FOLLOW);

        intent.putExtra("USER_ID_TO_FOLLOW", userId);
        startLoginIntent(LoginActivity.REQUEST_LOGIN_FOR_FAVORITE, intent);
    }

    @Override
    public void onClick(View v) {
        // Receives clicks from the follow button and the start-shop button bound in bindStartShop;
        // any other view id is ignored.
        switch (v.getId()) {
            case R.id.btnFollow:
                onFollowClicked();
                break;
            case R.id.btnStartShop:
                // Without a user, start-shop opens login with REQUEST_LOGIN, so the start-store
                // flow is not resumed after login.
                if (UserManager.getInstance().hasUser())
                    startShop();
                else
                    promptLogin(LoginActivity.REQUEST_LOGIN, LoginActivity.FROM_FOLLOW);
                break;
            default:
        }
    }

    private void startShop() {
        Intent intent = MerchantStartStoreActivity.createIntent(getActivity());
        startActivity(intent);
        // Above API level 16 the current screen scales down; on 16 and below it gets no_animation
        // instead.
        if (Build.VERSION.SDK_INT > 16)
            getActivity().overridePendingTransition(R.anim.in_slide_from_bottom, R.anim.out_scale_down);
        else
            getActivity().overridePendingTransition(R.anim.in_slide_from_bottom, R.anim.no_animation);
        MixpanelHelper.track(getActivity(), "Store: Start Store");
    }

    /**
     * Callback from the followers row; passing the view lets followUser update that user's follow
     * icon at once.
     */
    @Override
    public void followClicked(String userId, MinimalUserView view) {
        followUser(userId, view);
    }

    @Override
    public void viewAllFollowersClicked(String source) {
        launchFollowersList(source);
    }

    // ////// Adapter and ViewHolders

    public class Adapter extends StableIdAdapter<RecyclerView.ViewHolder> {
        /**
         * Number of rows before the first module; every module index is shifted by this to get its
         * adapter position.
         */
        protected static final int HEADER_COUNT = 1;
        /**
         * View type values for getItemViewType. CATEGORIES_TYPE and START_SHOP_TYPE equal the ID
         * constants on CategoriesViewHolder and StartShopViewHolder.
         */
        public static final int PLACEHOLDER_TYPE = 1474;
        public static final int STORE_DESCRIPTION_TYPE = 1478;
        public static final int STORE_FOLLOWER_COUNT_TYPE = 1479;
        public static final int STORE_PRODUCTS_TYPE = 1480;
        public static final int RELATED_STORES_TYPE = 4458;
        public static final int CATEGORIES_TYPE = 1476;
        public static final int STORE_FOLLOWERS_TYPE = 4428;
        public static final int START_SHOP_TYPE = 4983;

        public View getStoreView() {
            return swipeRefreshLayout;
        }

        /**
         * Row 0 always has the id "Placeholder"; other rows use their module's id, so ids stay
         * tied to modules rather than positions.
         */
        @Override
        public String getId(int position) {
            String id;
            if (position == 0) {
                id = "Placeholder";
            } else {
                StorefrontModule module = modules.get(position - HEADER_COUNT);
                id = String.valueOf(module.getId());
            }
            return id;
        }

        /**
         * Every type that getItemViewType can return has a case here. Only the start-shop row is
         * inflated from a layout; the other rows are views built in code from the context.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            Context context = parent.getContext();
            switch (viewType) {
                case PLACEHOLDER_TYPE:
                    holder = new PlaceholderViewHolder(context);
                    break;
                case STORE_DESCRIPTION_TYPE:
                    holder = new StoreDescriptionViewHolder(new StorefrontInfoView(context));
                    break;
                case STORE_FOLLOWER_COUNT_TYPE:
                    holder = new StoreFollowerCountViewHolder(new StorefrontFollowerCountView(context));
                    break;
                case STORE_FOLLOWERS_TYPE:
                    holder = new StoreFollowersViewHolder(new StorefrontUsersView(context));
                    break;
                case STORE_PRODUCTS_TYPE:
                    holder = new StoreProductsViewHolder(new StorefrontProductsView(context));
                    break;
                case RELATED_STORES_TYPE:
                    holder = new RelatedStoresViewHolder(new StorefrontRelatedStoresView(context));
                    break;
                case CATEGORIES_TYPE:
                    holder = new CategoriesViewHolder(new CategoriesMenuView(context));
                    break;
                case START_SHOP_TYPE:
                    holder = new StartShopViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.view_storefront_start_shop, parent, false));
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Header and hidden rows both use PlaceholderViewHolder. Only position 0 gets a fixed
            // height: billboard height for the screen width minus the status bar. For example, a
            // 600 px billboard and a 75 px status bar give 525 px. Hidden rows keep wrap-content
            // height.
            if (holder instanceof PlaceholderViewHolder) {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (position == 0) {
                    int height = billboard.getCalculatedHeight(UiUtil.getScreenWidth(getActivity()));
                    height -= UiUtil.getStatusBarHeight(getActivity());
                    if (height <= 0) {
                        // A billboard no taller than the status bar would give zero or negative
                        // height, so the toolbar-plus-status-bar height is used instead.
                        height = UiUtil.getToolbarWithStatusHeight(getActivity());
                    }
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                }
                holder.itemView.setLayoutParams(params);
            } else {
                StorefrontModule module = modules.get(position - HEADER_COUNT);
                // Both the module and the holder types are checked, so a module whose row became a
                // placeholder while hidden is not bound to a mismatched holder.
                if (module instanceof StoreDescriptionModule && holder instanceof StoreDescriptionViewHolder) {
                    bindStoreDescription((StoreDescriptionViewHolder) holder, (StoreDescriptionModule) module);
                } else if (module instanceof StoreFollowerCountModule && holder instanceof StoreFollowerCountViewHolder) {
                    bindStoreFollowerCount((StoreFollowerCountViewHolder) holder, (StoreFollowerCountModule) module);
                } else if (module instanceof StoreFollowersModule && holder instanceof StoreFollowersViewHolder) {
                    bindStoreFollowers((StoreFollowersViewHolder) holder, (StoreFollowersModule) module);
                } else if (module instanceof StoreProductsModule && holder instanceof StoreProductsViewHolder) {
                    bindProducts((StoreProductsViewHolder) holder, (StoreProductsModule) module);
                } else if (module instanceof RelatedStoresModule && holder instanceof RelatedStoresViewHolder) {
                    bindRelatedStores((RelatedStoresViewHolder) holder, (RelatedStoresModule) module);
                } else if (module instanceof StoreCategoriesModule && holder instanceof CategoriesViewHolder) {
                    // The negative top margin pulls the categories row up by cart_product_margin.
                    // The cast is valid because CategoriesViewHolder gives its view
                    // MarginLayoutParams.
                    bindCategories((CategoriesViewHolder) holder, (StoreCategoriesModule) module);
                    ((ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams()).topMargin = -getResources().getDimensionPixelSize(R.dimen.cart_product_margin);
                } else if (module instanceof StartShopModule && holder instanceof StartShopViewHolder){
                    bindStartShop((StartShopViewHolder) holder, (StartShopModule) module);
                }
            }
        }

        /**
         * The label depends on whether a user is logged in; clicks go to the fragment's onClick,
         * which checks the login again.
         */
        private void bindStartShop(StartShopViewHolder holder, StartShopModule module) {
            if (UserManager.getInstance().hasUser())
                holder.button.setText(getString(R.string.action_sell_on_elletor));
            else
                holder.button.setText(getString(R.string.action_sign_up_to_save));
            holder.button.setOnClickListener(StorefrontFragment.this);
        }

        private void bindStoreFollowers(StoreFollowersViewHolder holder, StoreFollowersModule module) {
            holder.storeFollowersView.setup(module, StorefrontFragment.this);
        }

        private void bindCategories(CategoriesViewHolder holder, StoreCategoriesModule module) {
            holder.menuView.setup(module);
        }

        /**
         * Hides the row while the module has nothing to show. The follow callback passes the
         * tapped view so followStore can flip its icon right away.
         */
        private void bindRelatedStores(RelatedStoresViewHolder holder, RelatedStoresModule module) {

            StorefrontRelatedStoresView relatedStoresView = holder.storefrontRelatedStoresView;
            if (module.show()) {
                relatedStoresView.setVisibility(View.VISIBLE);
                relatedStoresView.setup(module, new MinimalStoreView.Listener() {
                    @Override
                    public void followClicked(Store store, MinimalStoreView view) {
                        followStore(store.getId(), view);
                    }
                });
            } else {
                relatedStoresView.setVisibility(View.GONE);
            }
        }

        /**
         * Always created as a products row; visibility is decided here from module.show(), and the
         * section title is the all-items label.
         */
        private void bindProducts(StoreProductsViewHolder holder, StoreProductsModule module) {
            StorefrontProductsView productsView = holder.productsView;
            if (module.show()) {
                productsView.setVisibility(View.VISIBLE);
                productsView.setup(getString(R.string.label_all_items), module, StorefrontFragment.this);
            } else {
                productsView.setVisibility(View.GONE);
            }
        }

        /**
         * Tapping anywhere on the count row opens the followers list, tagged with this module's
         * name as the analytics source.
         */
        private void bindStoreFollowerCount(StoreFollowerCountViewHolder holder, final StoreFollowerCountModule module) {
            StorefrontFollowerCountView storeFollowersView = holder.storeFollowersView;
            storeFollowersView.setup(module);
            storeFollowersView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchFollowersList(module.getName());
                }
            });
        }

        /**
         * Gets the store field as it is at bind time, which can still be null before the first
         * StoreEvent arrives.
         */
        private void bindStoreDescription(StoreDescriptionViewHolder holder, StoreDescriptionModule module) {
            StorefrontInfoView storeDescriptionView = holder.storeDescriptionView;
            storeDescriptionView.setup(store, module, StorefrontFragment.this);
        }

        /**
         * Modules whose show() is false fall back to the placeholder type, so they take no visible
         * space. Description and products rows always get their own type; bindProducts hides the
         * products view itself.
         */
        @Override
        public int getItemViewType(int position) {
            int viewType = PLACEHOLDER_TYPE;
            if (position != 0) {
                StorefrontModule module = modules.get(position - HEADER_COUNT);

                if (module instanceof StoreDescriptionModule) {
                    viewType = STORE_DESCRIPTION_TYPE;
                } else if (module instanceof StoreFollowerCountModule && module.show()) {
                    viewType = STORE_FOLLOWER_COUNT_TYPE;
                } else if (module instanceof StoreFollowersModule && module.show()) {
                    viewType = STORE_FOLLOWERS_TYPE;
                } else if (module instanceof StoreProductsModule) {
                    // this module shows sometimes, but gets called
                    // later and anyway the bind method decides to show/hide
                    viewType = STORE_PRODUCTS_TYPE;
                } else if (module instanceof RelatedStoresModule && module.show()) {
                    viewType = RELATED_STORES_TYPE;
                } else if (module instanceof StoreCategoriesModule && module.show()) {
                    viewType = CATEGORIES_TYPE;
                } else if (module instanceof StartShopModule && module.show()){
                    viewType = START_SHOP_TYPE;
                }
            }
            return viewType;
        }

        @Override
        public int getItemCount() {
            // With modules not yet built the list holds only the header row; otherwise one row per
            // module plus the header.
            return modules == null ? HEADER_COUNT : modules.size() + HEADER_COUNT;
        }

        /**
         * When the products row is among the attached children, its view is updated in place and
         * no notify is sent, which avoids re-binding the row. Only when it is off screen is the
         * row notified by position.
         */
        public void notifyStoreProductsContentChanged(StoreProductsModule module) {
            for (int i = 0; i < recyclerView.getLayoutManager().getChildCount(); i++) {
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(recyclerView.getLayoutManager().getChildAt(i));
                if (viewHolder instanceof StoreProductsViewHolder) {
                    StorefrontProductsView latestProductsView = ((StoreProductsViewHolder) viewHolder).productsView;
                    latestProductsView.setup(module);
                    return;
                }
            }
            notifyItemChanged(getItemPosition(Adapter.STORE_PRODUCTS_TYPE));
        }

        /**
         * Scans positions from 0 up to modules.size() - 1 and returns the first whose view type
         * matches, or -1 when none does. Example: with the base order the description type is
         * found at 1.
         */
        public int getItemPosition(int viewType) {
            for (int i = 0; i < modules.size(); i++) {
                if (getItemViewType(i) == viewType) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Refreshes every related-stores row so its follow icons are re-bound from the follow
         * state.
         */
        public void notifyRelatedStoreChanged() {
            for (int i = 0; i < modules.size() ; i++) {
                StorefrontModule storefrontModule = modules.get(i);
                if (storefrontModule instanceof RelatedStoresModule) {
                    adapter.notifyItemChanged(i + Adapter.HEADER_COUNT);
                }
            }
        }

        /**
         * Refreshes every followers row; onActivityResult calls it after a follow that had no view
         * to update.
         */
        public void notifyUserChanged() {
            for (int i = 0; i < modules.size() ; i++) {
                StorefrontModule storefrontModule = modules.get(i);
                if (storefrontModule instanceof StoreFollowersModule) {
                    adapter.notifyItemChanged(i + Adapter.HEADER_COUNT);
                }
            }

        }
    }

    /**
     * Each holder casts its item view to the row view that onCreateViewHolder built for that type
     * and keeps it for binding.
     */
    public class StoreDescriptionViewHolder extends RecyclerView.ViewHolder {
        StorefrontInfoView storeDescriptionView;

        public StoreDescriptionViewHolder(View itemView) {
            super(itemView);
            storeDescriptionView = (StorefrontInfoView)itemView;
        }
    }

    public class StoreFollowerCountViewHolder extends RecyclerView.ViewHolder {
        StorefrontFollowerCountView storeFollowersView;

        public StoreFollowerCountViewHolder(View itemView) {
            super(itemView);
            storeFollowersView = (StorefrontFollowerCountView)itemView;
        }
    }

    public class StoreFollowersViewHolder extends RecyclerView.ViewHolder {
        StorefrontUsersView storeFollowersView;

        public StoreFollowersViewHolder(View itemView) {
            super(itemView);
            storeFollowersView = (StorefrontUsersView)itemView;
        }
    }

    public class StoreProductsViewHolder extends RecyclerView.ViewHolder {
        StorefrontProductsView productsView;

        public StoreProductsViewHolder(View itemView) {
            super(itemView);
            productsView = (StorefrontProductsView)itemView;
        }
    }

    public class RelatedStoresViewHolder extends RecyclerView.ViewHolder {
        StorefrontRelatedStoresView storefrontRelatedStoresView;

        public RelatedStoresViewHolder(View itemView) {
            super(itemView);
            storefrontRelatedStoresView = (StorefrontRelatedStoresView)itemView;
        }
    }

    public class CategoriesViewHolder extends RecyclerView.ViewHolder {
        public static final int ID = 1476;
        CategoriesMenuView menuView;

        public CategoriesViewHolder(View itemView) {
            super(itemView);
            // MarginLayoutParams are set here so the negative top margin set in onBindViewHolder
            // has a margin field to write to.
            itemView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            menuView = (CategoriesMenuView)itemView;
        }
    }

    public class StartShopViewHolder extends RecyclerView.ViewHolder {
        public static final int ID = 4983;
        Button button;

        public StartShopViewHolder(View itemView) {
            super(itemView);
            // The button is looked up inside the inflated start-shop layout; its id
            // R.id.btnStartShop is the case handled in onClick.
            button = (Button) itemView.findViewById(R.id.btnStartShop);
        }
    }

    /**
     * Smooth-scrolls to row 0 and snaps that row to the start of the list, so the header lines up
     * with the top edge.
     */
    public void scrollToTop() {
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        LinearSmoothScroller linearSmoothScroller =
                new LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        return layoutManager.computeScrollVectorForPosition(targetPosition);
                    }

                    @Override
                    protected int getVerticalSnapPreference() {
                        return LinearSmoothScroller.SNAP_TO_START;
                    }
                };
        linearSmoothScroller.setTargetPosition(0);
        layoutManager.startSmoothScroll(linearSmoothScroller);
    }

    /**
     * With a user, the related store's follow is toggled with the source "Related Store" and the
     * tapped view's icon is updated when a view was given. Without one, login opens carrying the
     * store id for onActivityResult to replay.
     */
    private void followStore(String relatedStoreId, MinimalStoreView view) {
        if (UserManager.getInstance().hasUser()) {

            boolean followed = MyProfileManager.get().toggleFollowStore(getActivity(), relatedStoreId, "Related Store");
            if (view != null)
                view.updateFollowIcon(followed);

        } else {
            promptLoginToFollowStore(relatedStoreId);
        }
    }

    /**
     * Same flow as followStore for a user: the follow is toggled with the source "Store", or login
     * opens with the user id extra.
     */
    private void followUser(String userId, MinimalUserView view) {
        if (UserManager.getInstance().hasUser()) {

            boolean followed = MyProfileManager.get().toggleFollowUser(getActivity(), userId, "Store");
            if (view != null)
                view.updateFollowIcon(followed);

        } else {
            promptLoginToFollowUser(userId);
        }
    }
}
