/*
 * Shows a store's products as a paged, sortable list built on SearchFragment. doQuery and
 * fetchObjects only send requests; the results come back as bus events (ProductsQuery,
 * ProductsEvent), which are filtered by store id and passed to the base class's onQueryLoaded and
 * onObjectsLoaded. bindProduct fills each row. Tapping a row opens the product editor for a
 * result, and onActivityResult then inserts or removes rows to match. The add button needs product
 * attribute types to be loaded first; if they are not, it raises addProduct, shows a progress
 * dialog and waits for the attribute-types event. A store id must be present in the arguments by
 * onAttach.
 */
package com.elletor.android.merchant.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.discover.ProductAttributeTypesIntentService;
import com.elletor.android.discover.ProductAttributeTypesManager;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.merchant.MerchantProductActivity;
import com.elletor.android.merchant.MerchantSearchProductsActivity;
import com.elletor.android.merchant.api.MerchantApiHelper;
import com.elletor.android.merchant.api.event.ProductsEvent;
import com.elletor.android.merchant.api.event.ProductsQuery;
import com.elletor.android.model.Product;
import com.elletor.android.storefronts.ui.view.PriceTextView;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.ui.fragment.SearchFragment;
import com.elletor.android.ui.widget.ElletorTextView;
import com.elletor.android.util.PicassoInstance;

import java.util.ArrayList;

/**
 * A fragment containing a list of Products in a given Store
 */
public class ProductsFragment extends SearchFragment<Product> {

    /**
     * Argument keys. ProductsPickerFragment writes its own "STORE_ID" under the same string, so
     * onAttach here also reads the picker's store id.
     */
    private static final String STORE_ID = "STORE_ID";
    private static final String STORE_CURRENCY = "STORE_CURRENCY";

    private String storeId;
    private String storeCurrency;
    private ElletorProgressDialog progressDialog;
    /**
     * Set when the add button is pressed before attribute types are loaded.
     * onProductAttributeTypesReceived clears it, so only the first event after that press opens
     * the editor, and other attribute-type events are ignored.
     */
    private boolean addProduct = false;

    /**
     * Page size, returned by getLimit and passed to both the query call and the fetch call.
     */
    private static final int LIMIT = 20;

    /**
     * Request codes that onActivityResult uses to tell which screen has returned.
     */
    public static final int REQUEST_PRODUCT = 10;
    public static final int REQUEST_PRODUCT_SEARCH = 11;

    public static ProductsFragment newInstance(String storeId, String storeCurrency) {
        ProductsFragment f = new ProductsFragment();
        f.setArguments(createArgs(storeId, storeCurrency));
        return f;
    }

    /**
     * Package-private so that ProductsSearchFragment builds the same arguments.
     */
    static Bundle createArgs(String storeId, String storeCurrency) {
        Bundle args = new Bundle();
        args.putString(STORE_ID, storeId);
        args.putString(STORE_CURRENCY, storeCurrency);
        return args;
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A missing store id fails as soon as the fragment attaches. A missing currency is allowed
        // and simply stays null.
        storeId = getArguments().getString(STORE_ID);
        if (storeId == null) {
            throw new IllegalArgumentException("no store id provided");
        }
        storeCurrency = getArguments().getString(STORE_CURRENCY);
    }

    @Override
    public void doQuery(String query, int offset, boolean fullRefresh) {
        // The helper needs an activity context, so a detached fragment skips the request. Results
        // arrive later through onProductsQuery.
        if (getActivity() != null) {
            MerchantApiHelper.queryStoreProducts(getActivity(), storeId, query, offset, null,
                    getLimit(), fullRefresh);
        }
    }

    @SuppressWarnings("unused") @Subscribe public void onProductsQuery(ProductsQuery event) {
        // Bus events reach every registered fragment, so results for other stores are dropped
        // here. TextUtils.equals also handles null ids.
        if (TextUtils.equals(storeId, event.getStoreId())) {
            onQueryLoaded(event.getQuery(), event.getProducts(), event.isSuccess(),
                    event.isFullRefresh(), event.isShouldLoadMore());
        }
    }

    @Override public String getCollectionEmptyString() {
        return getString(R.string.merchant_products_no_products);
    }

    /**
     * Plain listing without a search term (null filter). The base class supplies the offset for
     * paging, and the page size is getLimit.
     */
    @Override public void fetchObjects(Context context, String query, int offset, boolean fullRefresh) {
        MerchantStoreManager.getInstance()
                .getProductsWithStore(context, storeId, null, getLimit(), offset, true, fullRefresh);
    }

    @SuppressWarnings("unused") @Subscribe public void onProductsEvent(ProductsEvent event) {
        if (TextUtils.equals(storeId, event.getStoreId())) {
            onObjectsLoaded(event.getProducts(), event.isSuccess(), event.isFullRefresh());
        }
    }

    @Override public int getLimit() {
        return LIMIT;
    }

    @Override public String getIdForObject(Product object) {
        return object.getId();
    }

    /**
     * No separate full-search screen is returned here; search is reached through the options menu
     * instead.
     */
    @Override public Intent getFullSearchActivity() {
        return null;
    }

    @Override public boolean shouldHandleCheckedResult(ArrayList<Product> checked) {
        return false;
    }

    @Override public boolean shouldDisplayAddNew() {
        return false;
    }

    @Override public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return new ProductViewHolder(parent);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Product object, boolean last) {
        // Only ProductViewHolder instances are bound; any other holder type is left as it is.
        if (viewHolder instanceof ProductViewHolder) {
            ProductViewHolder pvh = (ProductViewHolder) viewHolder;
            bindProduct(pvh, object, last);
        }
    }

    protected void bindProduct(ProductViewHolder viewHolder, Product product, boolean last) {
        Context context = viewHolder.itemView.getContext();

        viewHolder.title.setText(product.getTitle());
        // The price uses the product's own currency, never shows the out-of-stock label, and is
        // drawn in black at full opacity.
        viewHolder.price.setSplitRule(0)
                .setDisplayedCurrency(product.getCurrency())
                .setNeverShowOutOfStock()
                .setPriceColor(getResources().getColor(R.color.black), 1.0f)
                .setup(product);

        // Products without an image get a grey placeholder, so a recycled row does not keep the
        // previous product's picture.
        if (product.hasImageUrl()) {
            PicassoInstance.with(context)
                    .load(product.getFirstImageUrl(435))
                    .into(viewHolder.image);
        } else {
            final ColorDrawable color = new ColorDrawable(getResources().getColor(R.color.grey_bg));
            viewHolder.image.setImageDrawable(color);
        }

        // Stock text appears only for products with at least one variation. INVISIBLE rather than
        // GONE keeps the row layout the same size.
        if (product.getVariations() == null || product.getVariations().size() <= 0) {
            viewHolder.stock.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.stock.setText(Product.getQuantityString(context, product));
            viewHolder.stock.setVisibility(View.VISIBLE);
        }

        // Only "published" and "unpublished" get an icon. Any other status clears the image, so a
        // recycled row shows no stale icon.
        if ("published".equals(product.getStatus())) {
            viewHolder.status.setImageResource(R.drawable.product_row_visible);
        } else if ("unpublished".equals(product.getStatus())) {
            viewHolder.status.setImageResource(R.drawable.product_row_invisible);
        } else {
            viewHolder.status.setImageDrawable(null);
        }

        // The divider is hidden under the last row only.
        viewHolder.divider.setVisibility(last ? View.GONE : View.VISIBLE);

        // The product tag lets onClick recognise a product row. The picker subclass replaces this
        // tag with its checkbox.
        viewHolder.itemView.setTag(product);
        viewHolder.itemView.setOnClickListener(this);
    }

    /**
     * A null product opens the editor for a new product, as the add button does.
     */
    Intent getProductIntent(Product product) {
        return MerchantProductActivity.createInstance(getActivity(), storeId, product,
                storeCurrency);
    }

    @Override public void onClick(View v) {
        if (getActivity() != null) {
            Object tag = v.getTag();
            // A view without a product tag is passed on to the base class.
            if (tag instanceof Product) {
                Intent intent = getProductIntent((Product) tag);
                startActivityForResult(intent, REQUEST_PRODUCT);
            } else {
                super.onClick(v);
            }
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK return carries the saved product, which is inserted; result code 11 carries
        // a product to remove. The "duplicate_product" extra is checked separately, so one return
        // can both update a row and add a copy.
        if (requestCode == REQUEST_PRODUCT) {
            if (resultCode == Activity.RESULT_OK) {
                Product product = data.getParcelableExtra("product");
                insertObject(product);
            } else if (resultCode == 11) {
                Product product = data.getParcelableExtra("product");
                removeObject(product);
            }
            if (data != null && data.hasExtra("duplicate_product")) {
                Product product =
                        data.getParcelableExtra("duplicate_product");
                insertObject(product);
            }
        } else if (requestCode == REQUEST_PRODUCT_SEARCH && resultCode == Activity.RESULT_OK) {
            invalidateObjects();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * All rows report the same view type.
     */
    @Override public int getViewType(int position) {
        return 4;
    }

    @Override public boolean shouldSupportSorting() {
        return true;
    }

    @Override public boolean shouldDisplayAddFab() {
        return true;
    }

    @Override public void onFabAddClick() {
        // The editor is opened at once only when attribute types are already loaded; otherwise the
        // service is started and the editor waits for its event.
        if (ProductAttributeTypesManager.get().isLoaded()) {
            startActivityForResult(getProductIntent(null), REQUEST_PRODUCT);
        } else {
            addProduct = true;
            showLoading();
            ProductAttributeTypesIntentService.update(getActivity());
        }
    }

    private void showLoading() {
        // Avoids stacking a second dialog when the add button is tapped again while loading.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ElletorProgressDialog.showLoading(getActivity(), null);
        }
    }

    private void hideLoading() {
        if (progressDialog != null) {
            ElletorProgressDialog.safeDismissDialog(progressDialog);
        }
        // Always cleared, so the next showLoading creates a new dialog.
        progressDialog = null;
    }

    @SuppressWarnings("unused") @Subscribe
    public void onProductAttributeTypesReceived(
            ProductAttributeTypesIntentService.ProductAttributeTypesEvent event) {
        if (addProduct) {
            addProduct = false;
            hideLoading();
            // A failed load shows a short error and does not open the editor.
            if (event.isSuccess()) {
                startActivityForResult(getProductIntent(null), REQUEST_PRODUCT);
            } else {
                Snackbar.make(getRecyclerView(), R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @Override public void onItemMoved(Context context, Product object, int from, int to) {
        // Moves that end where they started are not sent. The manager receives the new position
        // first, then the old one.
        if (from != to) {
            MerchantStoreManager.getInstance()
                    .setProductPosition(context, storeId, object.getId(), to, from);
        }
    }

    @Override public boolean shouldShowOptionsMenu() {
        return true;
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_icon, menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Search opens a separate screen for a result; an OK return triggers a reload in
            // onActivityResult.
            case R.id.search:
                Intent intent =
                        MerchantSearchProductsActivity.createInstance(getActivity(), storeId,
                                storeCurrency);
                startActivityForResult(intent, REQUEST_PRODUCT_SEARCH);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates item_row_product_edit and keeps references to its views. bindProduct never touches
     * checkBox; only the picker subclass shows and uses it.
     */
    static class ProductViewHolder extends RecyclerView.ViewHolder {
        ElletorTextView title;
        PriceTextView price;
        ElletorTextView stock;
        ImageView image;
        ImageView status;
        CheckBox checkBox;
        View divider;

        public ProductViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_row_product_edit, parent, false));
            title = (ElletorTextView) itemView.findViewById(R.id.txtTitle);
            price = (PriceTextView) itemView.findViewById(R.id.txtPrice);
            stock = (ElletorTextView) itemView.findViewById(R.id.txtStock);
            image = (ImageView) itemView.findViewById(R.id.imgProductImage);
            status = (ImageView) itemView.findViewById(R.id.imgProductVisible);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            divider = itemView.findViewById(R.id.divider);
        }
    }
}
