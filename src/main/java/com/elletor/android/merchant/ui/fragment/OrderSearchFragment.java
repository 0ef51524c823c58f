/*
 * Lists a store's orders in a searchable recycler list and sends both plain loads and text queries
 * to the OrderManager singleton, whose results come back as Otto bus events. newInstance packs the
 * store id, an optional seed list and an optional starting query into the fragment arguments, and
 * onAttach reads the store id and seed list back. The first fetchObjects call shows the seed list
 * without any request and then clears it. Later calls page by creation date, while doQuery pages
 * search results by id. Events for another store, or loads of another type, are dropped, and
 * tapping a row hides the keyboard and opens that order.
 */
package com.elletor.android.merchant.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.elletor.android.merchant.MerchantOrderActivity;
import com.elletor.android.merchant.MerchantSearchOrderActivity;
import com.elletor.android.merchant.api.event.OrdersEvent;
import com.elletor.android.merchant.api.event.OrdersQuery;
import com.elletor.android.merchant.manager.OrderManager;
import com.elletor.android.merchant.ui.holder.order.OrderViewHolder;
import com.elletor.android.tracking.model.order.Order;
import com.elletor.android.ui.fragment.SearchFragment;
import com.elletor.android.util.KeyboardUtil;

import java.util.ArrayList;

public class OrderSearchFragment extends SearchFragment<Order> implements
        OrderViewHolder.ClickListener {

    /**
     * Passed to both OrderManager requests in place of the limit argument they receive, and also
     * caps the seed list; getLimit reports the same value to the base class.
     */
    private final static int LIMIT = 20;

    /**
     * Package-visible so OrdersFragment can write its store id under the same argument key.
     */
    final static String STORE_ID = "STORE_ID";
    private final static String INIT_ORDERS = "INIT_ORDERS";

    private String storeId;
    private ArrayList<Order> initOrders;

    public static OrderSearchFragment newInstance(String storeId) {
        return newInstance(storeId, null, null);
    }

    public static OrderSearchFragment newInstance(String storeId, String initQuery) {
        return newInstance(storeId, null, initQuery);
    }

    public static OrderSearchFragment newInstance(String storeId, ArrayList<Order> initContents,
                                                  String initQuery) {
        OrderSearchFragment fragment = new OrderSearchFragment();

        Bundle args = new Bundle();
        args.putString(STORE_ID, storeId);
        // Only a non-empty seed list is stored, trimmed to at most LIMIT entries, e.g. 35 orders
        // become a new list of orders 0 to 19; copying into an ArrayList detaches it from the
        // subList view so it can be parcelled.
        if (initContents != null && !initContents.isEmpty()) {
            initContents = new ArrayList<>(initContents.subList(0,
                    Math.min(initContents.size(), LIMIT)));
            args.putParcelableArrayList(INIT_ORDERS, initContents);
        }
        // A null or empty query leaves INIT_QUERY out of the arguments entirely.
        if (!TextUtils.isEmpty(initQuery)) {
            args.putString("INIT_QUERY", initQuery);
        }
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        storeId = getArguments().getString(STORE_ID);
        // Yields null when no seed list was stored, which fetchObjects reads as nothing to seed.
        initOrders = getArguments().getParcelableArrayList(INIT_ORDERS);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the refresh spinner from OrderManager's loading state for this store and type,
        // so a load still running when the fragment comes back keeps showing as in progress.
        setSwipeRefreshLayoutRefreshing(OrderManager.getInstance().isLoadingOrders(storeId,
                getType()));
    }

    @Override
    public void fetchObjects(Context context, String cursor, int limit, boolean fullRefresh) {
        if (initOrders != null) {
            // The seed list is delivered once as a successful, non-full load; nulling the field
            // sends every later fetch to OrderManager.
            onObjectsLoaded(initOrders, true, false);
            initOrders = null;
        } else {
            Order mostRecentItem = getLastItem();
            // A full refresh or an empty list gives a null cursor, so loading starts from the top;
            // otherwise the last shown order's createdAt marks where the next page begins.
            String createdAtBefore = !fullRefresh && mostRecentItem != null ?
                    mostRecentItem.getCreatedAt() : null;
            OrderManager.getInstance().getStoreOrders(getActivity(), storeId, createdAtBefore,
                    LIMIT, getType(), fullRefresh);
        }
    }

    @Override
    public int getLimit() {
        return LIMIT;
    }

    @Override
    public String getIdForObject(Order order) {
        return order.getId();
    }

    @Override
    public Intent getFullSearchActivity() {
        return MerchantSearchOrderActivity.createInstance(getActivity(), storeId, getObjects(),
                getQuery());
    }

    @Override
    public boolean shouldDisplayAddNew() {
        return false;
    }

    @Override
    public boolean shouldHandleCheckedResult(ArrayList arrayList) {
        return false;
    }

    @Override
    public void doQuery(String query, int limit, boolean fullRefresh) {
        Order mostRecentItem = getLastQueryItem(query);
        // Search pages the same way, using the id of the last result already held for this query,
        // or null on a full refresh.
        String afterQueryId = !fullRefresh && mostRecentItem != null ? mostRecentItem.getId() :
                null;
        OrderManager.getInstance().queryStoreOrders(getActivity(), storeId, query, afterQueryId,
                LIMIT, fullRefresh);
    }

    @Subscribe
    public void onOrdersQuery(OrdersQuery event) {
        // Query results for other stores are ignored; no type check is made here.
        if (!TextUtils.equals(storeId, event.getStoreId())) {
            return;
        }
        onQueryLoaded(event.getQuery(), event.getOrders(), event.isSuccess(), event.isFullRefresh(),
                true);
    }

    @Subscribe
    public void onOrdersLoaded(OrdersEvent event) {
        handleOrdersEvent(event);
    }

    /**
     * Shared by both onOrdersLoaded handlers, since OrdersFragment re-declares the subscriber and
     * calls this.
     */
    void handleOrdersEvent(OrdersEvent event) {
        // Check type to avoid update on wrong fragments
        if (!TextUtils.equals(getStoreId(), event.getStoreId())
                || event.getType() != getType()) {
            // Plain search reports type -1, so it only accepts load events whose type is also -1.
            return;
        }
        onObjectsLoaded(event.getOrders(), event.isSuccess(), event.isFullRefresh());
    }

    public String getStoreId() {
        return storeId;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup, int viewType) {
        return new OrderViewHolder(viewGroup);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Order order, boolean isLastItem) {
        // Holders of any other class are left unbound.
        if (viewHolder instanceof OrderViewHolder) {
            ((OrderViewHolder) viewHolder).bindOrder(order, this);
        }
    }

    @Override
    public String getCollectionEmptyString() {
        return null;
    }

    // No type filter for plain search
    public int getType() {
        // ALL and INBOX in OrdersFragment are 0 and 1, so -1 never matches a tab's events.
        return -1;
    }

    @Override
    public int getViewType(int position) {
        return 4;
    }

    @Override
    public void onOrderClick(OrderViewHolder viewHolder, Order order) {
        // Hides the keyboard before leaving; the request code is the one OrdersFragment defines,
        // so both list kinds share it.
        KeyboardUtil.hideKeyboard(getActivity());
        Intent intent = MerchantOrderActivity.createInstance(getActivity(), storeId, order);
        startActivityForResult(intent, OrdersFragment.REQUEST_ORDER);
    }
}
