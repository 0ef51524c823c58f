/*
 * Hosts the checkout screen for one Cart, which the caller passes as a parcelable extra built by
 * createIntent. The toolbar shows the cart's store name, and tapping the navigation icon acts as
 * Back. A retained CheckoutCartFragment is added on first launch and found again by tag after
 * recreation. The fragment reports its loading state through Listener, which shows or hides a
 * loading overlay.
 */
package com.elletor.android.consumer.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.elletor.android.BaseDrawerActivity;
import com.elletor.android.R;
import com.elletor.android.consumer.model.Cart;
import com.elletor.android.consumer.ui.fragment.CheckoutCartFragment;
import com.elletor.android.ui.widget.ElletorSpinner;
import com.elletor.android.util.ToolbarUtil;

public class CheckoutCartActivity extends BaseDrawerActivity implements CheckoutCartFragment.Listener {

    public static final String CHECKOUT_CART_FRAGMENT_TAG = "CHECKOUT_CART_FRAGMENT_TAG";
    /**
     * Key under which createIntent stores the cart and onCreate reads it.
     */
    private static final String EXTRA_CART = "EXTRA_CART";

    private Cart cart;

    private View layoutLoading;

    private Toolbar toolbar;
    private CheckoutCartFragment checkoutCartFragment;

    /**
     * Launchers should use this so the cart is present; onCreate and setupToolbar call methods on
     * it without a null check.
     */
    public static Intent createIntent(Context context, Cart cart) {

        Intent intent = new Intent(context, CheckoutCartActivity.class);
        intent.putExtra(EXTRA_CART, cart);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_checkout_cart);

        // The cart has to be read before setupToolbar, which takes the title from the cart's store
        // name.
        cart = getIntent().getParcelableExtra(EXTRA_CART);
        fragmentManager = getFragmentManager();
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setupDrawer();
        setupToolbar();

        layoutLoading = findViewById(R.id.layoutLoading);

        ElletorSpinner spinner = (ElletorSpinner) findViewById(R.id.spinner);
        // Sets the color of the spinner inside the loading overlay.
        spinner.setColor(Color.YELLOW);

        if (savedInstanceState == null) {

            checkoutCartFragment = CheckoutCartFragment.newInstance(cart);
            // The retained fragment instance survives configuration changes, so its state is kept
            // when the activity is recreated.
            checkoutCartFragment.setRetainInstance(true);

            fragmentManager.beginTransaction()
                    .add(R.id.container, checkoutCartFragment, CHECKOUT_CART_FRAGMENT_TAG).commit();
        }
    }

    private void setupToolbar() {
        ToolbarUtil.setToolbarTitle(toolbar, cart.getStore().getName());
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Used on recreation, when onCreate did not create the fragment, so the field points at
        // the fragment the framework kept.
        checkoutCartFragment = (CheckoutCartFragment) fragmentManager.findFragmentByTag(CHECKOUT_CART_FRAGMENT_TAG);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Uses GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
        layoutLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

}
