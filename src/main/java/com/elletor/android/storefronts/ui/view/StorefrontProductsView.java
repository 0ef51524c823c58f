/*
 * A titled grid section that shows a list of products with an optional load-more or view-all
 * button, a loader and an empty-state label. Every constructor runs init, which inflates the
 * layout and builds the grid, so setup can be called once the view exists. The public setup
 * overloads all end in setup(products, showLoadMore, showViewAll): a plain list shows no button,
 * the view-all form also changes the column count, and the module form takes the load-more choice
 * and the empty state from a StoreProductsModule. The adapter receives the products later, through
 * a posted Runnable, while the buttons and loader update at once. Tapping a product posts an
 * OpenProductRequestEvent on the shared bus.
 */
package com.elletor.android.storefronts.ui.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.model.Product;
import com.elletor.android.storefronts.event.OpenProductRequestEvent;
import com.elletor.android.storefronts.model.StoreProductsModule;
import com.elletor.android.ui.adapter.StableIdAdapter;
import com.elletor.android.ui.view.GridItemDecoration;

import java.util.ArrayList;

public class StorefrontProductsView extends FrameLayout {

    public static final int ID = 1480;
    /**
     * Column count read by the adapter to size each cell; init sets it from resources and the
     * view-all setup overload can replace it.
     */
    private int spanCount;

    public StorefrontProductsView(Context context) {
        super(context);
        init();
    }

    public StorefrontProductsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StorefrontProductsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // View
    private RecyclerView recyclerView;
    private Adapter adapter;
    private GridLayoutManager layoutManager;

    private int spacing;

    private Button loadMore;
    private Button viewAll;
    private TextView title;
    private TextView txtEmpty;
    private View loader;

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_storefront_products_grid, this, true);
        // Full width with wrapped height, given as RecyclerView params so the section can sit as
        // an item of a RecyclerView.
        setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // recyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        // With nested scrolling off, the grid does not scroll on its own inside a scrolling
        // parent.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(false);
        // Seeds the span count from resources; the adapter divides the measured width by this
        // value.
        spanCount = getResources().getInteger(R.integer.storefront_products_column);
        layoutManager = new GridLayoutManager(getContext(), spanCount);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);

        // cell spacing
        spacing = getResources().getDimensionPixelSize(R.dimen.storefront_products_divider);
        recyclerView.addItemDecoration(new GridItemDecoration(spacing));

        // buttons, title, empty label and loader
        loadMore = (Button)findViewById(R.id.btnLoadMore);
        viewAll = (Button)findViewById(R.id.btnViewAll);
        title = (TextView)findViewById(R.id.txtTitle);
        txtEmpty = (TextView)findViewById(R.id.txtEmpty);
        loader = findViewById(R.id.loader);
    }

    public void setup(String title, ArrayList<Product> products) {
        this.title.setText(title);
        // A plain list gets neither button.
        setup(products, false, false);
    }

    private ViewAllListener viewAllListener;
    /**
     * The layout manager's span count is changed too, so the columns and the cell width from
     * onBindViewHolder stay in step.
     */
    public void setup(String title, ArrayList<Product> products, ViewAllListener listener, int spanCount) {
        viewAllListener = listener;
        this.title.setText(title);
        this.spanCount = spanCount;
        layoutManager.setSpanCount(spanCount);
        setup(products, false, true);
        viewAll.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                // The listener is read from the field at click time, so a later call that replaces
                // viewAllListener also changes who gets the click.
                viewAllListener.onViewAll();
            }
        });
    }

    private LoadMoreListener loadMoreListener;
    /**
     * The module is captured for the click handler, so each load-more tap reports the module given
     * here.
     */
    public void setup(String title, final StoreProductsModule module, LoadMoreListener listener) {
        loadMoreListener = listener;
        this.title.setText(title);
        setup(module);
        loadMore.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                // The button stays disabled with the loading text until a later setup call reaches
                // setupButtons, which resets it.
                loadMore.setEnabled(false);
                loadMore.setText(getResources().getString(R.string.label_loading));
                loadMoreListener.onLoadMore(module);
            }
        });
    }

    // Setup
    public void setup(final ArrayList<Product> products, boolean showLoadMoreButton, boolean showViewAllButton) {
        // The adapter update is deferred to the view's message queue, while setupButtons below
        // runs at once, so the buttons can show the new state before the grid does.
        post(new Runnable() {
            @Override public void run() {
                adapter.setProducts(products);
            }
        });
        setupButtons(products, showLoadMoreButton, showViewAllButton);
    }

    private void setupButtons(ArrayList<Product> products, boolean showLoadMoreButton, boolean showViewAllButton) {
        // The setup overloads pass at most one true flag; a direct call with both set throws
        // instead of showing two buttons.
        if (showLoadMoreButton && showViewAllButton) {
            throw new IllegalStateException("It's a bad idea to show both buttons");
        }
        // Restores the label and enabled state that a load-more click changed.
        loadMore.setText(getResources().getString(R.string.action_load_more));
        loadMore.setEnabled(true);

        // An empty list is treated as still loading: the loader shows and load-more is hidden.
        if (products.isEmpty()) {
            loader.setVisibility(View.VISIBLE);
            loadMore.setVisibility(View.GONE);
            viewAll.setVisibility(View.GONE);
            viewAll.setVisibility(showViewAllButton ? View.VISIBLE : View.GONE);
        }
        else {
            loader.setVisibility(View.GONE);
            loadMore.setVisibility(showLoadMoreButton && !products.isEmpty() ? View.VISIBLE : View.GONE);
            viewAll.setVisibility(showViewAllButton && !products.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Showing the empty label also hides the loader, so the two never appear together.
     */
    private void setupEmpty(boolean showEmpty, String empty) {
        txtEmpty.setText(empty);
        txtEmpty.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
        if (showEmpty){
            loader.setVisibility(View.GONE);
        }
    }

    public void setup(StoreProductsModule module) {
        setup(module.getLimitedProducts(), module.showMore(), false);
        // The empty message appears only when there are no products and the module has either
        // loaded everything or failed; for example, an empty list that is neither loaded nor
        // failed keeps the loader and hides the label.
        setupEmpty((module.getLimitedProducts().isEmpty() && (module.isLoadedAll() || module.hasFailed())), getResources().getString(R.string.empty_product));
    }

    /**
     * Item ids come from each product's id through StableIdAdapter.
     */
    public class Adapter extends StableIdAdapter<ProductViewHolder> {
        private ArrayList<Product> products = new ArrayList<>();

        @Override public String getId(int position) {
            return products.get(position).getId();
        }

        @Override public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ProductViewHolder(new ProductView(parent.getContext()));
        }

        @Override public void onBindViewHolder(ProductViewHolder holder, final int position) {
            // Positions past the list end bind nothing and leave the holder as it was.
            if(products.size() > position) {
                final Product product = products.get(position);
                // The cell width is the measured width split evenly, e.g. 1080 px over 3 columns
                // gives 360 px; the decoration spacing is not subtracted.
                int width = (int)(1f * getMeasuredWidth() / spanCount);
                holder.productView.setProduct(product, width);
                holder.productView.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View view) {
                        // The bound position goes out with the event, and the second argument is
                        // left null.
                        BusProvider.getInstance().post(new OpenProductRequestEvent(product, null, position));
                    }
                });
            }
        }

        @Override public int getItemCount() {
            return products == null ? 0 : products.size();
        }

        /**
         * Copies the input into a new list and drops duplicates by equals, keeping the first one
         * in order, so later changes to the caller's list do not reach the grid.
         */
        protected void setProducts(ArrayList<Product> products) {
            this.products = new ArrayList<>();
            if (products.isEmpty()) {
                notifyDataSetChanged();
            } else {
                for (Product product : products) {
                    if (!this.products.contains(product)) {
                        this.products.add(product);
                    }
                }
                notifyDataSetChanged();
            }
        }
    }

    // View holder
    public class ProductViewHolder extends RecyclerView.ViewHolder {

        ProductView productView;

        public ProductViewHolder(View view) {
            super(view);
            productView = (ProductView)view;
        }
    }

    // Listeners
    public interface LoadMoreListener {
        void onLoadMore(StoreProductsModule module);
    }

    public interface ViewAllListener {
        void onViewAll();
    }
}
