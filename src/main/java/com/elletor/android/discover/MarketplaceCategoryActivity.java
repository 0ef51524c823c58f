/*
 * Screen for one marketplace category. The category travels in the launching intent, sets the
 * toolbar title and is handed to a MarketplaceCategoryFragment that fills the container. While
 * resumed the activity is registered on the event bus, so product-open requests posted there start
 * ProductsExplorerActivity for that product.
 */
package com.elletor.android.discover;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.squareup.otto.Subscribe;
import com.elletor.android.BaseDrawerActivity;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.discover.model.MarketplaceCategory;
import com.elletor.android.discover.ui.fragment.MarketplaceCategoryFragment;
import com.elletor.android.storefronts.ProductsExplorerActivity;
import com.elletor.android.storefronts.event.OpenProductRequestEvent;
import com.elletor.android.util.ToolbarUtil;

public class MarketplaceCategoryActivity extends BaseDrawerActivity {

    private static final String CATEGORY = "CATEGORY";

    private MarketplaceCategory mainCategory;

    /**
     * Intents should be built here, since onCreate reads the category back under the same key and
     * calls getName on it without a null check.
     */
    public static Intent createInstance(Context context, MarketplaceCategory category) {

        Intent i = new Intent(context, MarketplaceCategoryActivity.class);
        i.putExtra(CATEGORY, category);

        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainCategory = getIntent().getParcelableExtra(CATEGORY);

        setContentView(R.layout.activity_marketplace_category);
        setupDrawer();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, mainCategory.getName());
        setSupportActionBar(toolbar);

        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.status_bar_bg));

        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, MarketplaceCategoryFragment.newInstance(mainCategory))
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration follows the resumed state, paired with the unregister in onPause, so
        // launchProduct only fires while this screen is in the foreground.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button closes this screen rather than navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void launchProduct(OpenProductRequestEvent event) {
        startActivity(ProductsExplorerActivity.createInstance(this, event.getProduct()));
    }
}
