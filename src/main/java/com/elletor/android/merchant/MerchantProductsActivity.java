/*
 * Shows one store's product list inside the merchant drawer screen. createIntent packs the store
 * id, currency and drawer item id, and onCreate reads the first two back and hands them to a
 * ProductsFragment. On a fresh launch it also records the visit and sends an analytics event; on
 * recreation the restored fragment is reused. The drawer toggle built in setupToolbar is then kept
 * in step with the drawer in onPostCreate and onConfigurationChanged.
 */
package com.elletor.android.merchant;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

import com.elletor.android.R;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.merchant.ui.fragment.ProductsFragment;
import com.elletor.android.util.ToolbarUtil;

public class MerchantProductsActivity extends MerchantActivity {
    /**
     * Tag under which the products fragment is added to the container.
     */
    private static final String FRAGMENT_TAG = "FRAGMENT_TAG";

    /**
     * Package-visible so other classes in this package can use the same currency key; the store id
     * and drawer item extras use string literals that any reader must match exactly.
     */
    static final String STORE_CURRENCY = "STORE_CURRENCY";

    private ActionBarDrawerToggle drawerToggle;

    /**
     * Convenience overload that takes the id and currency from the store, so a null store throws
     * here.
     */
    public static Intent createIntent(Context context, PrivateStore store, int navDrawerItemId) {
        return createIntent(context, store.getId(), store.getCurrency(), navDrawerItemId);
    }

    public static Intent createIntent(Context context, String storeId, String storeCurrency,
            int navDrawerItemId) {
        Intent intent = new Intent(context, MerchantProductsActivity.class);
        intent.putExtra("STORE_ID", storeId);
        intent.putExtra(STORE_CURRENCY, storeCurrency);
        intent.putExtra("NAV_DRAWER_ITEM_ID", navDrawerItemId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_products);

        // setupDrawer runs before drawerLayout is read here, and before setupToolbar hands
        // drawerLayout to the toggle.
        setupDrawer();
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.status_bar_bg));

        setupToolbar();

        String storeId = getIntent().getStringExtra("STORE_ID");
        String storeCurrency = getIntent().getStringExtra(STORE_CURRENCY);

        // Only on a first launch. After a configuration change the fragment manager restores the
        // existing fragment, so adding it again would stack a second copy, and the visit record
        // and analytics event would repeat on every rotation.
        if (savedInstanceState == null) {
            MerchantStoreManager.getInstance().recordActivity(this, storeId);

            getSupportFragmentManager().beginTransaction().add(R.id.container,
                    ProductsFragment.newInstance(storeId, storeCurrency), FRAGMENT_TAG).commit();

            MixpanelHelper.track(this, "Store Products: Show",
                    MixpanelHelper.createJson("Store ID", storeId));
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.merchant_title_products));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        drawerToggle = new ActionBarDrawerToggle(
                this,
				/* host Activity */
                drawerLayout,
				/* DrawerLayout object */
                toolbar,
				/* nav drawer icon to replace 'Up' caret */
                R.string.label_open_drawer,
				/* "open drawer" description */
                R.string.label_close_drawer
				/* "close drawer" description */
        );
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }
}
