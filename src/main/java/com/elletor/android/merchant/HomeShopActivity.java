/*
 * Shows the home screen for one merchant store as a RecyclerView whose rows are a list of view
 * holders that createViewHolders rebuilds. For a launched store the rows are insights, orders and
 * reviews, plus a congratulations row right after launch; loadData requests their data, which
 * arrives later as bus events while the activity is resumed. For a store not yet launched the rows
 * are onboarding steps, and whether each step is done comes from the store and manager state that
 * loadOnboardingData refreshes. Received data is cached in fields so that rebuilt rows start with
 * the latest values, and each event handler updates the matching row and notifies the adapter at
 * its position. setupRecyclerView must run before createViewHolders whenever the launched state
 * may have changed, and both expect privateStore to be non-null.
 */
package com.elletor.android.merchant;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.event.InsightsEvent;
import com.elletor.android.api.event.SimpleObjectEvent;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.insight.InsightActivity;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.api.MerchantApiHelper;
import com.elletor.android.merchant.api.event.OrdersEvent;
import com.elletor.android.merchant.api.event.ProductsEvent;
import com.elletor.android.merchant.api.event.StoreBalanceEvent;
import com.elletor.android.merchant.api.event.StoreShippingAlternativesEvent;
import com.elletor.android.merchant.manager.OrderManager;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.merchant.ui.adapter.MerchantViewHolderAdapter;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.merchant.ui.holder.home.CongratsViewHolder;
import com.elletor.android.merchant.ui.holder.home.InsightsViewHolder;
import com.elletor.android.merchant.ui.holder.home.OnboardingHeaderViewHolder;
import com.elletor.android.merchant.ui.holder.home.OnboardingStepViewHolder;
import com.elletor.android.merchant.ui.holder.home.OnboardingStepViewHolder.OnboardingStep;
import com.elletor.android.merchant.ui.holder.home.OrdersViewHolder;
import com.elletor.android.merchant.ui.holder.home.ReviewsViewHolder;
import com.elletor.android.merchant.ui.view.ElletorIntroWelcomeView;
import com.elletor.android.model.Insights;
import com.elletor.android.model.ReviewSummary;
import com.elletor.android.model.Reviews;
import com.elletor.android.model.User;
import com.elletor.android.profile.ProfileActivity;
import com.elletor.android.storefronts.MyStoreActivity;
import com.elletor.android.tracking.model.order.Order;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.util.ShareUtil;
import com.elletor.android.util.ToolbarUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HomeShopActivity extends MerchantActivity implements CongratsViewHolder.Listener,
   InsightsViewHolder.Listener, OnboardingHeaderViewHolder.Listener, OrdersViewHolder.Listener,
   ReviewsViewHolder.Listener {

  /**
   * Extra key holding the id of the store to show; onCreate and onNewIntent look the store up by
   * it in UserManager.
   */
  private static final String EXTRA_STORE_ID = "HomeShopActivity_EXTRA_STORE_ID";
  private static final String EXTRA_SHOW_WELCOME = "EXTRA_SHOW_WELCOME";
  /**
   * Keys that identify the onboarding steps; onContinueClicked switches on them, so they must stay
   * compile-time constants.
   */
  public static final String KEY_STEP_PRODUCT = "Product";
  public static final String KEY_STEP_SHIPPING = "Shipping";
  public static final String KEY_STEP_SHOP_INFO = "Info";
  public static final String KEY_STEP_LAUNCH = "Launch";
  /**
   * Request codes that link each startActivityForResult call in onContinueClicked to its branch in
   * onActivityResult.
   */
  private static final int REQUEST_STEP_PRODUCT = 6547;
  private static final int REQUEST_STEP_SHIPPING = 6541;
  private static final int REQUEST_STEP_SHOP_INFO = 6548;
  private static final int ITEM_PREVIEW = 4777;

  private PrivateStore privateStore;
  private SwipeRefreshLayout swipeRefreshLayout;
  private RecyclerView recyclerView;
  private LinearLayoutManager linearLayoutManager;
  private MerchantViewHolderAdapter adapter;
  private ArrayList<MerchantViewHolder> viewHolders;
  private ArrayList<OnboardingStep> steps;
  private FrameLayout welcomeContainer;
  private InsightsViewHolder insightsViewHolder;
  private OrdersViewHolder ordersViewHolder;
  private ReviewsViewHolder reviewsViewHolder;
  /**
   * Latest data received for the launched-store rows. It stays null, or -1 for savesCount, until
   * its event arrives, and it is passed into rows whenever they are rebuilt.
   */
  private Insights ordersInsights;
  private Insights viewsStoreInsights;
  private Reviews reviews;
  private ReviewSummary summary;
  private int savesCount = -1;
  private ArrayList<Order> orders;
  private ActionBarDrawerToggle drawerToggle;
  /**
   * Pending one-shot layout listener. It is non-null only until its first layout pass, which keeps
   * addGlobalLayoutListener from registering a second one.
   */
  private ViewTreeObserver.OnGlobalLayoutListener listener;

  /**
   * Set only after a successful launch and reset when another store is shown; while true, the
   * launched layout begins with a congratulations row.
   */
  private boolean showCongrats = false;

  /**
   * A new intent with a store id replaces the current one; an intent without one falls back to the
   * id of the intent the activity already has.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    String storeId;
    if (!TextUtils.isEmpty(intent.getStringExtra(EXTRA_STORE_ID))) {
      setIntent(intent);
      MixpanelHelper.track(this, "Home Shop: Show",
         MixpanelHelper.createJson("Store ID", intent.getStringExtra(EXTRA_STORE_ID)));
    } else {
      intent = getIntent();
    }
    storeId = intent.getStringExtra(EXTRA_STORE_ID);
    // Switching to a different store discards every cached result so the new store never shows the
    // old store's data.
    if (!storeId.equals(privateStore.getId())) {
      PrivateStore store = UserManager.getInstance().getPrivateStore(storeId);
      if (store == null) {
        Toast.makeText(this, R.string.error_something_went_wrong, Toast.LENGTH_LONG).show();
        finish();
        return;
      }
      privateStore = store;
      // clear data
      ordersInsights = null;
      viewsStoreInsights = null;
      // Back to -1, the same value the field holds before any count has arrived.
      savesCount = -1;
      showCongrats = false;
      orders = null;
      reviews = null;
      summary = null;
      // reload data
      loadData();
      loadOnboardingData();
    }
    // Rows are rebuilt even when the store is unchanged, because the store's launched state may
    // differ from when the rows were last built.
    setupRecyclerView();
    createViewHolders();
  }

  /**
   * setupDrawer runs before setupToolbar because the drawer toggle is attached to the drawer
   * layout. When the store id is unknown, the activity finishes before any view or data is set up.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_home_shop);
    setupDrawer();
    setupToolbar();
    String storeId = getIntent().getStringExtra(EXTRA_STORE_ID);
    privateStore = UserManager.getInstance().getPrivateStore(storeId);
    if (privateStore == null) {
      Toast.makeText(this, R.string.error_something_went_wrong, Toast.LENGTH_LONG).show();
      finish();
    } else {
      // Tracked only on a fresh start, not when the activity is recreated from saved state.
      if (savedInstanceState == null) {
        MixpanelHelper.track(this, "Home Shop: Show",
           MixpanelHelper.createJson("Store ID", storeId));
      }
      swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
      swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.darker_yellow));
      swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override public void onRefresh() {
          // Each data handler below sets refreshing back to false when its result arrives.
          swipeRefreshLayout.setRefreshing(true);
          loadData();
        }
      });
      recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
      welcomeContainer = (FrameLayout) findViewById(R.id.welcomeContainer);
      // The adapter reads the current viewHolders field on every call, so the new list that
      // createViewHolders assigns takes effect with notifyDataSetChanged.
      adapter = new MerchantViewHolderAdapter() {
        @Override public List<MerchantViewHolder> getViewHolders() {
          return HomeShopActivity.this.viewHolders;
        }
      };
      linearLayoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(linearLayoutManager);
      recyclerView.setAdapter(adapter);
      // Both setup steps need swipeRefreshLayout, linearLayoutManager and adapter, which are
      // assigned above.
      setupRecyclerView();
      createViewHolders();
      loadData();
      loadOnboardingData();
    }
  }

  /**
   * For a store not yet launched, asks for the first page of up to 5 products and for the shipping
   * alternatives. The ProductsEvent and StoreShippingAlternativesEvent that follow trigger
   * createViewHolders, which re-reads the step state.
   */
  private void loadOnboardingData() {
    if (!privateStore.hasBeenLaunched()) {
      MerchantStoreManager.getInstance()
         .getProductsWithStore(this, privateStore.getId(), null, 5, 1,
            true, false);
      MerchantStoreManager.getInstance()
         .getShippingAlternatives(this, privateStore.getId(), false);
    }
  }

  private void loadData() {
    if (privateStore.hasBeenLaunched()) {
      MerchantStoreManager.getInstance().getReviewSummary(privateStore.getId(), true);
      MerchantStoreManager.getInstance().getLastReviews(this, privateStore.getId(), true);
      MerchantStoreManager.getInstance().getInsights(this, privateStore.getId(), true);
      MerchantStoreManager.getInstance().getStoreSavesCount(this, privateStore.getId(), true);
      OrderManager.getInstance()
         .getStoreOrders(this, privateStore.getId(), null, 5, 1, true);
    }
  }

  /**
   * A launched store gets pull-to-refresh and item animations with rows from the top. A store not
   * yet launched stacks rows from the bottom with no animator, so the onboarding rows sit at the
   * foot of the screen and rebuilding them does not animate.
   */
  private void setupRecyclerView() {
    if (privateStore.hasBeenLaunched()) {
      swipeRefreshLayout.setEnabled(true);
      recyclerView.setBackgroundResource(R.color.grey_bg);
      linearLayoutManager.setStackFromEnd(false);
      recyclerView.setItemAnimator(new DefaultItemAnimator());
    } else {
      recyclerView.setBackgroundResource(R.color.white);
      swipeRefreshLayout.setEnabled(false);
      linearLayoutManager.setStackFromEnd(true);
      recyclerView.setItemAnimator(null);
    }
  }

  /**
   * Builds a new list of holders on every call. The insights, orders and reviews holder fields are
   * pointed at the newest holders so the event handlers update the rows that are shown.
   */
  private void createViewHolders() {
    viewHolders = new ArrayList<MerchantViewHolder>();
    if (privateStore.hasBeenLaunched()) {
      if (showCongrats) {
        viewHolders.add(new CongratsViewHolder(this));
      }
      insightsViewHolder = new InsightsViewHolder(privateStore, summary, ordersInsights,
         viewsStoreInsights, savesCount, this);
      viewHolders.add(insightsViewHolder);
      ordersViewHolder = new OrdersViewHolder(orders, this);
      viewHolders.add(ordersViewHolder);
      reviewsViewHolder = new ReviewsViewHolder(reviews, summary, this);
      viewHolders.add(reviewsViewHolder);
    } else {
      addGlobalLayoutListener();
      // Steps are compared with those from the last build, using OnboardingStep.equals.
      ArrayList<OnboardingStep> steps = createSteps();
      if (!stepsHaveChanged(steps, this.steps)) {
        return;
      }
      this.steps = steps;
      OnboardingStep step;
      OnboardingHeaderViewHolder onboardingHeaderViewHolder;
      // Steps are numbered from 1 in their sorted order and done steps get no row. Because
      // createSteps puts done steps first, only the first open step passes the check below and
      // becomes the header. Example: with shop info and shipping done and product open, the order
      // is info 1, shipping 2, product 3, launch 4; product is the header and launch is a plain
      // row.
      for (int i = 0; i < steps.size(); i++) {
        step = steps.get(i);
        step.setOrder(i + 1);
        if (!step.isDone()) {
          if (i == 0 || steps.get(i - 1).isDone()) {
            // first open step is shown as the header
            step.setState(230);
            onboardingHeaderViewHolder = new OnboardingHeaderViewHolder(steps.size(), step, this);
            viewHolders.add(onboardingHeaderViewHolder);
          } else {
            viewHolders.add(new OnboardingStepViewHolder(step));
          }
        }
      }
    }
    adapter.notifyDataSetChanged();
  }

  /**
   * Returns true when exactly one list is null, when the sizes differ, or when any pair at the
   * same index is not equal; two null lists count as unchanged. The first build compares against
   * null and so always rebuilds.
   */
  private boolean stepsHaveChanged(ArrayList<OnboardingStep> newSteps,
     ArrayList<OnboardingStep> oldSteps) {
    if (oldSteps == null && newSteps == null) {
      return false;
    } else if (oldSteps == null || newSteps == null || oldSteps.size() != newSteps.size()) {
      return true;
    } else {
      for (int i = 0; i < oldSteps.size(); i++) {
        if (!oldSteps.get(i).equals(newSteps.get(i))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Registers a listener that runs once. On the first layout pass it removes itself, using the
   * deprecated method below API 16, and then sizes the onboarding header.
   */
  private void addGlobalLayoutListener() {
    if (listener == null) {
      listener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override public void onGlobalLayout() {
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
          } else {
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
          }
          listener = null;
          // The header height is the list's measured height minus its bottom padding minus the
          // height of every other attached child. Example: 1000 high, 40 padding and two other
          // rows of 200 each gives 560.
          if (viewHolders.get(0) instanceof OnboardingHeaderViewHolder) {
            // header fills the height left over by the other rows
            int size = recyclerView.getMeasuredHeight() - recyclerView.getPaddingBottom();
            View child;
            for (int i = 1; i < linearLayoutManager.getChildCount(); i++) {
              child = linearLayoutManager.getChildAt(i);
              size = size - child.getMeasuredHeight();
            }
            OnboardingHeaderViewHolder viewHolder = (OnboardingHeaderViewHolder) viewHolders.get(0);
            viewHolder.setSize(size);
            // Rebinds only the header so it takes its new size.
            adapter.notifyItemChanged(0);
          }
        }
      };
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }
  }

  /**
   * Builds the four onboarding steps. Shop info, product and shipping are marked done from the
   * store and manager state, and launch is never done.
   */
  private ArrayList<OnboardingStep> createSteps() {
    ArrayList<OnboardingStep> steps = new ArrayList<OnboardingStep>();
    boolean stepShopInfo = privateStore.hasMinimumShopInfo();
    boolean stepProduct =
       MerchantStoreManager.getInstance().hasProducts(privateStore.getId());
    boolean stepShipping = MerchantStoreManager.getInstance()
       .hasShippingAlternatives(privateStore.getId());
    steps.add(new OnboardingStep(KEY_STEP_SHOP_INFO, stepShopInfo,
       getString(R.string.shop_home_onboarding_step_1),
       getString(R.string.shop_home_onboarding_title_1),
       getString(R.string.shop_home_onboarding_subtitle_1),
       getString(R.string.shop_home_onboarding_hint_1)));
    steps.add(
       new OnboardingStep(KEY_STEP_PRODUCT, stepProduct, getString(R.string.shop_home_onboarding_step_2),
          getString(R.string.shop_home_onboarding_title_2),
          getString(R.string.shop_home_onboarding_subtitle_2),
          getString(R.string.shop_home_onboarding_hint_2)));
    steps.add(new OnboardingStep(KEY_STEP_SHIPPING, stepShipping,
       getString(R.string.shop_home_onboarding_step_3),
       getString(R.string.shop_home_onboarding_title_3),
       getString(R.string.shop_home_onboarding_subtitle_3),
       getString(R.string.shop_home_onboarding_hint_3)));
    steps.add(new OnboardingStep(KEY_STEP_LAUNCH, false, getString(R.string.shop_home_onboarding_step_4),
       getString(R.string.shop_home_onboarding_title_4),
       getString(R.string.shop_home_onboarding_subtitle_4), null));
    // done steps first
    Collections.sort(steps, new Comparator<OnboardingStep>() {
      @Override public int compare(OnboardingStep o1, OnboardingStep o2) {
        if (o1.isDone() && !o2.isDone()) {
          return -1;
        } else if (o2.isDone() && !o1.isDone()) {
          return 1;
        }
        return 0;
      }
    });
    return steps;
  }

  /**
   * Opens the home screen without the welcome overlay.
   */
  public static Intent createIntent(Context context, String storeId, int navDrawerItemId) {
    return createIntent(context, storeId, navDrawerItemId, false);
  }

  public static Intent createIntent(Context context, String storeId, int navDrawerItemId,
     boolean showWelcome) {
    Intent intent = new Intent(context, HomeShopActivity.class);
    intent.putExtra("NAV_DRAWER_ITEM_ID", navDrawerItemId);
    intent.putExtra(EXTRA_STORE_ID, storeId);
    intent.putExtra(EXTRA_SHOW_WELCOME, showWelcome);
    return intent;
  }

  /**
   * drawerToggle is created here because onPostCreate and onConfigurationChanged call it.
   */
  private void setupToolbar() {
    /* Use the Toolbar as ActionBar */
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.merchant_title_home));
    setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_menu_white);
    drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.label_open_drawer,
       R.string.label_close_drawer);
    drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.status_bar_bg));
  }

  @Override protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    drawerToggle.syncState();
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    drawerToggle.onConfigurationChanged(newConfig);
  }

  @Override public void onResume() {
    super.onResume();
    // The store is re-read because the step editors and the launch call may have changed it, for
    // example its launched state or shop info.
    privateStore = UserManager.getInstance().getPrivateStore(privateStore.getId());
    // The bus is registered only between onResume and onPause, so results that arrive while paused
    // are not delivered here.
    BusProvider.getInstance().register(this);
    setupRecyclerView();
    createViewHolders();
    // The overlay appears on each resume until removeWelcomeView deletes the extra.
    if (getIntent().getBooleanExtra(EXTRA_SHOW_WELCOME, false)) {
      showWelcomeView();
    }
  }

  @Override public void onPause() {
    super.onPause();
    BusProvider.getInstance().unregister(this);
  }

  @Override public void onBackPressed() {
    // An open welcome overlay takes the back press before the activity does.
    if (hasWelcomeView()) {
      removeWelcomeView();
    } else {
      super.onBackPressed();
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    boolean result = super.onCreateOptionsMenu(menu);
    MenuItem item = menu.add(Menu.NONE, ITEM_PREVIEW, 0, R.string.shop_home_menu_preview);
    item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return result;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    if (item.getItemId() == ITEM_PREVIEW) {
      MixpanelHelper.track(this, "Home Shop: Preview Store",
         MixpanelHelper.createJson("Store ID", privateStore.getId()));
      Intent intent = MyStoreActivity.createIntent(this, privateStore.getId(), -1);
      startActivity(intent);
      handled = true;
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  /**
   * Not filtered by store id. The summary goes to both the reviews row and the insights row,
   * because both are built with it.
   */
  @Subscribe public void onReceivedReviewSummary(ReviewSummary summary) {
    swipeRefreshLayout.setRefreshing(false);
    this.summary = summary;
    if (reviewsViewHolder != null) {
      reviewsViewHolder.setSummary(summary);
      adapter.notifyItemChanged(viewHolders.indexOf(reviewsViewHolder));
    }
    if (insightsViewHolder != null) {
      insightsViewHolder.setSummary(summary);
      adapter.notifyItemChanged(viewHolders.indexOf(insightsViewHolder));
    }
  }

  @Subscribe public void onLastReviews(Reviews reviews) {
    swipeRefreshLayout.setRefreshing(false);
    this.reviews = reviews;
    if (reviewsViewHolder != null) {
      reviewsViewHolder.setReviews(reviews);
      adapter.notifyItemChanged(viewHolders.indexOf(reviewsViewHolder));
    }
  }

  /**
   * Only successful results for the store shown are applied.
   */
  @Subscribe public void onOrderReceived(OrdersEvent event) {
    if (event.isSuccess() && event.getStoreId().equals(privateStore.getId())) {
      swipeRefreshLayout.setRefreshing(false);
      orders = event.getOrders();
      if (ordersViewHolder != null) {
        ordersViewHolder.setOrders(event.getOrders());
        adapter.notifyItemChanged(viewHolders.indexOf(ordersViewHolder));
      }
    }
  }

  /**
   * Orders insights and store-view insights arrive as separate events, told apart by key. Both
   * cached values are pushed each time, so the row shows whichever has arrived, with null for the
   * other.
   */
  @Subscribe public void onInsights(InsightsEvent event) {
    if (event.getStoreId().equals(privateStore.getId())) {
      swipeRefreshLayout.setRefreshing(false);
      if (event.getKey().equals("INSIGHTS_ORDERS")) {
        ordersInsights = event.getInsights();
      } else if (event.getKey().equals("INSIGHTS_VIEWS_STORE")) {
        viewsStoreInsights = event.getInsights();
      }
      if (insightsViewHolder != null) {
        insightsViewHolder.setOrdersInsights(ordersInsights);
        insightsViewHolder.setViewsStoreInsights(viewsStoreInsights);
        adapter.notifyItemChanged(viewHolders.indexOf(insightsViewHolder));
      }
    }
  }

  @Subscribe public void onSavesCountReceived(SimpleObjectEvent event) {
    // The key carries the store id, so counts for other stores are ignored.
    if (event.getKey().equals("STORE_SAVES_COUNT" + privateStore.getId())) {
      try {
        // The value arrives as a String. A non-numeric value leaves the previous count and the row
        // unchanged.
        savesCount = Integer.parseInt((String) event.getValue());
        if (insightsViewHolder != null) {
          insightsViewHolder.setSavesCount(savesCount);
          adapter.notifyItemChanged(viewHolders.indexOf(insightsViewHolder));
        }
      } catch (NumberFormatException e) {
      }
    }
  }

  /**
   * Onboarding state may have changed, so rows are rebuilt. For a store not yet launched,
   * createSteps re-reads whether shipping alternatives exist.
   */
  @Subscribe public void onShippingReceived(StoreShippingAlternativesEvent event) {
    if (event.isSuccess() && event.getStoreId().equals(privateStore.getId())) {
      createViewHolders();
    }
  }

  @Subscribe public void onProductsReceived(ProductsEvent event) {
    if (event.isSuccess() && event.getStoreId().equals(privateStore.getId())) {
      createViewHolders();
    }
  }

  /**
   * Also rebuilds the rows, and for a launched store the new rows start with the cached fields.
   */
  @Subscribe public void onBalanceReceived(StoreBalanceEvent event) {
    if (event.isSuccess() && event.getStoreId().equals(privateStore.getId())) {
      createViewHolders();
    }
  }

  @Override public void goToInsights() {
    startActivity(InsightActivity.createIntent(this, privateStore.getId(), 11));
    overridePendingTransition(R.anim.abc_fade_in, R.anim.no_animation);
  }

  @Override public void goToOrders() {
    MixpanelHelper.track(this, "Home Shop: Open All Orders",
       MixpanelHelper.createJson("Store ID", privateStore.getId()));
    startActivity(MerchantOrdersActivity.createIntent(this, privateStore.getId(), 11));
    overridePendingTransition(R.anim.abc_fade_in, R.anim.no_animation);
  }

  /**
   * Passes the whole order, whereas onOrderNumberClicked passes only its id.
   */
  @Override public void openOrder(Order order) {
    MixpanelHelper.track(this, "Home Shop: Open Order",
       MixpanelHelper.createJson("Order ID", order.getId()));
    startActivity(MerchantOrderActivity.createInstance(this, privateStore.getId(), order));
  }

  @Override public void onOrderNumberClicked(String orderId) {
    MixpanelHelper.track(this, "Home Shop: Open Review Order",
       MixpanelHelper.createJson("Order ID", orderId));
    startActivity(MerchantOrderActivity.createInstance(this, privateStore.getId(), orderId));
  }

  @Override public void onUserClicked(User user) {
    if (user != null) {
      MixpanelHelper.track(this, "Home Shop: Open Review User",
         MixpanelHelper.createJson("Order ID", user.getId()));
      startActivity(ProfileActivity.createIntent(this, user, REQUEST_STEP_SHOP_INFO));
    }
  }

  /**
   * Counts as open only when the container is visible and holds a view.
   */
  private boolean hasWelcomeView() {
    return welcomeContainer.getVisibility() == View.VISIBLE && welcomeContainer.getChildCount() > 0;
  }

  private void removeWelcomeView() {
    welcomeContainer.setVisibility(View.GONE);
    welcomeContainer.removeAllViews();
    // Removing the extra stops onResume from showing the overlay again.
    getIntent().removeExtra(EXTRA_SHOW_WELCOME);
  }

  private void showWelcomeView() {
    // onResume calls this on every resume, so the check keeps a second welcome view from being
    // added.
    if (!hasWelcomeView()) {
      ElletorIntroWelcomeView welcomeView = new ElletorIntroWelcomeView(this);
      welcomeContainer.addView(welcomeView);
      welcomeContainer.setVisibility(View.VISIBLE);
      welcomeView.show(getString(R.string.store_intro_welcome_to_your_store),
         getString(R.string.store_intro_welcome_info),
         getString(R.string.store_intro_get_started), new ElletorIntroWelcomeView.Listener() {
            @Override public void onDone() {
              removeWelcomeView();
            }
          }
      );
    }
  }

  @Override public void share() {
    ShareUtil.showChooser(this, privateStore);
  }

  /**
   * Each step opens its editor for a result and passes the step along. The launch step instead
   * switches the store online directly.
   */
  @Override public void onContinueClicked(OnboardingStep step) {
    MixpanelHelper.track(this, "Onboarding: Continue",
       MixpanelHelper.createOnboardingParam(privateStore, step.getKey()));
    switch (step.getKey()) {
      case KEY_STEP_SHOP_INFO:
        startActivityForResult(StoreSettingsActivity.createIntent(this, privateStore.getId(), step),
           REQUEST_STEP_SHOP_INFO);
        break;
      case KEY_STEP_PRODUCT:
        startActivityForResult(MerchantProductActivity.createInstance(this, privateStore.getId(),
           privateStore.getCurrency(), step), REQUEST_STEP_PRODUCT);
        break;
      case KEY_STEP_SHIPPING:
        startActivityForResult(StoreShippingEditActivity.createInstance(this, privateStore.getId(),
           null, step), REQUEST_STEP_SHIPPING);
        break;
      case KEY_STEP_LAUNCH:
        launchStore();
        break;
      default:
        break;
    }
  }

  /**
   * Only records analytics for edited steps. The rows are refreshed by onResume, which the
   * platform calls after this callback.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case REQUEST_STEP_SHOP_INFO:
        if (resultCode == 4475) {
          MixpanelHelper.track(this, "Onboarding: Edit Step",
             MixpanelHelper.createOnboardingParam(privateStore, KEY_STEP_SHOP_INFO));
        }
        break;
      case REQUEST_STEP_PRODUCT:
        if (resultCode == RESULT_OK) {
          MixpanelHelper.track(this, "Onboarding: Edit Step",
             MixpanelHelper.createOnboardingParam(privateStore, KEY_STEP_PRODUCT));
        }
        break;
      case REQUEST_STEP_SHIPPING:
        if (resultCode == RESULT_OK) {
          MixpanelHelper.track(this, "Onboarding: Edit Step",
             MixpanelHelper.createOnboardingParam(privateStore, KEY_STEP_SHIPPING));
        }
        break;
      default:
        break;
    }
  }

  /**
   * A progress dialog covers the request that puts the store online.
   */
  private void launchStore() {
    final ElletorProgressDialog dialog = ElletorProgressDialog.showLoading(this, null);
    MerchantApiHelper
       .updateStoreOnlineStatus(this, privateStore.getId(), true, new Callback<PrivateStore>() {
         @Override public void success(PrivateStore store, Response response) {
           ElletorProgressDialog.safeDismissDialog(dialog);
           // The store is re-read from UserManager rather than taken from the callback argument.
           // The steps that follow switch the screen to the launched layout with a congratulations
           // row and request its data.
           privateStore = UserManager.getInstance().getPrivateStore(privateStore.getId());
           showCongrats = true;
           setupRecyclerView();
           createViewHolders();
           loadData();
         }

         // On failure the store stays as it was and the onboarding rows remain.
         @Override public void failure(RetrofitError error) {
           ElletorProgressDialog.safeDismissDialog(dialog);
           Toast.makeText(HomeShopActivity.this, R.string.error_something_went_wrong,
              Toast.LENGTH_SHORT).show();
         }
       });
  }
}
