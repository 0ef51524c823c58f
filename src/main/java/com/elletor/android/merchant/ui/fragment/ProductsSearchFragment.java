/*
 * Product search used on a standalone search screen, with the same arguments as ProductsFragment
 * but no options menu, add button or sorting. Every return from another screen reloads the
 * results. A successful product edit also sets RESULT_OK on the host activity, so the list that
 * opened the search reloads through its REQUEST_PRODUCT_SEARCH handling.
 */
package com.elletor.android.merchant.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;

import com.squareup.otto.Subscribe;
import com.elletor.android.merchant.api.event.ProductsEvent;
import com.elletor.android.merchant.api.event.ProductsQuery;

/**
 * Product search fragment will search everything in the store
 * Search fragment may not have FAB or options menu.
 */
public class ProductsSearchFragment extends ProductsFragment {

    public static ProductsSearchFragment newInstance(String storeId, String storeCurrency) {
        ProductsSearchFragment f = new ProductsSearchFragment();
        f.setArguments(ProductsFragment.createArgs(storeId, storeCurrency));
        return f;
    }

    /**
     * Left empty so the search icon is not inflated on the search screen itself.
     */
    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PRODUCT) {
            // Passes the OK on to the activity result, so the calling product list reloads when
            // the search screen closes.
            if (resultCode == Activity.RESULT_OK) {
                getActivity().setResult(Activity.RESULT_OK);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

        // Reload the results after returning from another screen
        invalidateObjects();
    }

    @SuppressWarnings("unused") @Subscribe @Override public void onProductsQuery(ProductsQuery event) {
        super.onProductsQuery(event);
    }

    @SuppressWarnings("unused") @Subscribe @Override public void onProductsEvent(ProductsEvent event) {
        super.onProductsEvent(event);
    }

    @Override public boolean shouldSupportSorting() {
        return false;
    }

    @Override public boolean shouldDisplayAddFab() {
        return false;
    }

    @Override public boolean shouldShowOptionsMenu() {
        return false;
    }
}
