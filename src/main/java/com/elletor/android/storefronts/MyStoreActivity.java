/*
 * Shows the signed-in merchant's own store, looked up by the id in the intent, inside the
 * navigation drawer. If no PrivateStore is found for that id, it shows an error toast and finishes
 * before building any views. On first creation it records a visit and adds a retained
 * StorefrontFragment. A tooltip reflects the store's state and is rebuilt on resume and whenever a
 * products or shipping-alternatives event arrives for this store. The bus is registered only
 * between onResume and onPause.
 */
package com.elletor.android.storefronts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.elletor.android.BaseDrawerActivity;
import com.elletor.android.R;
import com.elletor.android.WebViewActivity;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.event.ProductsForStoreEvent;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.api.event.StoreShippingAlternativesEvent;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.merchant.ui.view.TooltipView;
import com.elletor.android.storefronts.ui.fragment.StorefrontFragment;

public class MyStoreActivity extends BaseDrawerActivity implements View.OnClickListener {

    private static final String TAG = "StorefrontFragment.TAG";
    private static final String EXTRA_STORE_ID = "EXTRA_STORE_ID";
    private static final String EXTRA_DRAWER_ID = "EXTRA_DRAWER_ID";

    /**
     * Reloaded from UserManager in onCreate and every onResume, so changes to the stored store are
     * picked up when the screen returns.
     */
    private PrivateStore privateStore;
    private TooltipView tooltip;

    public static Intent createIntent(Context context, String storeId, int navDrawerItemId) {
        Intent intent = new Intent(context, MyStoreActivity.class);
        intent.putExtra(EXTRA_DRAWER_ID, navDrawerItemId);
        intent.putExtra(EXTRA_STORE_ID, storeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storefront_edit);
        setupDrawer();
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.status_bar_bg));
        getPrivateStore();

        if (privateStore == null) {
            Toast.makeText(this, R.string.error_something_went_wrong, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        fetchShippingAlternatives();

        tooltip = (TooltipView) findViewById(R.id.tooltip);
        tooltip.setActionOnClickListener(this);
        tooltip.addNeighbour(findViewById(R.id.container));

        // On recreation the FragmentManager restores the retained fragment, so it is added and the
        // visit is recorded only once.
        if (savedInstanceState == null) {
            MerchantStoreManager.getInstance().recordActivity(this, privateStore.getId());

            StorefrontFragment fragment = StorefrontFragment.newInstance(privateStore, true);
            fragment.setRetainInstance(true);
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, TAG)
                    .commit();
        }
    }

    private void fetchShippingAlternatives() {
        if (privateStore != null) {
            MerchantStoreManager.getInstance().getShippingAlternatives(this, privateStore.getId(), false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        getPrivateStore();
        setupTooltip();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    private void getPrivateStore() {
        String storeId = getIntent().getStringExtra(EXTRA_STORE_ID);
        privateStore = UserManager.getInstance().getPrivateStore(storeId);
    }

    /**
     * Conditions are checked in order: locked, then offline, then not visible, then the default.
     * For example, a store that is online but hidden from the marketplace gets the not-visible
     * text and a contact-support action. Only the locked and not-visible cases carry an action
     * label, and these are the same two cases in which onClick opens the support page.
     */
    private void setupTooltip() {
        if (privateStore != null) {
            tooltip.setIcon(R.drawable.ic_tooltip);

            int tooltipRes;
            String tooltipAction;

            if (privateStore.isLocked()) {
                tooltip.setIcon(R.drawable.ic_warning_red);
                tooltipRes = R.string.store_settings_locked_store_tooltip;
                tooltipAction = getString(R.string.contact_support);

            } else if (!privateStore.isOnline()) {
                tooltipRes = R.string.store_tooltip_offline;
                tooltipAction = null;

            } else if (!privateStore.isVisibleInMarketplace()) {
                tooltipRes = R.string.store_tooltip_not_visible;
                tooltipAction = getString(R.string.contact_support);

            } else {
                tooltipRes = R.string.store_tooltip_not_editing;
                tooltipAction = null;
            }

            tooltip.setTooltipText(getString(tooltipRes), tooltipAction, false);
        }
    }

    @Subscribe
    public void onProductsReceived(ProductsForStoreEvent event) {
        if (event.succeed()
                && privateStore != null
                && privateStore.getId().equals(event.getStoreId())) {
            setupTooltip();
        }
    }

    @Subscribe
    public void onShippingAlternativesReceived(StoreShippingAlternativesEvent event) {
        if (privateStore != null
                && privateStore.getId().equals(event.getStoreId())) {
            setupTooltip();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tooltip:
                if (privateStore.isLocked() || !privateStore.isVisibleInMarketplace()) {
                    String url = "https://help.example/ask";
                    startActivity(WebViewActivity.createInstance(this, url, getString(R.string.contact_support)));
                }
                break;
        }
    }

    @Override
    protected int getSelfNavDrawerItem() {
        // Returns -1 when the intent carries no drawer item id.
        return getIntent().getIntExtra(EXTRA_DRAWER_ID, -1);
    }
}
