/*
 * Shows a store's discount list inside a navigation drawer layout: the list itself is a
 * DiscountsFragment added once on first creation, and the toolbar carries a drawer toggle.
 * setupToolbar passes the inherited drawerLayout to the toggle, so it runs after setupDrawer().
 * The toggle is then kept in step with the activity through onPostCreate and
 * onConfigurationChanged.
 */
package com.elletor.android.merchant;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.elletor.android.R;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.merchant.ui.fragment.DiscountsFragment;
import com.elletor.android.util.ToolbarUtil;

public class MerchantDiscountsActivity extends MerchantActivity {

    private static final String STORE_ID = "STORE_ID";

    private static final String FRAGMENT_TAG = "discounts";

    private ActionBarDrawerToggle drawerToggle;

    public static Intent createInstance(final Context context, final String storeId, final int navDrawerItemId) {
        Intent intent = new Intent(context, MerchantDiscountsActivity.class);
        intent.putExtra(STORE_ID, storeId);
        intent.putExtra("NAV_DRAWER_ITEM_ID", navDrawerItemId);
        return intent;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelled is the default result reported to any caller.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.activity_discounts);

        setupDrawer();
        setupToolbar();

        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.status_bar_bg));

        String storeId = getIntent().getStringExtra(STORE_ID);

        if (savedInstanceState == null) {
            FragmentManager fm = getFragmentManager();
            fm.beginTransaction()
                    .replace(R.id.container, DiscountsFragment.newInstance(storeId), FRAGMENT_TAG)
                    .commit();

            // Tracked only on first creation, so recreating the activity does not log the screen
            // again.
            MixpanelHelper.track(this, "Discounts: Show", MixpanelHelper.createJson("Store ID", storeId));
        }
    }

    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.discounts));

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_menu);

        // ActionBarDrawerToggle
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.label_open_drawer,
                R.string.label_close_drawer
        );
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // The home button triggers onBackPressed; the toggle's own onOptionsItemSelected is not
        // consulted here.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Called after the activity state is restored, so the toggle's indicator matches whether
        // the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The toggle is told about configuration changes so its indicator stays correct.
        drawerToggle.onConfigurationChanged(newConfig);
    }
}
