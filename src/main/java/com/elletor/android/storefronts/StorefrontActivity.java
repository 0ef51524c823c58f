/*
 * Shows a public storefront in the navigation drawer. The store is given either as a light copy of
 * a Store or as an id alone. A retained StorefrontFragment is added only on first creation.
 */
package com.elletor.android.storefronts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elletor.android.BaseDrawerActivity;
import com.elletor.android.R;
import com.elletor.android.model.Store;
import com.elletor.android.storefronts.ui.fragment.StorefrontFragment;

public class StorefrontActivity extends BaseDrawerActivity {

    private static final String STORE_ID = "STORE_ID";
    private static final String STORE = "STORE";

    public static Intent createInstance(Context context, String storeId) {
        Intent intent = new Intent(context, StorefrontActivity.class);
        intent.putExtra(STORE_ID, storeId);
        return intent;
    }

    public static Intent createInstance(Context context, Store store) {
        Intent intent = new Intent(context, StorefrontActivity.class);
        // The intent carries a light copy made by Store.createLight, not the store object itself.
        intent.putExtra(STORE, Store.createLight(store));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storefront);
        setupDrawer();

        Store store = getIntent().getParcelableExtra(STORE);
        String storeId = getIntent().getStringExtra(STORE_ID);

        if (savedInstanceState == null) {
            StorefrontFragment fragment;
            // A passed store takes priority; otherwise the fragment is built from the id.
            if (store != null) {
                fragment = StorefrontFragment.newInstance(store);
            } else {
                fragment = StorefrontFragment.newInstance(storeId);
            }
            fragment.setRetainInstance(true);

            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.contentFrame, fragment)
                    .commit();
        }
    }
}
