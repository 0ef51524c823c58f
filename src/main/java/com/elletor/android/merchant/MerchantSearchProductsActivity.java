/*
 * Product search for one store. createInstance stores the store id and currency in the intent, and
 * createFragment reads both back to build a ProductsSearchFragment.
 */
package com.elletor.android.merchant;

import android.content.Context;
import android.content.Intent;

import com.elletor.android.SearchActivity;
import com.elletor.android.merchant.ui.fragment.ProductsFragment;
import com.elletor.android.merchant.ui.fragment.ProductsSearchFragment;

public class MerchantSearchProductsActivity extends SearchActivity {
    private static final String STORE_ID = "STORE_ID";
    private static final String STORE_CURRENCY = "STORE_CURRENCY";

    public static Intent createInstance(Context context, String storeId, String storeCurrency) {
        Intent intent = new Intent(context, MerchantSearchProductsActivity.class);
        intent.putExtra(STORE_ID, storeId);
        intent.putExtra(STORE_CURRENCY, storeCurrency);
        return intent;
    }

    /**
     * The covariant return type narrows SearchActivity's createFragment, so the search fragment is
     * handed back typed as a ProductsFragment.
     */
    @Override
    public ProductsFragment createFragment() {
        String storeId = getIntent().getStringExtra(STORE_ID);
        String storeCurrency = getIntent().getStringExtra(STORE_CURRENCY);
        return ProductsSearchFragment.newInstance(storeId, storeCurrency);
    }
}
