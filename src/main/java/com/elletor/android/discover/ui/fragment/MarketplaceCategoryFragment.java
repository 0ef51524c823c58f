/*
 * Shows a paged grid of products for one marketplace category, lets the user change sort order and
 * price range through a filter dialog, and opens subcategories or products in new activities.
 * fetchProducts asks CollectionManager for the next page with the current order and price bounds.
 * Answers come back on the Otto bus to the two @Subscribe handlers, which check the category and
 * pass the products to onProductsReceived, which appends them to the adapter. The Paginator is
 * shared state: its loading flag blocks overlapping requests, and its page number is checked
 * against each answer. A filter change clears the paginator and the adapter before fetching again.
 */
package com.elletor.android.discover.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.elletor.android.api.event.ItemsForCollectionEvent;
import com.elletor.android.api.event.ItemsForMarketplaceCategoryEvent;
import com.elletor.android.consumer.manager.CollectionManager;
import com.elletor.android.consumer.ui.view.SquareProductView;
import com.elletor.android.discover.FilterHelper;
import com.elletor.android.discover.MarketplaceCategoryActivity;
import com.elletor.android.discover.dialog.FilterDialogFragment;
import com.elletor.android.discover.model.CategoryFilter;
import com.elletor.android.discover.model.MarketplaceCategory;
import com.elletor.android.discover.model.OrderBy;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.ConfigManager;
import com.elletor.android.model.Product;
import com.elletor.android.storefronts.ProductsExplorerActivity;
import com.elletor.android.ui.listener.OnScrollReachedEndListener;
import com.elletor.android.ui.view.GridItemDecoration;
import com.elletor.android.ui.widget.ElletorTextView;
import com.elletor.android.util.Paginator;

import java.util.ArrayList;

public class MarketplaceCategoryFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the category and onAttach reads it back.
     */
    private static final String ARG_CATEGORY = "ARG_CATEGORY";

    /**
     * Fragment-manager tag under which the filter dialog is shown.
     */
    private static final String FILTER_DIALOG = "FILTER_DIALOG";

    private MarketplaceCategory category;

    // Pagination.
    private Paginator paginator;

    // UI.
    private View root;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Adapter adapter;
    /**
     * Grid column count from resources, also used by onBindViewHolder to divide the root width
     * into cell widths.
     */
    private int spanCount;
    private View spinner;
    private ElletorTextView emptyView;

    // Sorting and price filters
    private OrderBy currentOrder = DiscoverApiHelper.COLLECTION_ORDER_BY[0]; // starts with default, can be changed

    /**
     * Price breakpoints from FilterHelper.preparePrices, empty until the first matching category
     * answer; the two indices below point into this array.
     */
    private long[] prices  = new long[0];
    private int currentMinIndex = -1; // -1 until prices are received
    private int currentMaxIndex = -1; // -1 until prices are received

    public static MarketplaceCategoryFragment newInstance(MarketplaceCategory category) {
        MarketplaceCategoryFragment fragment = new MarketplaceCategoryFragment();

        // add category to arguments
        Bundle args = new Bundle();
        args.putParcelable(ARG_CATEGORY, category);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // onAttach runs before onCreateView and before the bus is registered in onResume, so
        // category is set before fetchProducts or the event handlers compare its id.
        category = getArguments().getParcelable(ARG_CATEGORY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_storefront_category, container, false);
        setHasOptionsMenu(true);

        // Initialize paginator.
        paginator = new Paginator();

        // Initialize SwipeRefreshLayout.
        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);
        // The refresh gesture is turned off; pages are requested from scrolling, resume and filter
        // changes instead.
        swipeRefreshLayout.setEnabled(false);

        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);

        // Products per row in the grid come from resources
        spanCount = getResources().getInteger(R.integer.productGridColumns);
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridItemDecoration(
                getResources().getDimensionPixelSize(R.dimen.storefront_products_divider)));

        // Scrolling near the end asks for the next page; fetchProducts returns at once while a
        // page is loading or after the paginator has stopped, so repeated scroll callbacks send no
        // duplicate requests.
        recyclerView.addOnScrollListener(new OnScrollReachedEndListener(recyclerView, layoutManager) {
            @Override
            public void onReachedEnd() {
                fetchProducts();
            }
        });

        spinner = root.findViewById(R.id.spinner);

        emptyView = (ElletorTextView) root.findViewById(R.id.txtEmpty);
        emptyView.setText(getString(R.string.empty_store_category));

        adapter = new Adapter();
        recyclerView.setAdapter(adapter);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering before the request means the answer event finds this fragment subscribed.
        BusProvider.getInstance().register(this);
        // Every resume asks for another page. A stopped paginator makes the call return without a
        // request. A page still marked loading may have been answered while paused, so it is asked
        // again; while the first request still runs, CollectionManager drops the repeat.
        if (paginator.isLoading()) {
            retryCurrentPage();
        } else {
            fetchProducts();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Responses that arrive while paused are never delivered; onResume asks for them again.
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Clears loading and steps the page back, so fetchProducts asks for the same page again.
     */
    private void retryCurrentPage() {
        // Loading must be cleared first, or fetchProducts would return at its isLoading check. The
        // page is then stepped back so incrementPage lands on it again. Example: page 3 loading,
        // reversed to 2, fetchProducts increments back to 3 and requests it.
        paginator.setLoading(false);
        paginator.reversePageForRetry();
        fetchProducts();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionHandled;

        // The filter action opens the dialog; every other item goes to the superclass.
        if (item.getItemId() == R.id.action_filter) {
            showSubcategoriesDialog();
            actionHandled = true;

        } else {
            actionHandled = super.onOptionsItemSelected(item);
        }

        return actionHandled;
    }

    private void showSubcategoriesDialog() {
        FilterDialogFragment.Listener filterDialogListener = new FilterDialogFragment.Listener() {
            @Override
            public void onNewOrder(OrderBy order) {
                // Orders are compared by key, so picking the active order does nothing. A new
                // order is tracked, then paginator and adapter are cleared before fetchProducts,
                // so the request starts over with an empty grid instead of appending to rows
                // sorted the old way.
                if (!currentOrder.getKey().equals(order.getKey())) {
                    MixpanelHelper.track(getActivity(), "Marketplace Category: Change Filter",
                            MixpanelHelper.createFilterParams("Order", order.getKey()));

                    currentOrder = order;
                    paginator.clear();
                    adapter.clear();
                    fetchProducts();
                }
            }

            @Override
            public void onCategoryClicked(CategoryFilter filter) {
                MixpanelHelper.track(getActivity(), "Marketplace Category: Change Filter",
                        MixpanelHelper.createFilterParams("Category", filter.getCategory().getSlug()));

                // A category picked in the dialog opens in its own activity; this fragment's list
                // and filters stay as they are.
                openSubCategory(filter.getCategory());
            }

            @Override
            public void onNewPriceRange(int selectedMinIndex, int selectedMaxIndex) {
                // Picking the same index pair does nothing; any change resets paging and the grid,
                // as with a new order.
                if (currentMinIndex != selectedMinIndex || currentMaxIndex != selectedMaxIndex) {
                    currentMinIndex = selectedMinIndex;
                    currentMaxIndex = selectedMaxIndex;

                    // Both sides check selectedMaxIndex against prices.length before indexing.
                    // Example: prices {0, 50, 100} with indices 1 and 2 gives "50-100"; with
                    // prices still empty it gives "?-?".
                    String filterValue = (selectedMaxIndex < prices.length ? prices[selectedMinIndex] : "?") + "-" + (selectedMaxIndex < prices.length ? prices[selectedMaxIndex] : "?");
                    MixpanelHelper.track(getActivity(), "Marketplace Category: Change Filter",
                            MixpanelHelper.createFilterParams("Price", filterValue));

                    paginator.clear();
                    adapter.clear();
                    fetchProducts();
                }
            }
        };

        // The dialog gets the full order list, the current order, the breakpoints and the selected
        // indices, so it can show the current state.
        FilterDialogFragment filterDialogFragment = FilterDialogFragment.create(filterDialogListener,
                prepareCategoryFilters(), DiscoverApiHelper.COLLECTION_ORDER_BY, currentOrder, prices, currentMinIndex, currentMaxIndex);
        filterDialogFragment.show(getActivity().getFragmentManager(), FILTER_DIALOG);

        MixpanelHelper.track(getActivity(), "Marketplace Category: Open Filter");
    }

    private void openSubCategory(MarketplaceCategory subCategory) {
        Intent intent = MarketplaceCategoryActivity.createInstance(getActivity(), subCategory);
        startActivity(intent);
    }

    /**
     * Builds one flat list of filter rows: ancestors, then this category, then its direct
     * subcategories. The second constructor argument counts up through the ancestors, the current
     * row gets the ancestor count and is flagged true, and every subcategory gets one more.
     * Example: two ancestors give 0 and 1, then 2 for this category, then 3 for each subcategory.
     */
    private ArrayList<CategoryFilter> prepareCategoryFilters() {
        ArrayList<CategoryFilter> categoryFilters = new ArrayList<>();

        // get hierarchical ancestry categories
        ArrayList<MarketplaceCategory> ancestryCategories = CollectionManager.getInstance().getMarketplaceCategoryHierarchy(category);
        for (int i = 0; i < ancestryCategories.size(); i++) {
            MarketplaceCategory ancestryCategory = ancestryCategories.get(i);

            CategoryFilter categoryFilter = new CategoryFilter(ancestryCategory, i);
            categoryFilters.add(categoryFilter);
        }

        // prepare selected category
        CategoryFilter selectedCategoryFilter = new CategoryFilter(category, ancestryCategories.size(), true);
        categoryFilters.add(selectedCategoryFilter);

        // prepare subcategories
        ArrayList<MarketplaceCategory> subCategories = CollectionManager.getInstance().getMarketplaceSubCategories(category);
        for (int i = 0; i < subCategories.size(); i++) {
            MarketplaceCategory subCategory = subCategories.get(i);

            CategoryFilter categoryFilter = new CategoryFilter(subCategory, ancestryCategories.size() + 1);
            categoryFilters.add(categoryFilter);
        }

        return categoryFilters;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.filter, menu);
    }

    /**
     * Moves to the next page, marks it loading and turns the selected indices into price bounds,
     * with -1 meaning no bound on that side.
     */
    private void fetchProducts() {
        if (paginator.isStopped() || paginator.isLoading()) {
            return;
        }

        // The page is incremented before the request, so paginator.getPage() names the page just
        // asked for, which onProductsReceived matches answers against.
        paginator.incrementPage();
        paginator.setLoading(true);

        final long priceGte;
        final long priceLte;

        // Index 0 is the lowest breakpoint, so it sets no lower bound, and -1 means prices are not
        // known yet. Example: prices {0, 50, 100, 200} with indices 1 and 2 send 50 and 100;
        // indices 0 and 3 send -1 and -1.
        if (currentMinIndex == 0 || currentMinIndex == -1) {
            priceGte = -1;
        } else {
            priceGte = prices[currentMinIndex];
        }

        // The last breakpoint is shown as its price "+", so it means no upper bound and sends -1.
        if (currentMaxIndex == prices.length - 1 || currentMaxIndex == -1) {
            priceLte = -1;
        } else {
            priceLte = prices[currentMaxIndex];
        }

        CollectionManager.getInstance().getMarketplaceCategoryItems(getActivity(), category.getId(), paginator.getPage(),
                currentOrder, priceGte, priceLte);
    }

    @SuppressWarnings("UnusedDeclaration")
    @Subscribe
    public void onCollectionProductsReceived(ItemsForCollectionEvent event) {
        // Collection answers carry a collection id, not a category id; ConfigManager maps it to a
        // category, and the answer is used only when that matches this fragment's category.
        String mappingCategoryId = ConfigManager.getInstance().findMappingCategoryId(event.getCollectionId());
        if (mappingCategoryId != null && mappingCategoryId.equals(category.getId())) {
            onProductsReceived(event.isSuccess(), event.getPage(), CollectionManager.getProducts(event.getItems()));
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    @Subscribe
    public void onCategoryProductsReceived(ItemsForMarketplaceCategoryEvent event) {
        // The bus delivers every category answer to every registered subscriber, so answers for
        // other categories are ignored here.
        if (event.getCategoryId().equals(category.getId())) {

            // Breakpoints are set once, from the first matching answer, whether or not it is a
            // collection. The range then spans all breakpoints, and later answers leave the user's
            // selection untouched.
            if (currentMaxIndex == -1) {
                prices = FilterHelper.preparePrices(event.getPricePercentiles());
                currentMinIndex = 0;
                currentMaxIndex = prices.length - 1;
            }
            //collections have their own event, so we pass it off
            if (!event.isCollection()) {
                onProductsReceived(event.isSuccess(), event.getPage(), event.getItems());
            }
        }
    }

    private void onProductsReceived(boolean isSuccess, int page, ArrayList<Product> products) {
        // Only the page currently requested is accepted; others belong to an earlier filter. The
        // current page, which CollectionManager dropped while that request ran, is asked again.
        if (page != paginator.getPage()) {
            if (paginator.isLoading()) {
                retryCurrentPage();
            }
            return;
        }
        // Loading is cleared before the success check, so this request no longer blocks a later
        // fetchProducts call.
        paginator.setLoading(false);

        // Reset when we reach first page.
        if (page == 1) {
            // A first page replaces what is shown rather than appending, so rows from before a
            // resume or a filter change are dropped.
            adapter.clear();
        }

        if (isSuccess) {
            // Stop when no more products are available.
            if (products.isEmpty()) {
                // After stop, fetchProducts sends no more requests. The empty list is still added,
                // so the spinner and empty view are updated below.
                paginator.stop();
            }

            adapter.addProducts(products);
            spinner.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            // Display no products message if we have no products at all
            if (adapter.getItemCount() <= 0) {
                showEmptyView();
            }
        }
    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    private void openProduct(Product product) {
        MixpanelHelper.track(getActivity(), "Marketplace Category: Open Item",
                MixpanelHelper.getProductParam(product.getId(), product.getStoreId()));

        Intent intent = ProductsExplorerActivity.createInstance(getActivity(), product);
        startActivity(intent);
    }

    /**
     * Keeps products in the order their pages arrived; the list is null until the first
     * addProducts or clear, which getItemCount treats as zero.
     */
    private class Adapter extends RecyclerView.Adapter<ProductViewHolder> {
        private ArrayList<Product> products;

        @Override
        public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SquareProductView productView = new SquareProductView(parent.getContext());
            return new ProductViewHolder(productView);
        }

        @Override
        public void onBindViewHolder(ProductViewHolder holder, int position) {
            final Product product = products.get(position);

            // Set dimens.
            int width = (int) (1f * root.getWidth() / spanCount);
            holder.productView.setProduct(product, width);

            // Holders are recycled, so the listener is set on every bind and captures the product
            // at this position.
            holder.productView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProduct(product);
                }
            });
        }

        @Override
        public int getItemCount() {
            return products == null ? 0 : products.size();
        }

        void addProducts(ArrayList<Product> newProducts) {
            if (products == null) {
                products = new ArrayList<>();
            }
            products.addAll(newProducts);
            // The whole data set is signalled as changed, so the grid redraws every cell after
            // each page.
            notifyDataSetChanged();
        }

        /**
         * Empties the list and notifies the RecyclerView.
         */
        public void clear() {
            products = new ArrayList<>();
            notifyDataSetChanged();
        }
    }

    /**
     * The cast relies on onCreateViewHolder always passing a SquareProductView as the item view.
     */
    private class ProductViewHolder extends RecyclerView.ViewHolder {
        SquareProductView productView;

        public ProductViewHolder(View itemView) {
            super(itemView);

            productView = (SquareProductView) itemView;
        }
    }
}
