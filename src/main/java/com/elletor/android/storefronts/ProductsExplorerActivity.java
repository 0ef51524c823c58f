/*
 * Opens a single product page in the navigation drawer, built either from a full parcelled Product
 * or from a store id and product id. The optional from-store flag, false by default, is passed on
 * to ProductFragment. The fragment is added only on first creation, so after recreation the
 * FragmentManager restores it.
 */
package com.elletor.android.storefronts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elletor.android.BaseDrawerActivity;
import com.elletor.android.R;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.model.Product;
import com.elletor.android.storefronts.ui.fragment.ProductFragment;

public class ProductsExplorerActivity extends BaseDrawerActivity {

    private static final String PRODUCT_ID = "PRODUCT_ID";
    private static final String STORE_ID = "STORE_ID";
    private static final String PRODUCT = "PRODUCT";
    private static final String FROM_STORE = "FROM_STORE";

    public static Intent createInstance(Context context, String storeId, String productId) {
        // Both short overloads default fromStore to false.
        return createInstance(context, storeId, productId, false);
    }

    /**
     * This form leaves the product extra unset, so onCreate falls back to the two ids.
     */
    public static Intent createInstance(Context context, String storeId, String productId, boolean fromStore) {
        Intent intent = new Intent(context, ProductsExplorerActivity.class);
        intent.putExtra(PRODUCT_ID, productId);
        intent.putExtra(STORE_ID, storeId);
        intent.putExtra(FROM_STORE, fromStore);
        return intent;
    }

    public static Intent createInstance(Context context, Product product) {
        return createInstance(context, product, false);
    }

    public static Intent createInstance(Context context, Product product, boolean fromStore) {
        Intent intent = new Intent(context, ProductsExplorerActivity.class);
        intent.putExtra(PRODUCT, product);
        intent.putExtra(FROM_STORE, fromStore);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products_explorer);
        setupDrawer();

        Product product = getIntent().getParcelableExtra(PRODUCT);
        String productId = getIntent().getStringExtra(PRODUCT_ID);
        String storeId = getIntent().getStringExtra(STORE_ID);
        boolean fromStore = getIntent().getBooleanExtra(FROM_STORE, false);

        if (savedInstanceState == null) {
            ProductFragment fragment;
            // A parcelled product takes priority; the ids are used only when no product was
            // passed.
            if (product != null) {
                fragment = ProductFragment.newInstance(product, fromStore);
            } else {
                fragment = ProductFragment.newInstance(storeId, productId, fromStore);
            }

            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.contentFrame, fragment)
                    .commit();
        }

        if (!ApiUtil.hasInternetConnection(this)) {
        }
    }
}
