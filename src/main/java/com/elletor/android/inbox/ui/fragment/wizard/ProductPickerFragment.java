/*
 * Lets a wizard step pick one published product of a store, either from a first page of results or
 * through search. loadData requests up to LIMIT published products for the store, and the answer
 * arrives as a ProductsEvent through Otto. Events for this store are passed to the base picker's
 * onDataLoaded or turn into a load error. Each row shows the title, a price summary and the first
 * product image. Selecting a product stores it on the ProductSelectStep, and a search result is
 * put at the top of the list.
 */
package com.elletor.android.inbox.ui.fragment.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.inbox.SearchProductsActivity;
import com.elletor.android.inbox.model.wizard.ProductSelectStep;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.merchant.api.event.ProductsEvent;
import com.elletor.android.model.Product;
import com.elletor.android.util.PicassoInstance;

import java.util.ArrayList;

public class ProductPickerFragment extends WizardPickerFragment<Product> {

    /**
     * loadData and the search screen use the same status so both list the same kind of product.
     */
    private static final String PRODUCT_STATUS = "published";
    /**
     * Page size of the initial request; only page 1 is requested here.
     */
    private static final int LIMIT = 20;

    /**
     * Request code used for the search screen and checked in onActivityResult.
     */
    private static final int REQUEST_PRODUCT = 101;

    public static ProductPickerFragment newInstance(final ProductSelectStep step, final String storeId) {
        ProductPickerFragment fragment = new ProductPickerFragment();
        Bundle args = new Bundle();
        args.putParcelable("STEP", step);
        args.putString("STORE_ID", storeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getModelType() {
        return Product.class.getSimpleName();
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.inbox_segment_select_product);
    }

    @Override
    public void loadData() {
        final String storeId = getStoreId();
        // With no store id nothing is requested, so no event follows and the list stays as it is.
        if (storeId != null) {
            MerchantStoreManager.getInstance().getProductsWithStore(getActivity(), getStoreId(), PRODUCT_STATUS, LIMIT, 1, true, false);
        }
    }

    @Override
    public String getId(Product model) {
        return model.getId();
    }

    @Override
    public void onBind(WizardPickerFragment.ViewHolder viewHolder, Product product) {
        final Context context = viewHolder.itemView.getContext();
        viewHolder.title.setText(product.getTitle());

        // The summary view is configured through chained setters and then filled from the product,
        // showing prices in the product's currency.
        viewHolder.summary.setSplitRule(0).setNeverShowOutOfStock()
                .setDisplayedCurrency(product.getCurrency())
                .setup(product);

        // Every row shows the image view, using the first image URL when there is one and a plain
        // grey drawable otherwise.
        viewHolder.imageView.setVisibility(View.VISIBLE);
        if (product.hasImageUrl()) {
            PicassoInstance.with(context).load(product.getFirstImageUrl(435)).into(viewHolder.imageView);

        } else {
            viewHolder.imageView.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.grey_bg)));
        }
    }

    @Override
    public String getEmptyString() {
        return getString(R.string.merchant_products_no_products);
    }

    @Override
    public void didSelect(final Product model) {
        ProductSelectStep step = (ProductSelectStep) getStep();
        step.setProduct(model);
    }

    @Subscribe
    public void onProductsEvent(ProductsEvent event) {
        // Events for other stores are ignored; TextUtils.equals also counts two null ids as equal.
        if (TextUtils.equals(getStoreId(), event.getStoreId())) {
            if (event.isSuccess()) {
                // No further filtering happens here, because the status filter is part of the
                // request.
                onDataLoaded(event.getProducts());
            } else {
                displayErrorLoad();
            }
        }
    }

    @Override
    public boolean hasSearch() {
        return true;
    }

    @Override
    public void onSearchPressed() {
        startActivityForResult(SearchProductsActivity.createInstance(getActivity(), getStoreId(), true, PRODUCT_STATUS), REQUEST_PRODUCT);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Search returns an ArrayList under "RESULT"; its first product is put on top and
        // selected.
        if (requestCode == REQUEST_PRODUCT && resultCode == Activity.RESULT_OK && data != null) {
            final ArrayList<Product> products = data.getParcelableArrayListExtra("RESULT");
            final Product product = products.get(0);
            selectModelOnTop(product);

        } else {
            // Other request codes and cancelled results go to the base picker.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
