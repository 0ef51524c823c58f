/*
 * Opens the shared search screen for one store's discounts, passing the store id, currency and
 * receiver name from the launching intent into a DiscountSearchFragment.
 */
package com.elletor.android.inbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elletor.android.SearchActivity;
import com.elletor.android.inbox.ui.fragment.DiscountSearchFragment;

public class SearchDiscountsActivity extends SearchActivity {

    private static final String STORE_ID = "STORE_ID";
    private static final String STORE_CURRENCY = "STORE_CURRENCY";
    private static final String RECEIVER_NAME = "RECEIVER_NAME";

    private String storeId;
    private String storeCurrency;
    private String receiverName;

    /**
     * Builds the launch intent under the same extra keys that onCreate reads.
     */
    public static Intent createInstance(Context context, String storeId, String storeCurrency, String receiverName) {
        Intent intent = new Intent(context, SearchDiscountsActivity.class);
        intent.putExtra(STORE_ID, storeId);
        intent.putExtra(STORE_CURRENCY, storeCurrency);
        intent.putExtra(RECEIVER_NAME, receiverName);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read after super.onCreate; an extra that was not supplied comes back null and is passed
        // on unchanged.
        storeId = getIntent().getStringExtra(STORE_ID);
        storeCurrency = getIntent().getStringExtra(STORE_CURRENCY);
        receiverName = getIntent().getStringExtra(RECEIVER_NAME);
    }

    @Override
    public DiscountSearchFragment createFragment() {
        // Uses the values read in onCreate.
        return DiscountSearchFragment.newInstance(storeId, storeCurrency, receiverName);
    }
}
