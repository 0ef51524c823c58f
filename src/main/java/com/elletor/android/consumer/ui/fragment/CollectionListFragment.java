/*
 * Shows one collection's items as a paged grid or list and loads further pages as the user scrolls
 * to the end or pulls to refresh. Requests go out through CollectionManager, and results come back
 * as ItemsForCollectionEvent on the bus, which is registered only between onResume and onPause.
 * The handler keeps only events for this collection's id and appends their items by page number.
 * The Paginator is shared by every fetch path and its loading flag keeps requests from
 * overlapping. The fragment also reports the running vertical scroll to a host activity that
 * implements ScrollListener, and sends item taps and follow taps on to other screens, going
 * through login first when no user is signed in.
 */
package com.elletor.android.consumer.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.elletor.android.LoginActivity;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.DiscoverApiHelper;
import com.elletor.android.api.event.ItemsForCollectionEvent;
import com.elletor.android.consumer.manager.CollectionManager;
import com.elletor.android.consumer.ui.adapter.CollectionRecyclerAdapter;
import com.elletor.android.consumer.ui.holder.CollectionStoreViewHolder;
import com.elletor.android.consumer.ui.holder.CollectionUserViewHolder;
import com.elletor.android.discover.model.Collection;
import com.elletor.android.discover.model.CollectionItem;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.MyProfileManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Product;
import com.elletor.android.model.Store;
import com.elletor.android.model.User;
import com.elletor.android.profile.ProfileActivity;
import com.elletor.android.storefronts.ProductsExplorerActivity;
import com.elletor.android.storefronts.StorefrontActivity;
import com.elletor.android.ui.dialog.RateDialogFragment;
import com.elletor.android.ui.listener.OnScrollReachedEndListener;
import com.elletor.android.ui.view.GridItemDecoration;
import com.elletor.android.util.Paginator;

/**
 * Implements the adapter's Listener, so every tap the adapter reports on a product, store or user
 * comes back to the methods below.
 */
public class CollectionListFragment extends Fragment implements CollectionRecyclerAdapter.Listener {

    /**
     * Intent extra key for a store waiting to be followed; promptLoginForFollow writes it into the
     * login intent and onActivityResult reads it back.
     */
    public static final String STORE_TO_FOLLOW = "STORE_TO_FOLLOW";
    private static final String USER_TO_FOLLOW = "USER_TO_FOLLOW";
    private static final String ARGUMENT_COLLECTION_KEY = "ARGUMENT_COLLECTION_KEY";

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private CollectionRecyclerAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ScrollListener scrollListener;
    private int columnCount;
    /**
     * Running total of every dy reported to the scroll listener; scrollUp sets it to 0 and the
     * posted runnable in onCreateView seeds it from getScrollY.
     */
    private int overallScroll = 0;

    private Paginator paginator = new Paginator();

    private Collection collection;

    /**
     * Host activities implement this to get the fragment's total vertical offset rather than the
     * per-event delta.
     */
    public interface ScrollListener {
        void onScrolled(RecyclerView recyclerView, int scrollY);
    }

    /**
     * The collection travels in the arguments Bundle because onAttach reads it from there; a
     * fragment built without that key has no collection, and onCreateView and the event handler
     * dereference it.
     */
    public static CollectionListFragment newInstance(Collection collection) {

        CollectionListFragment fragment = new CollectionListFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGUMENT_COLLECTION_KEY, collection);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Read here, before onCreateView, because view setup branches on the collection's type.
        collection = getArguments().getParcelable(ARGUMENT_COLLECTION_KEY);

        // If the activity does not implement ScrollListener the field stays null and scroll
        // reports are skipped.
        if (activity instanceof ScrollListener) {
            scrollListener = (ScrollListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so scroll callbacks that arrive after detach do not reach the old activity.
        scrollListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_collection_list, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // Product-only and user collections get padding on all four sides; other collections keep
        // the layout's padding.
        if (collection.isProductOnly() || collection.isUser()) {
            int padding = getResources().getDimensionPixelSize(R.dimen.padding_default);
            recyclerView.setPadding(padding, padding, padding, padding);
        }

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.elletor_yellow));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull calls clear on the paginator and then fetchNextPage, so the refresh goes
                // through the same guards as any other fetch.
                swipeRefreshLayout.setRefreshing(true);
                paginator.clear();
                fetchNextPage();
            }
        });

        // Product-only collections take their column count from resources; every other type uses
        // one column. getScrollY divides by this value.
        columnCount = collection.isProductOnly() ?
                getResources().getInteger(R.integer.productGridColumns) : 1;

        layoutManager = new GridLayoutManager(getActivity(), columnCount);

        if (collection.isProductOnly()) {
            recyclerView.addItemDecoration(new GridItemDecoration(
                    getResources().getDimensionPixelSize(R.dimen.padding_default)));
        }

        recyclerView.setLayoutManager(layoutManager);

        adapter = new CollectionRecyclerAdapter(collection, this);
        recyclerView.setAdapter(adapter);

        // Reaching the end asks for the next page; the guard in fetchNextPage turns repeated end
        // callbacks during a load into no-ops.
        OnScrollReachedEndListener scrollReachedEndListener
                = new OnScrollReachedEndListener(recyclerView, layoutManager) {
            @Override
            public void onReachedEnd() {
                fetchNextPage();
            }
        };

        recyclerView.addOnScrollListener(scrollReachedEndListener);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Example: scrolling down 30 and then 20 gives 50, and scrolling back up 10 gives
                // 40.
                overallScroll = overallScroll + dy;

                if (scrollListener != null) {
                    scrollListener.onScrolled(recyclerView, overallScroll);
                }
            }
        });

        // default scroll
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // Runs after the view is laid out, so the estimate can use real child positions; a
                // zero offset is not reported.
                overallScroll = getScrollY();
                if (scrollListener != null && overallScroll != 0) {
                    scrollListener.onScrolled(recyclerView, overallScroll);
                }
            }
        });

        return rootView;
    }

    /**
     * Increments the page before the request, so the number sent is always the one after the last
     * asked for. The result arrives later as a bus event, and only the first page turns the
     * spinner on.
     */
    private void fetchNextPage() {
        if (!paginator.isStopped() && !paginator.isLoading()) {
            paginator.incrementPage();
            paginator.setLoading(true);

            if (paginator.getPage() == 1) {
                setRefreshing(true);
            }

            // Results are ordered by the first entry of COLLECTION_ORDER_BY.
            CollectionManager.getInstance().getCollectionItems(
                    getActivity(),
                    collection.getId(),
                    collection.needAuth(),
                    paginator.getPage(),
                    DiscoverApiHelper.COLLECTION_ORDER_BY[0],
                    null,
                    false
            );
        }
    }

    private void setRefreshing(final boolean refreshing) {
        // Posted to the view's queue, so the change runs after the current call stack rather than
        // immediately.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(refreshing);
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After a login started by a follow tap, the pending store or user is followed with a null
        // holder, which makes the follow methods redraw the whole adapter.
        if (requestCode == LoginActivity.REQUEST_LOGIN_FOR_FAVORITE
                && resultCode == LoginActivity.RESULT_LOGGED_IN) {
            if (data.hasExtra(STORE_TO_FOLLOW)) {
                Store store = data.getParcelableExtra(STORE_TO_FOLLOW);
                if (store != null) {
                    onFollowClick(null, store);
                }
            } else if (data.hasExtra(USER_TO_FOLLOW)) {
                User user = data.getParcelableExtra(USER_TO_FOLLOW);
                if (user != null) {
                    onFollowUserClick(null, user);
                }
            }
        }
    }

    /**
     * Estimates the scroll offset from the first visible view: padding + row index × that view's
     * height − its top. Example: padding 16, columnCount 2, position 5, height 300, top −40 gives
     * 16 + 2×300 + 40 = 656. Rows above it are assumed to be as tall as this view.
     */
    private int getScrollY() {
        int scroll = 0;

        // No layout manager exists before onCreateView, so the offset is 0.
        if (layoutManager == null) {
            return scroll;
        }

        int firstVisibleItemPosition;

        // A negative position, which happens when nothing is laid out, and any exception from the
        // lookup both give 0.
        try {
            firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            if (firstVisibleItemPosition < 0) {
                return scroll;
            }
        } catch (Exception e) {
            return scroll;
        }

        View firstVisibleView = layoutManager.findViewByPosition(firstVisibleItemPosition);

        final int offsetTop = recyclerView.getPaddingTop()
                + firstVisibleItemPosition / columnCount * firstVisibleView.getHeight()
                - firstVisibleView.getTop();

        scroll = offsetTop;

        return scroll;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before the fetch so that a result delivered while the fragment is resumed
        // reaches the handler.
        BusProvider.getInstance().register(this);

        // Every resume calls fetchNextPage, so a new page is requested unless pagination is
        // stopped or a load is in flight.
        fetchNextPage();

    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onCollectionItemsReceived(ItemsForCollectionEvent event) {
        // The bus is shared, so events for other collections are ignored.
        if (!event.getCollectionId().equals(collection.getId())) {
            return;
        }

        if (event.isSuccess()) {
            paginator.setLoading(false);
            setRefreshing(false);
            // Items are passed with their page number so the adapter knows which page they belong
            // to.
            adapter.addItems(event.getItems(), event.getPage());
            // An empty page stops pagination, so the isStopped check blocks later fetchNextPage
            // calls.
            if (event.getItems().isEmpty()) {
                paginator.stop();
            }
        } else {
            // On failure the page counter is stepped back so the same page is requested next time,
            // and loading is cleared so fetchNextPage can retry it.
            paginator.reversePageForRetry();
            paginator.setLoading(false);
            setRefreshing(false);
        }
    }

    /**
     * Takes plain string events and redraws the adapter only when the event's kind matches content
     * this collection holds.
     */
    @Subscribe
    public void getUpdates(String event) {
        if ((event.equalsIgnoreCase("EVENT_FOLLOWED_STORES")
                && collection.contains("stores"))
                || (event.equalsIgnoreCase("EVENT_FOLLOWED_USERS")
                && collection.contains("users"))
                || (event.equalsIgnoreCase("EVENT_LIKED_PRODUCTS")
                && collection.contains("products"))) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the running total to 0 because the list jumps back to its first item.
     */
    public void scrollUp() {
        if (recyclerView != null) {
            overallScroll = 0;
            recyclerView.scrollToPosition(0);
        }
    }


    @Override
    public void onClick(CollectionItem collectionItem, Product product) {

        // Logs the open in analytics before starting the next screen.
        MixpanelHelper.track(getActivity(), "Collection: Open Item",
                MixpanelHelper.getCollectionItemParam(collectionItem, collection));
        Intent intent = ProductsExplorerActivity.createInstance(getActivity(), product);
        // Started through the activity rather than the fragment, so no result comes back here.
        getActivity().startActivity(intent);
    }

    @Override
    public void onClick(CollectionItem collectionItem, Store store) {

        MixpanelHelper.track(getActivity(), "Collection: Open Item",
                MixpanelHelper.getCollectionItemParam(collectionItem, collection));
        Intent intent = StorefrontActivity.createInstance(getActivity(), store);
        startActivity(intent);
    }

    @Override
    public void onStoreClick(CollectionItem collectionItem, String storeId) {

        MixpanelHelper.track(getActivity(), "Collection: Open Item",
                MixpanelHelper.getCollectionItemParam(collectionItem, collection));
        Intent intent = StorefrontActivity.createInstance(getActivity(), storeId);
        startActivity(intent);
    }

    @Override
    public void onFollowClick(CollectionStoreViewHolder viewHolder, Store store) {
        // A missing user is sent to login; the store is then followed when the login result comes
        // back.
        if (!UserManager.getInstance().hasUser()) {
            promptLoginForFollow(store);
            return;
        }

        // With a holder, the follower count goes up by one and the icon is updated in place.
        // Coming back from login, the holder is null and the whole list is redrawn instead.
        MyProfileManager.get().followStore(getActivity(), store.getId(), "Collection");
        if (viewHolder != null) {
            store.setFollowers(store.getFollowers() + 1);
            viewHolder.updateFavoriteIcon(store, true);
        } else {
            adapter.notifyDataSetChanged();
        }

        // The follow-store rating event key is used for both store and user follows.
        RateDialogFragment.show(getActivity(), "RATE_EVENT_FOLLOW_STORE_EVENT", false);
    }

    @Override
    public void onFollowUserClick(CollectionUserViewHolder viewHolder, User user) {
        if (!UserManager.getInstance().hasUser()) {
            promptLoginForFollow(user);
            return;
        }

        // The toggle returns the new follow state, and the icon is set from that value.
        boolean isFavorite =
                MyProfileManager.get().toggleFollowUser(getActivity(), user.getId(), "Collection");
        if (viewHolder != null) {
            viewHolder.updateFollowIcon(isFavorite);
        } else {
            adapter.notifyDataSetChanged();
        }

        RateDialogFragment.show(getActivity(), "RATE_EVENT_FOLLOW_STORE_EVENT", false);
    }

    @Override
    public void onClick(CollectionItem collectionItem, User user) {
        // The profile screen gets the collection id as its source id.
        Intent intent = ProfileActivity.createIntent(getActivity(), user,
                6544, collection.getId());
        startActivity(intent);
    }

    /**
     * Stores a light copy of the store under STORE_TO_FOLLOW. Because the login starts from this
     * fragment, its result comes back to onActivityResult here.
     */
    private void promptLoginForFollow(final Store store) {
        Intent loginIntent = LoginActivity.createLoginIntentFrom(getActivity(),
                LoginActivity.FROM_FOLLOW);
        loginIntent.putExtra(STORE_TO_FOLLOW, Store.createLight(store));
        startActivityForResult(loginIntent, LoginActivity.REQUEST_LOGIN_FOR_FAVORITE);
        getActivity().overridePendingTransition(R.anim.in_slide_from_bottom, R.anim.out_scale_down);
    }

    /**
     * The user is put in the intent as it is, with no light copy, under USER_TO_FOLLOW.
     */
    private void promptLoginForFollow(final User user) {
        Intent loginIntent = LoginActivity.createLoginIntentFrom(getActivity(),
                LoginActivity.FROM_FOLLOW);
        loginIntent.putExtra(USER_TO_FOLLOW, user);
        startActivityForResult(loginIntent, LoginActivity.REQUEST_LOGIN_FOR_FAVORITE);
        getActivity().overridePendingTransition(R.anim.in_slide_from_bottom, R.anim.out_scale_down);
    }
}
