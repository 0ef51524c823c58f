/*
 * Shows the store results for one search query in a paged grid and lets the user follow stores
 * from it. Pages are requested through fetchNewPage and arrive on the event bus in
 * onStoresReceived, with a Paginator shared by both to track the page, the in-flight request and
 * the end of results. Following needs a logged-in user. Otherwise the login screen opens for a
 * result, with the store id in the intent, and onActivityResult replays the follow after a
 * successful login.
 */
package com.elletor.android.discover.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.elletor.android.LoginActivity;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.DiscoverApiHelper;
import com.elletor.android.api.event.SearchStoresEvent;
import com.elletor.android.consumer.ui.adapter.StoresAdapter;
import com.elletor.android.consumer.ui.holder.StoreViewHolder;
import com.elletor.android.consumer.ui.view.MinimalStoreView;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.MyProfileManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Store;
import com.elletor.android.storefronts.StorefrontActivity;
import com.elletor.android.ui.holder.EmptyLabelViewHolder;
import com.elletor.android.ui.listener.OnScrollReachedEndListener;
import com.elletor.android.ui.view.GridItemDecoration;
import com.elletor.android.util.Paginator;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchStoresFragment extends Fragment implements StoreViewHolder.Listener {

  private String query;

  private StoresAdapter adapter;
  private SwipeRefreshLayout swipeRefreshLayout;

  private Paginator paginator;

  /**
   * The layout manager and list are kept as fields so followClicked can look up the visible view
   * holders.
   */
  private GridLayoutManager layoutManager;
  private RecyclerView recyclerView;

  public static SearchStoresFragment newInstance(String query) {
    SearchStoresFragment instance = new SearchStoresFragment();
    Bundle args = new Bundle();
    args.putString("query", query);
    instance.setArguments(args);
    return instance;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Read from the arguments set in newInstance; fetchNewPage does nothing while it is null.
    query = getArguments().getString("query");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Keeps this instance across activity recreation, while the paginator and adapter are rebuilt
    // here and the first page is fetched again.
    setRetainInstance(true);

    View rootView = inflater.inflate(R.layout.fragment_base_recycler, container, false);

    paginator = new Paginator();

    swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
    swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.elletor_yellow));

    recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

    int padding = getResources().getDimensionPixelSize(R.dimen.padding_default);
    recyclerView.setPadding(padding, 0, padding, 0);

    final int columnCount = getResources().getInteger(R.integer.profile_store_column);

    layoutManager = new GridLayoutManager(getActivity(), columnCount);
    // The placeholder at position 0, the total-count row at position 1 and the empty state span
    // the full width; each store takes one column.
    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        if (position == 0 && adapter.hasPlaceholder()) {
          return columnCount;
        } else if (position == 1 && adapter.hasTotalCount()) {
          return columnCount;
        }
        return adapter.isEmpty() ? columnCount : 1;
      }
    });

    int spacing = getResources().getDimensionPixelSize(R.dimen.padding_default);
    recyclerView.addItemDecoration(new GridItemDecoration(spacing));

    OnScrollReachedEndListener scrollListener = new OnScrollReachedEndListener(recyclerView, layoutManager) {
      @Override
      public void onReachedEnd() {
        fetchNewPage();
      }
    };
    scrollListener.setVisibleThreshold(2);
    recyclerView.addOnScrollListener(scrollListener);

    adapter = new StoresAdapter();
    adapter.setListener(this);

    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);

    // Registers before fetchResult so the first response reaches onStoresReceived.
    BusProvider.getInstance().register(this);

    fetchResult();

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }

  }

  @Override
  public void onDestroyView() {
    BusProvider.getInstance().unregister(this);
    super.onDestroyView();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // REQUEST_LOGIN_FOR_FAVORITE is the request code used in promptLoginToFollowStore. The follow
    // is replayed after login using the store id that was put into the login intent.
    if (requestCode == LoginActivity.REQUEST_LOGIN_FOR_FAVORITE && resultCode == LoginActivity.RESULT_LOGGED_IN) {
      // Passes a null view, so followClicked finds the store's row among the visible holders
      // instead.
      if (data.hasExtra("STORE_ID_TO_FOLLOW")) {
        String storeId = data.getStringExtra("STORE_ID_TO_FOLLOW");
        followClicked(storeId, null);
      }
    }

  }

  private void fetchResult() {
    if (swipeRefreshLayout != null) {
      swipeRefreshLayout.setRefreshing(true);
    }
    fetchNewPage();
  }

  /**
   * Nothing is sent when the fragment is detached, there is no query, paging has stopped, or a
   * request is already running.
   */
  private void fetchNewPage() {
    if (getActivity() != null &&
        query != null &&
        !paginator.isStopped() &&
        !paginator.isLoading()) {

      // The page is advanced before the request; onStoresReceived calls reversePage if the request
      // fails.
      paginator.incrementPage();
      paginator.setLoading(true);

      DiscoverApiHelper.searchStores(getActivity(), query, String.valueOf(paginator.getPage()));
    }
  }

  @Subscribe
  public void onStoresReceived(SearchStoresEvent event) {
    // Unlike the product search, the query must match exactly, case included.
    if (query.equals(event.getQuery())) {
      swipeRefreshLayout.setRefreshing(false);
      // we use this swipeRefreshLayout only for the initial loading. we don't need to show it again after pagination
      swipeRefreshLayout.setEnabled(false);
      // The loading flag is cleared on success and on failure, so the next scroll can fetch again.
      paginator.setLoading(false);

      if (event.isSuccess()) {
        adapter.addStores(event.getStores());

        // An empty page means there are no more results to load.
        if (event.getStores().isEmpty()) {
          paginator.stop();
        }
        // The empty state shows only when paging has stopped and no store was loaded.
        setEmptyView(paginator.isStopped() && adapter.isEmpty());

      } else {
        // Rollback page number
        paginator.reversePage();
      }

    }
  }

  private void setEmptyView(boolean shouldDisplay) {
    if (shouldDisplay) {
      // An empty query still shows the empty-state image, with a blank label.
      String emptyLabel = (TextUtils.isEmpty(query)) ? "" : getString(R.string.empty_search_store);
      adapter.setEmptyViewHolder(new EmptyLabelViewHolder(emptyLabel, R.drawable.search_empty_state));
    } else {
      adapter.setEmptyViewHolder(null);
    }
  }

  @Override
  public void followClicked(String storeId, MinimalStoreView minimalStoreView) {
    if (UserManager.getInstance().hasUser()) {
      // The toggle returns the new follow state, and the icon is updated to match it.
      boolean isFollowing = MyProfileManager.get().toggleFollowStore(getActivity(), storeId, "Related Store");
      if (minimalStoreView != null) {
        minimalStoreView.updateFollowIcon(isFollowing);
      } else {
        // Without a view, only the holders between the first and last visible positions are
        // checked. A row matches when its item view's tag equals the store id, so each tag must be
        // set.
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
          RecyclerView.ViewHolder storeViewHolder = recyclerView.findViewHolderForAdapterPosition(i);
          if (storeViewHolder != null && storeViewHolder instanceof StoreViewHolder) {
            if (storeViewHolder.itemView.getTag().equals(storeId)) {
              ((StoreViewHolder)storeViewHolder).storeView.updateFollowIcon(isFollowing);
            }
          }
        }
      }
    } else {
      promptLoginToFollowStore(storeId);
    }
  }

  /**
   * The store id travels in the login intent and comes back in the result data, where
   * onActivityResult reads it under the same request code.
   */
  private void promptLoginToFollowStore(String storeId) {
    Intent loginIntent = LoginActivity.createLoginIntentFrom(getActivity(), LoginActivity.FROM_FOLLOW);
    loginIntent.putExtra("STORE_ID_TO_FOLLOW", storeId);
    startActivityForResult(loginIntent, LoginActivity.REQUEST_LOGIN_FOR_FAVORITE);
    getActivity().overridePendingTransition(R.anim.in_slide_from_bottom, R.anim.out_scale_down);
  }

  @Override
  public void storeClicked(Store store) {
    openStore(store);
  }

  private void openStore(Store store) {
    trackOpenStore(store);
    Intent storefrontIntent = StorefrontActivity.createInstance(getActivity(), store);
    getActivity().startActivity(storefrontIntent);
  }

  /**
   * The JSON is tracked even if a put fails, with whatever fields were added before the error.
   */
  private void trackOpenStore(Store store) {
    JSONObject trackData = new JSONObject();
    try {
      trackData.put("Term", query);
      trackData.put("Store ID", store.getId());
    }
    catch (JSONException e) {
      e.printStackTrace();
    }
    MixpanelHelper.track(getActivity(), "Search: Open Store", trackData);
  }

  /**
   * Resets the results and paging without starting a new request; either field may be null before
   * the view exists.
   */
  public void clear() {
    if (adapter != null) {
      adapter.clear();
    }

    if (paginator != null) {
      paginator.clear();
    }
  }
}
