/*
 * Base for merchant screens with the navigation drawer: the home action finishes the screen, other
 * menu items are reported as unhandled, and the highlighted drawer item comes from the
 * NAV_DRAWER_ITEM_ID extra, with -1 when it is absent.
 */
package com.elletor.android.merchant;

import android.view.MenuItem;

import com.elletor.android.BaseDrawerActivity;

public abstract class MerchantActivity extends BaseDrawerActivity {

    protected static final String STORE_ID = "STORE_ID";
    protected static final String NAV_DRAWER_ITEM_ID = "NAV_DRAWER_ITEM_ID";

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int i = item.getItemId();

        if (i == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return getIntent().getIntExtra(NAV_DRAWER_ITEM_ID, -1);
    }
}
