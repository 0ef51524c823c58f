/*
 * Opens a product search screen for one store. Callers build the launch Intent with
 * createInstance, and onCreate reads the three extras back into fields. createFragment then passes
 * those fields to ProductSearchFragment, so it sees their values only after onCreate has set them.
 */
package com.elletor.android.inbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elletor.android.SearchActivity;
import com.elletor.android.inbox.ui.fragment.ProductSearchFragment;

public class SearchProductsActivity extends SearchActivity {

    /**
     * A public key that this class neither reads nor writes; the other three keys are private and
     * used only by createInstance and onCreate.
     */
    public static final String PRODUCT = "PRODUCT";
    private static final String STORE_ID = "STORE_ID";
    private static final String AUTH = "AUTH";
    private static final String STATUS = "STATUS";

    private String storeId;
    private boolean useAuthorization;
    private String status;

    public static Intent createInstance(Context context,
                                        String storeId,
                                        boolean useAuthorization,
                                        String status) {
        Intent intent = new Intent(context, SearchProductsActivity.class);
        intent.putExtra(STORE_ID, storeId);
        intent.putExtra(AUTH, useAuthorization);
        intent.putExtra(STATUS, status);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        storeId = getIntent().getStringExtra(STORE_ID);
        // A missing AUTH extra defaults to true, so an Intent not built by createInstance still
        // searches with authorization on.
        useAuthorization = getIntent().getBooleanExtra(AUTH, true);
        status = getIntent().getStringExtra(STATUS);
    }

    @Override
    public ProductSearchFragment createFragment() {
        return ProductSearchFragment.newInstance(storeId, useAuthorization, status);
    }
}
