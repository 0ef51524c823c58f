/*
 * Hosts the store settings screen for one store. It sets up the navigation drawer and toolbar and
 * places a StoreSettingsFragment for the store id from the intent, then reacts to
 * PrivateStoreEvents on the shared Otto bus while started. For a locked store it fills the tooltip
 * with a warning icon and a contact-support action, and pads the bottom of the fragment's list by
 * the tooltip's height without its shadow; an unlocked store sets that padding back to zero. When
 * launched with an onboarding step, the drawer icon is replaced by a back arrow that acts as Back.
 * The visit is recorded and an analytics event is sent only on a fresh start.
 */
package com.elletor.android.merchant;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.WebViewActivity;
import com.elletor.android.api.BusProvider;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.merchant.api.event.PrivateStoreEvent;
import com.elletor.android.merchant.ui.holder.home.OnboardingStepViewHolder;
import com.elletor.android.merchant.ui.view.TooltipView;
import com.elletor.android.util.ToolbarUtil;

public class StoreSettingsActivity extends MerchantActivity implements View.OnClickListener {
    /**
     * Tag under which the fragment is added in onCreate and found again in onPrivateStoreEvent.
     */
    private static final String TAG = "StoreSettingsFragment";
    /**
     * Extra key for the optional onboarding step, written by createIntent and read in onCreate.
     */
    private static final String ONBOARDING_STEP = "ONBOARDING_STEP";

    private String storeId;
    private OnboardingStepViewHolder.OnboardingStep step;

    private FrameLayout container;
    private TooltipView tooltip;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_settings);
        setupDrawer();
        // The step must be read before setupToolbar, which chooses the navigation behaviour from
        // it.
        step = (OnboardingStepViewHolder.OnboardingStep) getIntent().getParcelableExtra(ONBOARDING_STEP);
        setupToolbar();
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.status_bar_bg));

        container = (FrameLayout) findViewById(R.id.container);

        tooltip = (TooltipView) findViewById(R.id.tooltip);
        tooltip.setActionOnClickListener(this);
        // The tooltip starts hidden; only onPrivateStoreEvent fills it, and only for a locked
        // store.
        tooltip.hide(false);

        storeId = getIntent().getStringExtra("STORE_ID");

        // Only on a fresh start: after recreation the fragment manager restores the fragment under
        // TAG, and the visit and analytics event are not recorded a second time.
        if (savedInstanceState == null) {
            MerchantStoreManager.getInstance().recordActivity(this, storeId);
            getFragmentManager().beginTransaction().replace(R.id.container, StoreSettingsFragment.newInstance(storeId, step), TAG).commit();
            MixpanelHelper.track(this, "Store Settings: Show", MixpanelHelper.createJson("Store ID", storeId));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered from onStart to onStop, so store events also arrive while the activity is
        // visible but paused.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onPrivateStoreEvent(PrivateStoreEvent event) {
        // Events for other stores are ignored; TextUtils.equals also handles a null id on either
        // side.
        if (TextUtils.equals(event.getStoreId(), this.storeId)) {

            if (!event.isSuccess()) {
                Snackbar.make(container, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
            } else {
                // The fragment is found by TAG, and its list is padded to make room instead of the
                // tooltip being moved.
                final StoreSettingsFragment fragment = (StoreSettingsFragment) getFragmentManager().findFragmentByTag(TAG);
                final RecyclerView recyclerView = fragment.getRecyclerView();

                if (event.getStore().isLocked()) {
                    tooltip.setIcon(R.drawable.ic_warning_red);
                    tooltip.setTooltipText(getString(R.string.store_settings_locked_store_tooltip), getString(R.string.contact_support), true);

                    // Bottom padding equals the tooltip's height without its shadow, leaving space
                    // below the list's last row; the other paddings are kept as they are.
                    recyclerView.setPadding(recyclerView.getPaddingLeft(),
                                            recyclerView.getPaddingTop(),
                                            recyclerView.getPaddingRight(),
                                            tooltip.getHeightWithoutShadow()
                    );
                } else {
                    recyclerView.setPadding(recyclerView.getPaddingLeft(),
                                            recyclerView.getPaddingTop(),
                                            recyclerView.getPaddingRight(),
                                            0
                    );
                }
            }
        }
    }

    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.merchant_title_settings));
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        drawerToggle = new ActionBarDrawerToggle(this,
                                                 drawerLayout,
                                                 toolbar,
                                                 R.string.label_open_drawer,
                                                 R.string.label_close_drawer
        );

        // During onboarding the drawer indicator is disabled and the navigation button calls
        // onBackPressed instead of opening the drawer.
        if (step != null) {
            drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle's indicator with the drawer state after state restore; setupToolbar in
        // onCreate always creates the toggle before this runs.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Overload without a step; passing null keeps the drawer indicator.
     */
    public static Intent createIntent(Context context,
                                      String storeId,
                                      int navDrawerItemId) {
        return createIntent(context, storeId, navDrawerItemId, null);
    }

    /**
     * Overload for onboarding; -1 is stored as the nav drawer item id.
     */
    public static Intent createIntent(Context context,
                                      String storeId,
                                      OnboardingStepViewHolder.OnboardingStep step) {
        return createIntent(context, storeId, -1, step);
    }

    /**
     * Writes the store id, the nav drawer item id and the step, which may be null, into the
     * intent.
     */
    public static Intent createIntent(Context context,
                                      String storeId,
                                      int navDrawerItemId,
                                      OnboardingStepViewHolder.OnboardingStep step) {
        final Intent intent = new Intent(context, StoreSettingsActivity.class);
        intent.putExtra("STORE_ID", storeId);
        intent.putExtra("NAV_DRAWER_ITEM_ID", navDrawerItemId);
        intent.putExtra(ONBOARDING_STEP, step);
        return intent;
    }

    @Override
    public void onClick(View view) {
        // Only the tooltip's action click is handled; it opens the support page in a
        // WebViewActivity titled with the contact-support string.
        switch (view.getId()) {
            case R.id.tooltip:
                startActivity(WebViewActivity.createInstance(this, "https://elletor.com/ask", getString(R.string.contact_support)));
                break;
        }
    }
}
