/*
 * Order search for one store. createInstance packs the store id, an initial order list and an
 * optional query. createFragment hands all three to an OrderSearchFragment, and onCreate copies
 * the query into the search field so the box and the fragment start from the same text.
 */
package com.elletor.android.merchant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.elletor.android.SearchActivity;
import com.elletor.android.merchant.ui.fragment.OrderSearchFragment;
import com.elletor.android.tracking.model.order.Order;

import java.util.ArrayList;

public class MerchantSearchOrderActivity extends SearchActivity {
    private static final String STORE_ID = "STORE_ID";
    private static final String INIT_ORDER = "INIT_ORDER";
    private static final String INIT_QUERY = "INIT_QUERY";

    public static Intent createInstance(Context context, String storeId, ArrayList<Order> initOrders, String initQuery) {
        Intent intent = new Intent(context, MerchantSearchOrderActivity.class);
        intent.putExtra(STORE_ID, storeId);
        intent.putExtra(INIT_ORDER, initOrders);
        intent.putExtra(INIT_QUERY, initQuery);
        return intent;
    }

    @Override
    public OrderSearchFragment createFragment() {
        String storeId = getIntent().getStringExtra(STORE_ID);
        String initQuery = getIntent().getStringExtra(INIT_QUERY);
        ArrayList<Order> initOrders = getIntent().getParcelableArrayListExtra(INIT_ORDER);
        return OrderSearchFragment.newInstance(storeId, initOrders, initQuery);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String initQuery = getIntent().getStringExtra(INIT_QUERY);
        // The cursor is placed after the pre-filled query so typing continues it.
        if (!TextUtils.isEmpty(initQuery)) {
            editText.setText(initQuery);
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * The mask keeps only the low 16 bits, so a code of 65667 (65536 + 131) reduces to 131 and
     * matches. Any other code, or a non-OK result, goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result for request code 131 is forwarded unchanged to whoever started this
        // screen, and this screen closes. The fragment starts the order screen, so the code
        // arrives with the fragment's index in its upper 16 bits.
        if ((requestCode & 0xffff) == 131 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
