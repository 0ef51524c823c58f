/*
 * Shows one store category's products in a grid that loads page by page through the event bus.
 * newInstance packs the store id and category into arguments, onCreate reads them back, and
 * onCreateView builds the grid, its adapter and a fresh Paginator. fetchProducts advances the page
 * and marks it loading before asking StorefrontManager. onProductsReceived accepts only a result
 * for this store and category while a load is pending; it clears the list on page 1, stops paging
 * on an empty page and shows the empty text when nothing is held. Reaching the end of the scroll
 * and each resume drive further requests, and bus events arrive only between resume and pause.
 */
package com.elletor.android.storefronts.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.event.ProductsForStoreCategoryEvent;
import com.elletor.android.model.Product;
import com.elletor.android.model.StoreCategory;
import com.elletor.android.storefronts.StorefrontManager;
import com.elletor.android.storefronts.event.OpenProductRequestEvent;
import com.elletor.android.storefronts.ui.view.ProductView;
import com.elletor.android.ui.listener.OnScrollReachedEndListener;
import com.elletor.android.ui.view.GridItemDecoration;
import com.elletor.android.ui.widget.ElletorTextView;
import com.elletor.android.util.Paginator;

import java.util.ArrayList;

public class StorefrontCategoryFragment extends Fragment {

    private static final String ARG_CATEGORY = "ARG_CATEGORY";
    private static final String ARG_STORE_ID = "ARG_STORE_ID";
    private String storeId;
    private StoreCategory category;
    private Adapter adapter;
    /**
     * Holds the current page and the loading and stopped flags; it is recreated in onCreateView,
     * so a rebuilt view begins paging again with a new, empty adapter.
     */
    private Paginator paginator;
    /**
     * Column count from resources; besides the grid, onBindViewHolder divides the root width by it
     * to size product images.
     */
    private int spanCount;

    private SwipeRefreshLayout swipeRefreshLayout;
    private View root;
    private ElletorTextView emptyView;
    private View spinner;

    /**
     * Storing both values in the argument Bundle lets onCreate read them back whenever the
     * framework recreates the fragment.
     */
    public static StorefrontCategoryFragment newInstance(String storeId, StoreCategory storeCategory) {
        StorefrontCategoryFragment fragment = new StorefrontCategoryFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_CATEGORY, storeCategory);
        bundle.putString(ARG_STORE_ID, storeId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: the fragment was built with newInstance; otherwise getArguments() is null
        // here.
        category = getArguments().getParcelable(ARG_CATEGORY);
        storeId = getArguments().getString(ARG_STORE_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_storefront_category, container, false);
        paginator = new Paginator();

        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh is off, so new pages come only from scrolling to the end and from
        // onResume.
        swipeRefreshLayout.setEnabled(false);

        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);

        spanCount = getResources().getInteger(R.integer.productGridColumns);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridItemDecoration(getResources().getDimensionPixelSize(R.dimen.storefront_products_divider)));
        // End-of-list signals can fire repeatedly while scrolling; fetchProducts ignores them
        // while a page is loading or after paging has stopped, so they do not stack requests.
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
        // Registration follows the resume/pause pair, so results delivered while paused are not
        // received. The fetch on resume picks paging up again, and repeats the current page if its
        // request is still marked loading.
        BusProvider.getInstance().register(this);
        if (paginator.isLoading()) {
            StorefrontManager.get().getProductsFromCategory(getActivity(), storeId, category.getId(), paginator.getPage(), false);
        } else {
            fetchProducts();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    private void fetchProducts() {
        // The page is advanced before the loading flag is set and the request sent, so getPage()
        // already names the requested page; after page 2 arrives, the next call asks for page 3.
        if (!paginator.isStopped() && !paginator.isLoading()) {
            paginator.incrementPage();
            paginator.setLoading(true);
            StorefrontManager.get().getProductsFromCategory(getActivity(), storeId, category.getId(), paginator.getPage(), false);
        }
    }

    @Subscribe
    public void onProductsReceived(ProductsForStoreCategoryEvent event) {
        // The bus is shared, so results for other stores or categories are dropped, as is any
        // result that arrives when no request is marked loading.
        if (paginator.isLoading() && event.getStoreId().equals(storeId) && event.getCategoryId().equals(category.getId())) {
            paginator.setLoading(false);
            // A first page replaces whatever is held instead of appending to it; clear() does not
            // notify, and addProducts below does.
            if (event.getPage() == 1) {
                adapter.clear();
            }
            // An empty page ends paging, and every later fetchProducts call does nothing; the
            // empty list is still passed on so the adapter refreshes.
            if (event.getProducts().isEmpty()) {
                paginator.stop();
            }
            adapter.addProducts(event.getProducts());

            spinner.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // The empty text appears only when the adapter holds nothing, for example when page 1
            // comes back empty.
            if (adapter.getItemCount() <= 0) {
                showEmptyView();
            }
        }
    }

    private class Adapter extends RecyclerView.Adapter<ProductViewHolder> {

        private ArrayList<Product> products;

        @Override
        public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ProductViewHolder(new ProductView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(ProductViewHolder holder, final int position) {
            final Product product = products.get(position);
            // Each cell gets an equal share of the fragment's width; with a 1080 px root and 2
            // columns, images are 540 px wide. Before layout the root width is 0.
            int imageWidth = (int) (1.0f * root.getWidth() / spanCount);
            holder.productView.setProduct(product, imageWidth);
            holder.productView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured when the view is bound and is sent together with
                    // the product and this fragment's category.
                    BusProvider.getInstance().post(new OpenProductRequestEvent(product, category, position));
                }
            });
        }

        @Override
        public int getItemCount() {
            // products stays null until the first addProducts, so the grid shows no items until
            // then.
            return products == null ? 0 : products.size();
        }

        public void addProducts(ArrayList<Product> products) {
            if (this.products == null) {
                this.products = new ArrayList<>();
            }
            this.products.addAll(products);
            notifyDataSetChanged();
        }

        public void clear() {
            // Replaces the list without notifying; onProductsReceived calls addProducts right
            // after, which does notify.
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

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }
}
