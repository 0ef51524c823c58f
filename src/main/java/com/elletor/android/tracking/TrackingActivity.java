/*
 * Shows the tracking details of the order identified by a token as a RecyclerView of cards. Each
 * onResume registers on the Otto bus and asks TrackingManager for the tracking. A matching
 * TrackingsEvent then rebuilds the card list, and a matching StoreEvent supplies the Store that
 * the cards and onShowStore use. An OrderTokenNotFoundEvent swaps the list for an empty view, and
 * that flag is kept across recreation. Refresh state comes from TrackingManager's loading flag for
 * the token, and pull-to-refresh is allowed only while the app bar is fully expanded.
 */
package com.elletor.android.tracking;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.event.StoreEvent;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.inbox.model.Colors;
import com.elletor.android.model.Store;
import com.elletor.android.storefronts.StorefrontActivity;
import com.elletor.android.storefronts.StorefrontManager;
import com.elletor.android.tracking.api.event.OrderTokenNotFoundEvent;
import com.elletor.android.tracking.api.event.TrackingsEvent;
import com.elletor.android.tracking.model.OrderTracking;
import com.elletor.android.tracking.model.order.Order;
import com.elletor.android.tracking.ui.holder.CheckpointsViewHolder;
import com.elletor.android.tracking.ui.holder.OrderPlacedViewHolder;
import com.elletor.android.tracking.ui.holder.OrderShippedViewHolder;
import com.elletor.android.tracking.ui.holder.ShippingStatusViewHolder;
import com.elletor.android.tracking.ui.holder.TrackingCardViewHolder;
import com.elletor.android.ui.adapter.StableIdAdapter;
import com.elletor.android.util.ScrollFlagUtil;
import com.elletor.android.util.ToolbarUtil;

import java.util.ArrayList;

public class TrackingActivity extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener, SwipeRefreshLayout.OnRefreshListener,
        CheckpointsViewHolder.Listener, OrderShippedViewHolder.Listener {

    private static final String ORDER_TOKEN = "ORDER_TOKEN";
    private static final String TITLE = "TITLE";
    private static final String COLORS = "COLORS";

    /**
     * Key under which the not-found flag is saved, so a recreated activity shows the empty view
     * again without waiting for a new event.
     */
    private static final String TOKEN_NOT_FOUND = "TOKEN_NOT_FOUND";

    private AppBarLayout appBarLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private Adapter adapter;
    private View viewEmpty;
    private TextView txtEmpty;

    private OrderTracking orderTracking;
    private Store store;
    private String orderToken;
    private String title;
    /**
     * Rebuilt from scratch on every loaded tracking; null until the first load, which getItemCount
     * treats as zero cards.
     */
    private ArrayList<Card> cards;
    /**
     * True only when the activity starts without saved state, and passed as the second argument of
     * every onResume load request.
     */
    private boolean initialRefresh;
    private boolean tokenNotFound;

    public static Intent createInstance(Context context, String orderToken) {
        // With no title or colors, the toolbar title comes from the order once it loads and the
        // default toolbar colors stay.
        return createInstance(context, orderToken, null, null);
    }

    public static Intent createInstance(Context context, String orderToken, String title, Colors colors) {
        Intent i = new Intent(context, TrackingActivity.class);
        i.putExtra(TrackingActivity.ORDER_TOKEN, orderToken);
        i.putExtra(TrackingActivity.TITLE, title);
        i.putExtra(TrackingActivity.COLORS, colors);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (savedInstanceState != null) {
            tokenNotFound = savedInstanceState.getBoolean(TOKEN_NOT_FOUND, false);
        }

        orderToken = getIntent().getStringExtra(ORDER_TOKEN);
        title = getIntent().getStringExtra(TITLE);

        // Set the status bar and toolbar color from the colors passed through the intent
        Colors colors = getIntent().getParcelableExtra(COLORS);
        if (colors != null && colors.hasRefinedColor()) {
            setupToolbarColors(colors.getParsedRefinedColor());
        }

        txtEmpty = (TextView) findViewById(R.id.txtEmpty);
        // The empty view is the parent of txtEmpty, so the whole container is shown or hidden
        // together.
        viewEmpty = (View) txtEmpty.getParent();
        viewEmpty.setVisibility(View.GONE);

        View spinner = findViewById(R.id.spinner);
        spinner.setVisibility(View.GONE);

        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new Adapter();
        recyclerView.setAdapter(adapter);

        // Scroll flags are set once here, while the list is still empty, and recomputed after each
        // content change.
        initialRefresh = savedInstanceState == null;
        updateScrollFlags();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // A title passed in the intent is applied here; onOrderTrackingLoaded sets the order's own
        // title only when none was passed.
        if (title != null) {
            ToolbarUtil.setToolbarTitle(toolbar, title);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(TOKEN_NOT_FOUND, tokenNotFound);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        appBarLayout.addOnOffsetChangedListener(this);

        // Reapplies the saved not-found flag before loading, so the correct view is visible right
        // away.
        setTokenNotFound(tokenNotFound);

        TrackingManager.getInstance().getOrderTracking(orderToken, initialRefresh);
        // Reads whether TrackingManager is still loading this token, so the spinner reflects a
        // request already running as well as the one just started.
        updateSwipeRefreshRefreshing();
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
        appBarLayout.removeOnOffsetChangedListener(this);
    }

    private void updateSwipeRefreshRefreshing() {
        boolean refreshing = TrackingManager.getInstance().isLoadingOrder(orderToken);
        setSwipeRefreshRefreshing(refreshing);
    }

    private void setSwipeRefreshRefreshing(final boolean refreshing) {
        // Posted to the layout's message queue so the change runs after the view is laid out,
        // rather than directly during onResume or an event callback.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(refreshing);
            }
        });
    }

    private void setupToolbarColors(int refinedColor) {
        toolbar.setBackgroundColor(refinedColor);
        toolbar.setTitleTextColor(getResources().getColor(R.color.black));

        // Window.setStatusBarColor exists only from Lollipop on, so older devices keep their
        // default status bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Colors.getDarkerColor(refinedColor));
        }
    }

    @Subscribe
    public void onTrackingsEvent(TrackingsEvent event) {
        // Events for other tokens are ignored. Only non-cached results update the refresh
        // indicator; a cached result is shown without touching it.
        if (TextUtils.equals(orderToken, event.getOrderToken())) {
            if (!event.isCached()) {
                updateSwipeRefreshRefreshing();
            }
            if (event.isSuccess()) {
                onOrderTrackingLoaded(event.getOrderTracking());
            } else {
                // A failure gives a no-connection snackbar when the device is offline, and
                // otherwise a generic error snackbar.
                if (!ApiUtil.hasInternetConnection(this)) {
                    LogHelper.logNoConnectionSnackbar(recyclerView);
                } else {
                    Snackbar.make(recyclerView, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Subscribe
    public void onOrderTokenNotFoundEvent(OrderTokenNotFoundEvent event) {
        if (TextUtils.equals(orderToken, event.getOrderToken())) {
            updateSwipeRefreshRefreshing();
            setTokenNotFound(true);
        }
    }

    /**
     * Saves the flag for onSaveInstanceState and shows either the empty view with the not-found
     * text or the refresh layout holding the list, never both.
     */
    private void setTokenNotFound(boolean tokenNotFound) {
        this.tokenNotFound = tokenNotFound;
        if (tokenNotFound) {
            txtEmpty.setText(R.string.tracking_order_not_found);
            viewEmpty.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);
        } else {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            viewEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the cards in a fixed order: an optional shipping-status card, optional checkpoints,
     * optional order-shipped, then always order-placed. The header image goes only on the first
     * card that is not the shipping-status card. For example, with checkpoints and shipped both
     * shown, checkpoints gets the header and the other two do not. With no shipped card and no
     * checkpoints, order-placed gets it. If the tracking has no order, the list stays empty.
     */
    private void onOrderTrackingLoaded(OrderTracking orderTracking) {
        cards = new ArrayList<>();
        this.orderTracking = orderTracking;
        Order order = orderTracking.getOrder();
        if (order != null) {
            // The store is requested while none is cached or while the tracking has a non-empty
            // store id. The answer arrives later through onStoreEvent.
            if (store == null || !TextUtils.isEmpty(orderTracking.getStoreId())) {
                StorefrontManager.get().getStore(this, order.getStoreId(), false);
            }
            if (orderTracking.hasColors()) {
                setupToolbarColors(orderTracking.getRefinedColor(this));
            }
            if (title == null) {
                String titleTxt = order.getTitle(this);
                ToolbarUtil.setToolbarTitle(toolbar, titleTxt);
            }
            boolean shouldDisplayHeaderImage = true;
            if (orderTracking.shouldShowErrorCard()) {
                cards.add(new ShippingStatus());
            }
            if (orderTracking.shouldShowCheckpointsCard()) {
                cards.add(new Checkpoints(shouldDisplayHeaderImage));
                shouldDisplayHeaderImage = false;
            }
            if (orderTracking.shouldShowOrderShippedCard()) {
                cards.add(new OrderShipped(shouldDisplayHeaderImage));
                shouldDisplayHeaderImage = false;
            }
            cards.add(new OrderPlaced(shouldDisplayHeaderImage));
        }
        notifyDataSetChanged();
    }

    /**
     * Every change to the card list or the store goes through here, so the scroll flags are
     * recomputed whenever the content changes.
     */
    private void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
        updateScrollFlags();
    }

    private void updateScrollFlags() {
        ScrollFlagUtil.updateLinearScrollFlags(recyclerView, toolbar, AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
                AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
    }

    @Subscribe
    public void onStoreEvent(StoreEvent event) {
        // Only a store whose id matches the loaded tracking is kept; any store event before the
        // first tracking loads is ignored.
        if (orderTracking != null && TextUtils.equals(event.getStoreId(), orderTracking.getStoreId())) {
            store = event.getStore();
            notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh always passes true here, unlike onResume, which passes initialRefresh.
        TrackingManager.getInstance().getOrderTracking(orderToken, true);
    }

    @Override
    public void onExpandCheckpoints(View aView) {
        // Expanding checkpoints changes the list height, so all cards are rebound and the scroll
        // flags are recomputed.
        notifyDataSetChanged();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Only an offset of 0, meaning a fully expanded app bar, allows pull-to-refresh; any
        // collapse disables it so a downward drag can expand the bar first.
        swipeRefreshLayout.setEnabled(verticalOffset == 0);
    }

    @Override
    public void onShowStore() {
        // Does nothing until a matching StoreEvent has supplied the store.
        if (store != null) {
            startActivity(StorefrontActivity.createInstance(this, store));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Each card type has its own view type and stable id (1 to 4) and appears at most once per
     * build, so a view type identifies exactly one card and the ids stay unique.
     */
    private class Adapter extends StableIdAdapter<TrackingCardViewHolder> {

        @Override
        public TrackingCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The holder comes from the first card with the requested view type; if none matches,
            // null is returned.
            TrackingCardViewHolder holder = null;
            for (Card card : cards) {
                if (card.getViewType() == viewType) {
                    holder = card.createViewHolder(parent);
                    break;
                }
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(TrackingCardViewHolder holder, int position) {
            // Every holder is bound with the same tracking and store (which may still be null),
            // plus its card's own header flag.
            holder.bind(orderTracking, store, cards.get(position).shouldDisplayHeaderImage());
            // The listener is set again on each bind, because holders are recycled.
            if (holder instanceof CheckpointsViewHolder) {
                CheckpointsViewHolder viewHolder = (CheckpointsViewHolder) holder;
                viewHolder.setListener(TrackingActivity.this);
            }  else if (holder instanceof OrderShippedViewHolder) {
                OrderShippedViewHolder viewHolder = (OrderShippedViewHolder) holder;
                viewHolder.setListener(TrackingActivity.this);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return cards.get(position).getViewType();
        }

        @Override
        public int getItemCount() {
            return cards != null ? cards.size() : 0;
        }

        @Override
        public String getId(int position) {
            return String.valueOf(cards.get(position).getItemId());
        }
    }

    /**
     * Describes one tracking card; in every implementation the view type and the item id hold the
     * same number.
     */
    private interface Card {

        boolean shouldDisplayHeaderImage();

        int getViewType();

        long getItemId();

        TrackingCardViewHolder createViewHolder(ViewGroup parent);
    }

    /**
     * Has no header flag to pass in; it never shows the header image.
     */
    private static class ShippingStatus implements Card {

        public ShippingStatus() {
        }

        @Override
        public boolean shouldDisplayHeaderImage() {
            return false;
        }

        @Override
        public int getViewType() {
            return 3;
        }

        @Override
        public long getItemId() {
            return 3L;
        }

        @Override
        public ShippingStatusViewHolder createViewHolder(ViewGroup parent) {
            return new ShippingStatusViewHolder(parent);
        }
    }

    private static class Checkpoints implements Card {

        private boolean shouldDisplayHeaderImage;

        public Checkpoints(boolean shouldDisplayHeaderImage) {
            this.shouldDisplayHeaderImage = shouldDisplayHeaderImage;
        }

        @Override
        public boolean shouldDisplayHeaderImage() {
            return shouldDisplayHeaderImage;
        }

        @Override
        public int getViewType() {
            return 4;
        }

        @Override
        public long getItemId() {
            return 4L;
        }

        @Override
        public CheckpointsViewHolder createViewHolder(ViewGroup parent) {
            return new CheckpointsViewHolder(parent);
        }
    }

    private static class OrderPlaced implements Card {

        private boolean shouldDisplayHeaderImage;

        public OrderPlaced(boolean shouldDisplayHeaderImage) {
            this.shouldDisplayHeaderImage = shouldDisplayHeaderImage;
        }

        @Override
        public boolean shouldDisplayHeaderImage() {
            return shouldDisplayHeaderImage;
        }

        @Override
        public int getViewType() {
            return 1;
        }

        @Override
        public long getItemId() {
            return 1L;
        }

        @Override
        public OrderPlacedViewHolder createViewHolder(ViewGroup parent) {
            return new OrderPlacedViewHolder(parent);
        }
    }

    private static class OrderShipped implements Card {

        private boolean shouldDisplayHeaderImage;

        public OrderShipped(boolean shouldDisplayHeaderImage) {
            this.shouldDisplayHeaderImage = shouldDisplayHeaderImage;
        }

        @Override
        public boolean shouldDisplayHeaderImage() {
            return shouldDisplayHeaderImage;
        }

        @Override
        public int getViewType() {
            return 2;
        }

        @Override
        public long getItemId() {
            return 2L;
        }

        @Override
        public OrderShippedViewHolder createViewHolder(ViewGroup parent) {
            return new OrderShippedViewHolder(parent);
        }
    }
}
