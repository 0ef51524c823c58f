/*
 * Shows the user's carts in a drawer-based screen and opens either the checkout for a cart or its
 * store when the list reports a click through CartsAdapter.Listener. onCreate sets up the drawer
 * and toolbar, then adds a CartsFragment under a fixed tag on first launch only. After recreation,
 * onRestoreInstanceState finds that fragment again by tag. Each click is logged as a Mixpanel
 * event before the next screen starts.
 */
package com.elletor.android.consumer.ui;

import android.app.FragmentManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

import com.elletor.android.BaseDrawerActivity;
import com.elletor.android.R;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.consumer.model.Cart;
import com.elletor.android.consumer.ui.adapter.CartsAdapter;
import com.elletor.android.consumer.ui.fragment.CartsFragment;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.storefronts.StorefrontActivity;
import com.elletor.android.util.ToolbarUtil;

import org.json.JSONObject;

public class CartsActivity extends BaseDrawerActivity implements CartsAdapter.Listener {

    /**
     * Tag used both to add the list fragment and to look it up again after the activity is
     * recreated.
     */
    public static final String CARTS_LIST_FRAGMENT_TAG = "cartsListFragment";

    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;
    private FragmentManager fragmentManager;

    private CartsFragment cartsListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // setupActionBar builds the drawer toggle from the inherited drawerLayout and the toolbar,
        // so the toolbar has to be found before this point.
        setupDrawer();
        setupActionBar();
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.status_bar_bg));

        fragmentManager = getFragmentManager();

        // On recreation the framework restores the existing fragment itself, so adding another
        // here would stack a second copy in the container.
        if (savedInstanceState == null) {
            cartsListFragment = new CartsFragment();
            fragmentManager.beginTransaction().add(R.id.container, cartsListFragment, CARTS_LIST_FRAGMENT_TAG).commit();
        }

        // The connection check runs on every create, including recreation, so the snackbar can
        // appear again after a rotation.
        if (!ApiUtil.hasInternetConnection(this)) {
            LogHelper.logNoConnectionSnackbar(toolbar);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs only when saved state exists, which is the case where onCreate skipped creating the
        // fragment. fragmentManager is already set here because onCreate runs first.
        cartsListFragment = (CartsFragment) fragmentManager.findFragmentByTag(CARTS_LIST_FRAGMENT_TAG);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // drawerToggle is created in onCreate via setupActionBar, so it is never null by the time
        // this runs.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return 3;
    }

    private void setupActionBar() {
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.label_open_drawer, R.string.label_close_drawer);
        ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.title_activity_cart));
        // Sets the toolbar's navigation icon after the toggle has been created.
        toolbar.setNavigationIcon(R.drawable.ic_menu);
    }

    @Override
    public void onCartClicked(Cart cart) {

        // The event's properties are the cart's JSON plus an "Origin" of "Cart List", which tells
        // this event apart from other places that open a cart.
        JSONObject json = MixpanelHelper.createCartJson(cart);
        MixpanelHelper.addParam(json, "Origin", "Cart List");
        MixpanelHelper.track(this, "Cart: Open Cart", json);

        // The cart goes into the intent as an extra, and CheckoutCartActivity reads it back in its
        // onCreate.
        startActivity(CheckoutCartActivity.createIntent(this, cart));
    }

    @Override
    public void onStoreClicked(Cart cart) {

        MixpanelHelper.track(this, "Cart: Open Store", MixpanelHelper.createCartJson(cart));
        // Opens the cart's store rather than the cart, and is tracked as a separate event.
        startActivity(StorefrontActivity.createInstance(this, cart.getStore()));
    }

}
