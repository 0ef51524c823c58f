/*
 * Lets the user pick products from a store, with paging and search both done on the server.
 * fetchObjects requests a page of LIMIT products through MerchantStoreManager, and the answer
 * arrives as a ProductsEvent. doQuery logs the search term to Mixpanel, then requests a page of
 * matches through MerchantApiHelper, and the answer arrives as a ProductsQuery. Both handlers drop
 * events for other stores and pass the event's success and paging flags straight to the base
 * class. onAttach reads the newInstance arguments before any request uses them.
 */
package com.elletor.android.inbox.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.inbox.SearchProductsActivity;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.merchant.api.MerchantApiHelper;
import com.elletor.android.merchant.api.event.ProductsEvent;
import com.elletor.android.merchant.api.event.ProductsQuery;
import com.elletor.android.model.Product;
import com.elletor.android.storefronts.ui.view.PriceTextView;
import com.elletor.android.ui.fragment.SearchPickerFragment;

import java.util.ArrayList;

public class ProductSearchFragment extends SearchPickerFragment<Product>{

    private final static String STORE_ID = "STORE_ID";
    private final static String AUTH = "AUTH";
    private final static String STATUS = "STATUS";
    /**
     * Page size used by both the list fetch and the search query.
     */
    private final static int LIMIT = 10;

    private String storeId;
    private String productStatus;
    private boolean useAuthorization;

    public static ProductSearchFragment newInstance(String storeId, boolean useAuthorization, String status) {
        ProductSearchFragment fragment = new ProductSearchFragment();
        Bundle args = new Bundle();
        args.putString(STORE_ID, storeId);
        args.putBoolean(AUTH, useAuthorization);
        args.putString(STATUS, status);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void fetchObjects(Context context, String query, int page, boolean fullRefresh) {
        // Results come back through onProductsEvent, not a return value. productStatus is null
        // when newInstance was given null.
        MerchantStoreManager.getInstance().getProductsWithStore(getActivity(), storeId, productStatus, getLimit(), page, useAuthorization, fullRefresh);
    }

    @Override
    public int getLimit() {
        return LIMIT;
    }

    @Override
    public CharSequence getTitleForObject(Product object) {
        return object.getTitle();
    }

    @Override
    public CharSequence getDescriptionForObject(Product object) {
        return null;
    }

    @Override
    public boolean hasImages() {
        return true;
    }

    @Override
    public String getImageUrlForObject(Product object) {
        // Products without images give null instead of a URL.
        return object.hasImages() ? object.getFirstImageUrl(435) : null;
    }

    @Override
    public String getIdForObject(Product object) {
        return object.getId();
    }

    @Override
    public Intent getFullSearchActivity() {
        return SearchProductsActivity.createInstance(getActivity(), storeId, useAuthorization, productStatus);
    }

    @Override
    public boolean shouldDisplayAddNew() {
        // No add-new row is offered for products.
        return false;
    }

    @Override
    public boolean shouldHandleCheckedResult(ArrayList checked) {
        // True only for a non-null list in which every element is a Product. An empty list counts
        // as true.
        boolean canHandle = false;
        if (checked != null) {
            canHandle = true;
            for (Object object : checked) {
                if (!(object instanceof Product)) {
                    canHandle = false;
                    break;
                }
            }
        }
        return canHandle;
    }

    @Override
    public void doQuery(String query, int page, boolean refresh) {
        // Every search is logged before the request is sent.
        MixpanelHelper.track(getActivity(), "Product: Search", MixpanelHelper.createJson("Term", query));
        MerchantApiHelper.queryStoreProducts(getActivity(), storeId, query, page, productStatus, getLimit(), refresh);
    }

    @Override
    public String getCollectionEmptyString() {
        return getActivity() == null ? null : getString(R.string.merchant_products_no_products);
    }

    @Subscribe
    public void onProductsEvent(ProductsEvent event) {
        if (TextUtils.equals(storeId, event.getStoreId())) {
            // The event's success and full-refresh flags are passed through unchanged.
            onObjectsLoaded(event.getProducts(), event.isSuccess(), event.isFullRefresh());
        }
    }

    @Subscribe
    public void onProductsQuery(ProductsQuery event) {
        if (TextUtils.equals(storeId, event.getStoreId())) {
            // The server's shouldLoadMore flag decides whether further pages are requested.
            onQueryLoaded(event.getQuery(), event.getProducts(), event.isSuccess(), event.isFullRefresh(), event.isShouldLoadMore());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        storeId = getArguments().getString(STORE_ID);
        // getBoolean gives false when the key is missing.
        useAuthorization = getArguments().getBoolean(AUTH);
        productStatus = getArguments().getString(STATUS);
    }

    @Override
    public void onBindViewHolder(SearchPickerFragment<Product>.ViewHolder holder, Product object) {
        // Base binding runs first. Then the description view is cast to PriceTextView and set up
        // from the product, and the cast depends on the layout returned by getLayoutId.
        super.onBindViewHolder(holder, object);
        ((PriceTextView)holder.description).setSplitRule(0)
                .setNeverShowOutOfStock().setup(object);
    }

    @Override
    protected int getLayoutId() {
        // This layout must provide a PriceTextView as the description view, or the cast in
        // onBindViewHolder fails.
        return R.layout.item_row_search_product;
    }

}
