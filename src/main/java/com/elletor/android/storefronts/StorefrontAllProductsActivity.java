/*
 * Shows one store's products in a paged grid and opens a product when it is tapped. fetchProducts
 * asks StorefrontManager for the next page of 12 for the intent's store id. It runs on every
 * resume and whenever the list is scrolled to its end. Results arrive on the bus as
 * ProductsForStoreEvent and are appended to the inner Adapter. The Paginator that both paths share
 * allows one request at a time and ends paging after an empty page. Bus registration lasts from
 * onResume to onPause, and item taps come back through the bus to launchProduct.
 */
package com.elletor.android.storefronts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.event.ProductsForStoreEvent;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.model.Product;
import com.elletor.android.storefronts.event.OpenProductRequestEvent;
import com.elletor.android.storefronts.ui.view.ProductView;
import com.elletor.android.ui.listener.OnScrollReachedEndListener;
import com.elletor.android.ui.view.GridItemDecoration;
import com.elletor.android.ui.widget.ElletorTextView;
import com.elletor.android.util.Paginator;
import com.elletor.android.util.ToolbarUtil;

import java.util.ArrayList;

public class StorefrontAllProductsActivity extends AppCompatActivity {

    /**
     * Intent extra keys that createIntent writes and onCreate reads.
     */
    public static final String STORE_EXTRA_KEY = "STORE_EXTRA_KEY";
    public static final String STORE_NAME_EXTRA_KEY = "STORE_NAME_EXTRA_KEY";

    private String storeId;
    /**
     * Shared by fetchProducts and onProductsReceived; its loading flag is set before each request
     * and cleared when an event for this store arrives.
     */
    private Paginator paginator;

    private Adapter adapter;

    private SwipeRefreshLayout swipeRefreshLayout;

    private View spinner;
    private ElletorTextView emptyView;
    /**
     * Read from resources once and used both for the grid's column count and to size each cell in
     * onBindViewHolder.
     */
    private int spanCount;

    /**
     * The store id decides which ProductsForStoreEvent results this screen accepts; the name only
     * becomes the toolbar title.
     */
    public static Intent createIntent(Context context, String storeId, String storeName) {
        Intent productsIntent = new Intent(context, StorefrontAllProductsActivity.class);
        productsIntent.putExtra(STORE_EXTRA_KEY, storeId);
        productsIntent.putExtra(STORE_NAME_EXTRA_KEY, storeName);

        return productsIntent;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        storeId = getIntent().getStringExtra(STORE_EXTRA_KEY);

        // layout
        setContentView(R.layout.activity_products_grid);

        // toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, getIntent().getStringExtra(STORE_NAME_EXTRA_KEY));
        setSupportActionBar(toolbar);

        // paginator
        paginator = new Paginator();

        // list
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh stays off; the layout is still the width reference when grid cells are
        // sized.
        swipeRefreshLayout.setEnabled(false);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        spanCount = getResources().getInteger(R.integer.productGridColumns);
        final GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridItemDecoration(getResources().getDimensionPixelSize(R.dimen.storefront_products_divider)));
        // Reaching the end only asks for a page; fetchProducts ignores the call while a request is
        // pending or paging has stopped, so repeated end events do not stack requests.
        recyclerView.addOnScrollListener(new OnScrollReachedEndListener(recyclerView, layoutManager) {
            @Override public void onReachedEnd() {
                fetchProducts();
            }
        });
        spinner = findViewById(R.id.spinner);
        emptyView = (ElletorTextView) findViewById(R.id.txtEmpty);
        emptyView.setText(getString(R.string.empty_store_category));

        // The adapter starts with no list, and getItemCount reports 0 until the first addProducts.
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);

        // no connection snackbar
        if (!ApiUtil.hasInternetConnection(this)) {
            LogHelper.logNoConnectionSnackbar(recyclerView);
        }
    }

    @Override public void onResume() {
        super.onResume();

        BusProvider.getInstance().register(this);

        // Runs on every resume, not only the first, so coming back from a product screen requests
        // a further page unless one is loading or paging has stopped.
        fetchProducts();
    }

    @Override public void onPause() {
        super.onPause();

        BusProvider.getInstance().unregister(this);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Receives the tap events that the adapter posts, but only while registered between onResume
     * and onPause.
     */
    @Subscribe public void launchProduct(OpenProductRequestEvent event) {
        startActivity(ProductsExplorerActivity.createInstance(this, event.getProduct()));
    }

    /**
     * The page is advanced before the request is sent, and the loading flag stays set until
     * onProductsReceived sees a result for this store; after stop() nothing more is requested.
     */
    private void fetchProducts() {
        if (!paginator.isStopped() && !paginator.isLoading()) {
            paginator.incrementPage();
            paginator.setLoading(true);
            StorefrontManager.get().getStoreProducts(this, storeId, 12,
                                                     paginator.getPage(), false);
        }
    }

    /**
     * Results for other stores are ignored, and a failed event for this store clears the loading
     * flag so a later scroll or resume can request again.
     */
    @Subscribe public void onProductsReceived(ProductsForStoreEvent event) {
        if (!event.succeed() && event.getStoreId().equals(storeId)) {
            paginator.setLoading(false);
            // The failed page is asked again by the next fetch.
            paginator.reversePageForRetry();
        }
        if (event.succeed() && event.getStoreId().equals(storeId)) {
            paginator.setLoading(false);
            // A first-page result replaces the grid contents; clear() does not notify the view,
            // and the addProducts call below does.
            if (event.isFirstPage()) {
                adapter.clear();
            }

            // An empty page ends paging for good: if page 3 comes back empty, later scrolls and
            // resumes send nothing.
            if (event.getProducts().isEmpty()) {
                paginator.stop();
            }
            adapter.addProducts(event.getProducts());

            // Both views are hidden on every successful result, and the empty text returns only
            // when the adapter holds no items, for example after an empty first page.
            spinner.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            if (adapter.getItemCount() <= 0) {
                showEmptyView();
            }
        }
    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Holds the products of all loaded pages in arrival order; the list stays null until the first
     * addProducts, which getItemCount treats as empty.
     */
    private class Adapter extends RecyclerView.Adapter<ProductViewHolder> {

        private ArrayList<Product> products;

        @Override
        public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ProductViewHolder(new ProductView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(ProductViewHolder holder, final int position) {
            final Product product = products.get(position);
            // Each cell gets an equal share of the container's width: a 1080 px layout with 2
            // columns gives 540 px per product.
            int width = (int) (swipeRefreshLayout.getWidth() * 1.0f / spanCount);
            holder.productView.setProduct(product, width);
            holder.productView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Posts the product and its adapter position; this activity's launchProduct
                    // uses only the product.
                    BusProvider.getInstance().post(new OpenProductRequestEvent(product, null, position));
                }
            });
        }

        @Override public int getItemCount() {
            return products == null ? 0 : products.size();
        }

        public void addProducts(ArrayList<Product> products) {
            if (this.products == null) {
                this.products = new ArrayList<>();
            }
            this.products.addAll(products);
            notifyDataSetChanged();
        }

        /**
         * Swaps in an empty list without notifying, so it must be followed by addProducts or
         * another notify call to refresh the view.
         */
        public void clear() {
            products = new ArrayList<>();
        }
    }

    private class ProductViewHolder extends RecyclerView.ViewHolder {

        ProductView productView;

        public ProductViewHolder(View itemView) {
            super(itemView);
            productView = (ProductView) itemView;
        }
    }

}
