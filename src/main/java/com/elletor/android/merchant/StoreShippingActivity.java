/*
 * Hosts the shipping settings screen for one store. createInstance puts the store id into an
 * Intent, and onCreate reads it back, titles the toolbar and, on first creation only, adds the
 * shipping fragment under a fixed tag. The result is set to canceled up front, and this class
 * never changes it. The toolbar's home button is routed to the normal back behaviour.
 */
package com.elletor.android.merchant;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.elletor.android.R;
import com.elletor.android.merchant.ui.fragment.ShippingFragment;
import com.elletor.android.util.ToolbarUtil;

public class StoreShippingActivity extends AppCompatActivity {

    private static final String FRAGMENT_TAG = "shipping";

    private static final String STORE_ID = "STORE_ID";

    public static Intent createInstance(Context context, String storeId) {
        Intent intent = new Intent(context, StoreShippingActivity.class);
        intent.putExtra(STORE_ID, storeId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preset so that a caller waiting for a result receives canceled unless something later
        // replaces it.
        setResult(Activity.RESULT_CANCELED);

        setContentView(R.layout.activity_content_fragment_toolbar);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.store_settings_shipping));
        setSupportActionBar(toolbar);

        final String storeId = getIntent().getStringExtra(STORE_ID);

        // Skipped after recreation because the framework restores the fragment already added under
        // FRAGMENT_TAG, and replacing it again would throw away its restored state.
        if (savedInstanceState == null) {
            final FragmentManager fm = getFragmentManager();
            fm.beginTransaction()
                    .replace(R.id.container, ShippingFragment.newInstance(storeId), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled;
        // The toolbar's up arrow behaves exactly like the system back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
