/*
 * Lets a merchant pick products from a store inside the shared search screen. createIntent packs
 * the store id, currency and already chosen products, and createFragment passes the id and list to
 * a ProductsPickerFragment. The fragment reports the final choice through onSave, which returns it
 * to the caller as an OK result and closes. Back presses, including the toolbar home button, go to
 * the fragment first.
 */
package com.elletor.android.merchant;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.elletor.android.SearchActivity;
import com.elletor.android.merchant.ui.fragment.ProductsPickerFragment;
import com.elletor.android.model.Product;
import com.elletor.android.ui.fragment.SearchFragment;

import java.util.ArrayList;
import java.util.Hashtable;

public class MerchantProductsPickerActivity extends SearchActivity implements
        ProductsPickerFragment.Listener {
    /**
     * Public key used both for the initial selection and for the returned selection, so the caller
     * reads its result with the same key.
     */
    public static final String PRODUCTS = "PRODUCTS";
    private static final String STORE_ID = "STORE_ID";
    /**
     * The currency is written into the intent but is not read back by this class.
     */
    private static final String STORE_CURRENCY = "STORE_CURRENCY";

    public static Intent createIntent(Context context, String storeId, String storeCurrency,
                                      ArrayList<Product> products) {
        Intent intent = new Intent(context, MerchantProductsPickerActivity.class);
        intent.putExtra(STORE_ID, storeId);
        intent.putExtra(STORE_CURRENCY, storeCurrency);
        intent.putExtra(PRODUCTS, products);
        return intent;
    }

    @Override
    public SearchFragment createFragment() {
        String storeId = getIntent().getStringExtra(STORE_ID);
        ArrayList<Product> products = getIntent().getParcelableArrayListExtra(PRODUCTS);
        return ProductsPickerFragment.newInstance(storeId, products);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getFragment();
        if (fragment instanceof ProductsPickerFragment) {
            ((ProductsPickerFragment) fragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onSave(Hashtable<String, Product> selectedProducts) {
        Intent result = new Intent();
        // The returned list follows the hashtable's value iteration order, not the order in which
        // products were picked.
        ArrayList<Product> products = new ArrayList<>(selectedProducts.values());
        result.putParcelableArrayListExtra(PRODUCTS, products);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
