/*
 * Lets the user choose several products from a store. It reuses the ProductsFragment rows but
 * replaces the status icon with a checkbox. Products passed in as original start out checked. On
 * back press, the checked set goes to the host activity if that activity implements Listener.
 * Sorting, the add button and the options menu are switched off.
 */
package com.elletor.android.merchant.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.elletor.android.merchant.api.event.ProductsEvent;
import com.elletor.android.merchant.api.event.ProductsQuery;
import com.elletor.android.model.Product;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Multiple choice product picker
 */
public class ProductsPickerFragment extends ProductsFragment {
    /**
     * Argument key for the products that start out checked.
     */
    private static final String ORIGINAL = "ORIGINAL";
    private static final String STORE_ID = "STORE_ID";

    private Listener listener;
    private String storeId;
    private ArrayList<Product> original;

    public static ProductsPickerFragment newInstance(String storeId,
                                                     ArrayList<Product> original) {
        ProductsPickerFragment fragment = new ProductsPickerFragment();

        Bundle args = new Bundle();
        args.putString(STORE_ID, storeId);
        args.putParcelableArrayList(ORIGINAL, original);
        fragment.setArguments(args);


        return fragment;
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Read after super.onAttach, which has already rejected a missing store id.
        storeId = getArguments().getString(STORE_ID);
        original = getArguments().getParcelableArrayList(ORIGINAL);

        // The listener is optional; without it, onBackPressed does nothing.
        if (activity instanceof Listener) {
            listener = (Listener) activity;
        }
    }

    @SuppressWarnings("unused") @Subscribe @Override public void onProductsQuery(ProductsQuery event) {
        if (TextUtils.equals(storeId, event.getStoreId())) {
            onQueryLoaded(event.getQuery(), event.getProducts(), event.isSuccess(), event.isFullRefresh(),
                    event.isShouldLoadMore());
        }
    }

    @SuppressWarnings("unused") @Subscribe @Override public void onProductsEvent(ProductsEvent event) {
        if (TextUtils.equals(storeId, event.getStoreId())) {
            onObjectsLoaded(event.getProducts(), event.isSuccess(), event.isFullRefresh());
        }
    }

    /**
     * The host must call this itself, since a fragment does not receive back presses on its own.
     */
    public void onBackPressed() {
        if (listener != null) {
            listener.onSave(getChecked());
        }
    }

    @Override protected void bindProduct(ProductViewHolder viewHolder, Product product,
                                         boolean last) {
        super.bindProduct(viewHolder, product, last);

        viewHolder.status.setVisibility(View.GONE);
        viewHolder.checkBox.setVisibility(View.VISIBLE);
        // Tagging the row with the checkbox means the inherited onClick sees a non-Product tag and
        // passes the click to the base class.
        viewHolder.itemView.setTag(viewHolder.checkBox);

        viewHolder.checkBox.setTag(product);
        // The listener is removed before setChecked, so restoring a recycled row's state does not
        // fire a check-change callback.
        viewHolder.checkBox.setOnCheckedChangeListener(null);
        viewHolder.checkBox.setChecked(isChecked(product));
        viewHolder.checkBox.setOnCheckedChangeListener(this);
    }

    @Override public boolean isSingleChoice() {
        return false;
    }

    @Override protected ArrayList<Product> getInitialCheckedObjects() {
        return original;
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

    public interface Listener {
        void onSave(Hashtable<String, Product> checked);
    }
}
