/*
 * Shows the product results for one search query in a paged grid and lets the user narrow them by
 * sort order, category and price range through a filter dialog. onCreateView builds the grid,
 * registers on the event bus and requests the first page. Scrolling near the end requests further
 * pages through fetchNewPage, and each response arrives later in onProductsReceived, which is
 * matched to this fragment by query. The Paginator's page number, loading flag and stopped flag
 * are shared by the request and response paths, so only one request runs at a time. Any filter
 * change clears the paginator and adapter and starts again from the first page.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.DiscoverApiHelper;
import com.elletor.android.api.event.SearchProductsEvent;
import com.elletor.android.consumer.ui.adapter.ProductsAdapter;
import com.elletor.android.discover.FilterHelper;
import com.elletor.android.discover.dialog.FilterDialogFragment;
import com.elletor.android.discover.model.CategoryFilter;
import com.elletor.android.discover.model.OrderBy;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.model.Product;
import com.elletor.android.storefronts.ProductsExplorerActivity;
import com.elletor.android.ui.holder.EmptyLabelViewHolder;
import com.elletor.android.ui.listener.OnScrollReachedEndListener;
import com.elletor.android.ui.view.GridItemDecoration;
import com.elletor.android.util.Paginator;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchProductsFragment extends Fragment implements ProductsAdapter.OnProductClickedListener {

  /**
   * Tag under which the filter dialog is shown in the activity's fragment manager.
   */
  private static final String FILTER_DIALOG = "FILTER_DIALOG";

  /**
   * Read from the arguments in onAttach. fetchNewPage does nothing while it is null, and
   * onProductsReceived uses it to skip responses for other searches.
   */
  private String query;

  private ProductsAdapter adapter;
  private Paginator paginator;
  private SwipeRefreshLayout swipeRefreshLayout;

  /**
   * Stays null until the first successful response that has no category filter, and is passed to
   * the dialog as it is.
   */
  private ArrayList<CategoryFilter> categoryFilters;

  // current filter
  private OrderBy currentOrder = DiscoverApiHelper.SEARCH_ORDER_BY[0];
  // null by default - meaning we do not filter to any particular category
  private String currentCategorySlug = null;
  /**
   * Price steps taken from the latest unfiltered response, and empty until then. A minimum index
   * of 0 or a maximum at the last index means that side of the range is open.
   */
  private long prices[] = new long[0];
  private int currentMinPriceIndex = 0;
  /**
   * -1 means no price steps are known yet, and fetchNewPage sends no maximum for it. Once prices
   * arrive it is set to the last index.
   */
  private int currentMaxPriceIndex = -1;

  /**
   * Stores the query in the arguments so it survives recreation; onAttach reads it back.
   */
  public static SearchProductsFragment newInstance(String query) {
    SearchProductsFragment instance = new SearchProductsFragment();
    Bundle args = new Bundle();
    args.putString("query", query);
    instance.setArguments(args);
    return instance;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    query = getArguments().getString("query");
  }

  @Override
  public void onResume() {
    super.onResume();

    // The adapter is null until the first onCreateView.
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }

  }

  @Override
  public void onDestroyView() {
    // Pairs with the register call in onCreateView, so bus events stop once the view is gone.
    BusProvider.getInstance().unregister(this);
    super.onDestroyView();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Keeps this instance, and so the filter fields, across activity recreation. The paginator and
    // adapter below are still rebuilt and the first page is fetched again each time the view is
    // created.
    setRetainInstance(true);

    View rootView = inflater.inflate(R.layout.fragment_base_recycler, container, false);

    setHasOptionsMenu(true);

    paginator = new Paginator();

    swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
    swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.elletor_yellow));

    RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

    adapter = new ProductsAdapter(2);

    final int columnCount = getResources().getInteger(R.integer.productGridColumns);
    GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnCount);
    // The placeholder at position 0 and the empty-state row span the full width; each product
    // takes one column.
    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        if (position == 0 && adapter.hasPlaceholder()) {
          return columnCount;
        }
        return adapter.isEmpty() ? columnCount : 1;
      }
    });

    int padding = getResources().getDimensionPixelSize(R.dimen.padding_default);
    recyclerView.addItemDecoration(new GridItemDecoration(padding, true));

    recyclerView.setLayoutManager(layoutManager);

    adapter.setOnProductClickedListener(this);

    OnScrollReachedEndListener scrollListener = new OnScrollReachedEndListener(recyclerView, layoutManager) {
      @Override
      public void onReachedEnd() {
        fetchNewPage();
      }
    };
    scrollListener.setVisibleThreshold(4);
    recyclerView.addOnScrollListener(scrollListener);

    recyclerView.setAdapter(adapter);

    // Registers before fetchResults so the response event can reach onProductsReceived.
    BusProvider.getInstance().register(this);

    fetchResults();

    return rootView;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    if (item.getItemId() == R.id.action_filter) {
      showFilterDialog();
      result = true;
    } else {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  private void showFilterDialog() {

    FilterDialogFragment.Listener listener = new FilterDialogFragment.Listener() {
      @Override
      public void onNewOrder(OrderBy order) {
        // Compares by key, so picking the current order again sends no new request.
        if (!currentOrder.getKey().equals(order.getKey())) {
          // Order changed
          MixpanelHelper.track(getActivity(), "Marketplace Category: Change Filter", MixpanelHelper.createFilterParams("Order", order.getKey()));

          currentOrder = order;
          // The paginator and adapter must be cleared before fetching, so the request starts at
          // the first page and old results are not mixed with new ones.
          paginator.clear();
          adapter.clear();
          fetchResults();
        }
      }

      @Override
      public void onCategoryClicked(CategoryFilter categoryFilter) {
        // A null slug means no category is chosen yet, so any click counts as a change.
        if (currentCategorySlug == null || !currentCategorySlug.equals(categoryFilter.getCategory().getSlug())) {
          currentCategorySlug = categoryFilter.getCategory().getSlug();

          MixpanelHelper.track(getActivity(), "Marketplace Category: Change Filter", MixpanelHelper.createFilterParams("Category", currentCategorySlug));

          paginator.clear();
          adapter.clear();
          fetchResults();

        }
      }

      @Override
      public void onNewPriceRange(int minPriceIndex, int maxPriceIndex) {
        if (currentMinPriceIndex != minPriceIndex || currentMaxPriceIndex != maxPriceIndex) {
          // Price range changed
          currentMinPriceIndex = minPriceIndex;
          currentMaxPriceIndex = maxPriceIndex;

          // For example, prices {0, 50, 100} with indices 1 and 2 is tracked as "50-100".
          MixpanelHelper.track(getActivity(), "Marketplace Category: Change Filter", MixpanelHelper.createFilterParams("Price", prices[minPriceIndex] + "-" + prices[maxPriceIndex]));

          paginator.clear();
          adapter.clear();
          fetchResults();
        }
      }
    };
    // The dialog receives the current state so it opens with the active filters already selected;
    // the listener above applies any changes.
    FilterDialogFragment dialogFragment = FilterDialogFragment.create(listener,
            categoryFilters, DiscoverApiHelper.SEARCH_ORDER_BY, currentOrder, prices,
            currentMinPriceIndex, currentMaxPriceIndex);
    dialogFragment.show(getActivity().getFragmentManager(), FILTER_DIALOG);
    MixpanelHelper.track(getActivity(), "Search: Open Filter");
  }

  /**
   * Marks as current only the filter whose slug matches, in the existing list, so categoryFilters
   * must already be set by an earlier response.
   */
  private void setupCategoryFilters(String filterCategorySlug) {
    for (CategoryFilter categoryFilter : this.categoryFilters) {
      categoryFilter.setCurrent(categoryFilter.getCategory().getSlug().equals(filterCategorySlug));
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.filter, menu);
  }

  @Override
  public void onProductClicked(Product product, int position, View view) {
    trackOpenProduct(product, position);

    launchProductView(product);
  }

  private void launchProductView(Product product) {
    Intent launchProductIntent = ProductsExplorerActivity.createInstance(getActivity(), product);
    getActivity().startActivity(launchProductIntent);
  }

  /**
   * put is the only source of JSONException; the error is logged and whatever was added is still
   * tracked.
   */
  private void trackOpenProduct(Product product, int index) {
    JSONObject productJson = new JSONObject();
    try {
      productJson.put("Term", query);
      productJson.put("Product ID", product.getId());
      productJson.put("Product Index", index);
      productJson.put("Store ID", product.getStoreId());
    }
    catch (JSONException e) {
      e.printStackTrace();
    }
    MixpanelHelper.track(getActivity(), "Search: Open Product", productJson);
  }

  @Subscribe
  public void onProductsReceived(SearchProductsEvent event) {
    // A case-insensitive match on the query decides whether this response belongs to this search;
    // other responses are ignored.
    if (query.equalsIgnoreCase(event.getQuery())) {

      swipeRefreshLayout.setRefreshing(false);
      // we use this swipeRefreshLayout only for the initial loading. we don't need to show it again after pagination
      swipeRefreshLayout.setEnabled(false);
      // The loading flag is cleared on success and on failure, so a later scroll can request a
      // page again.
      paginator.setLoading(false);

      if (event.isSuccess()) {
        // A response without a category filter carries the full category list to rebuild from. A
        // filtered one only moves the current mark within the existing list.
        if (TextUtils.isEmpty(event.getFilterCategorySlug())) {
          categoryFilters = FilterHelper.prepareCategories(event.getCategories(), currentCategorySlug);
        } else {
          setupCategoryFilters(event.getFilterCategorySlug());
        }

        if (event.getMinPrice() == -1 && event.getMaxPrice() == -1) {
          // no price filter was applied to this request
          this.prices = FilterHelper.preparePrices(event.getPricePercentiles());
          // preparePrices can actually return null here
          if (this.prices != null) {
            // The default selection becomes the full range, because the last index is sent as no
            // maximum.
            this.currentMaxPriceIndex = this.prices.length - 1;
          }
        }

        adapter.addProducts(event.getProducts());
        // An empty page means there are no more results to load.
        if (event.getProducts().isEmpty()) {
          paginator.stop();
        }

        // The empty state shows only when no more pages remain and nothing was loaded; otherwise
        // it is removed.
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

  /**
   * The spinner is turned on only for the first page and filter changes; scroll-triggered fetches
   * call fetchNewPage directly.
   */
  private void fetchResults() {
    if (swipeRefreshLayout != null) {
      swipeRefreshLayout.setRefreshing(true);
    }
    fetchNewPage();
  }

  private void fetchNewPage() {
    // Nothing is sent when the fragment is detached, there is no query, paging has stopped, or a
    // request is already running.
    if (getActivity() != null &&
        query != null &&
        !paginator.isStopped() &&
        !paginator.isLoading()) {

      // The page is advanced before the request; onProductsReceived rolls it back with reversePage
      // if the request fails.
      paginator.incrementPage();
      paginator.setLoading(true);

      long minPrice;
      if (currentMinPriceIndex == 0) {
        // -1 tells the api that there is no minimum price filter
        minPrice = -1;
      } else {
        minPrice = prices[currentMinPriceIndex];
      }
      long maxPrice;
      // The maximum index -1 (no prices yet) or the last index, shown as its price "+", both mean
      // no upper limit.
      if (currentMaxPriceIndex == (prices.length - 1)|| currentMaxPriceIndex == -1) {
        // -1 tells the api that there is no maximum price filter
        maxPrice = -1;
      } else {
        maxPrice = prices[currentMaxPriceIndex];
      }
      // Example: prices {0, 50, 100, 200}, minimum index 1, maximum index 3 sends minPrice 50 and
      // maxPrice -1.
      DiscoverApiHelper.searchProducts(getActivity(), query, String.valueOf(paginator.getPage()),
              currentOrder, currentCategorySlug, minPrice, maxPrice);
    }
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
