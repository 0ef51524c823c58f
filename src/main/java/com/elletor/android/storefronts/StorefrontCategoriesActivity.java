/*
 * Shows a store category as swipeable pages. Page 0 is the main category, shown under an "all
 * items" label, and each later page is one subcategory, rendered by a StorefrontCategoryFragment
 * for the store. createInstance packs the categories and the store id into the intent, onCreate
 * unpacks them, and PagerAdapter maps page positions to categories through getCategory. Each page
 * change sends a "Store: Open Navigation" analytics event for that category, and one is sent
 * directly at creation for the first page. While resumed, the activity listens on the bus for
 * product taps and opens the product screen.
 */
package com.elletor.android.storefronts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.model.StoreCategory;
import com.elletor.android.storefronts.event.OpenProductRequestEvent;
import com.elletor.android.storefronts.ui.fragment.StorefrontCategoryFragment;
import com.elletor.android.util.ToolbarUtil;
import com.elletor.android.util.TypefaceSpan;

import java.util.ArrayList;

public class StorefrontCategoriesActivity extends AppCompatActivity {

    /**
     * Intent extra keys shared by createInstance and onCreate.
     */
    private static final String CATEGORY = "CATEGORY";
    private static final String CATEGORIES = "CATEGORIES";
    private static final String STORE_ID = "STORE_ID";

    private ViewPager viewPager;

    private ArrayList<StoreCategory> subCategories;
    private StoreCategory mainCategory;
    private String storeId;

    public static Intent createInstance(Context context,
                                        StoreCategory mainCategory,
                                        ArrayList<StoreCategory> subCategories,
                                        String storeId) {
        Intent intent = new Intent(context, StorefrontCategoriesActivity.class);
        // A null subcategory list is replaced by an empty one, so onCreate reads back a list
        // rather than null and the pager still shows the main page.
        subCategories = subCategories == null ? new ArrayList<StoreCategory>() : subCategories;
        intent.putExtra(CATEGORIES, subCategories);
        intent.putExtra(CATEGORY, mainCategory);
        intent.putExtra(STORE_ID, storeId);

        return intent;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The main category must be present, because its title is read a few steps later for the
        // toolbar.
        mainCategory = getIntent().getParcelableExtra(CATEGORY);

        setContentView(R.layout.activity_storefront_categories);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, mainCategory.getTitle());
        setSupportActionBar(toolbar);

        subCategories = getIntent().getParcelableArrayListExtra(CATEGORIES);
        storeId = getIntent().getStringExtra(STORE_ID);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // With no subcategories only the main page exists, so the tab strip is hidden.
        if (subCategories.isEmpty()) {
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
        }

        viewPager = (ViewPager) findViewById(R.id.viewPager);

        final PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        // Tabs take their labels from getPageTitle; the listener set next moves the pager to the
        // position of a tapped tab.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Resolves the selected page to its category through the adapter: position 0 gives
        // mainCategory and position 2 gives subCategories.get(1).
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                MixpanelHelper.track(StorefrontCategoriesActivity.this,
                                     "Store: Open Navigation",
                                     MixpanelHelper.getStorefrontOpenNavigation(storeId, adapter.getCategory(position)));
            }
        });

        // send event for the first time
        // since the page selected mixpanel event isn't trigger for the first tab
        MixpanelHelper.track(this,
                             "Store: Open Navigation",
                             MixpanelHelper.getStorefrontOpenNavigation(storeId, mainCategory));
    }

    @Override public void onResume() {
        super.onResume();

        BusProvider.getInstance().register(this);
    }

    @Override public void onPause() {
        super.onPause();

        BusProvider.getInstance().unregister(this);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Opens the product screen for tap events posted while this activity is registered on the bus.
     */
    @Subscribe public void launchProduct(OpenProductRequestEvent event) {
        startActivity(ProductsExplorerActivity.createInstance(this, event.getProduct()));
    }

    /**
     * Creates one StorefrontCategoryFragment per page on demand, for this store and the category
     * at that position.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override public Fragment getItem(int position) {
            return StorefrontCategoryFragment.newInstance(storeId, getCategory(position));
        }

        public StoreCategory getCategory(int position) {
            // Position 0 is the main category, and position n maps to subCategories index n - 1,
            // so position 2 is the second subcategory.
            return position == 0 ? mainCategory : subCategories.get(position - 1);
        }

        @Override public int getCount() {
            // Three subcategories give four pages; a null list gives none.
            return subCategories == null ? 0 : subCategories.size() + 1; // + 1 for the main category (parent)
        }

        @Override public CharSequence getPageTitle(int position) {
            // Page 0 is labelled with the "all items" string rather than the main category's
            // title, and the TypefaceSpan covers the whole label.
            SpannableString actionbarSpannable =
                new SpannableString(position == 0 ? getString(R.string.label_all_items) : subCategories.get(position - 1).getTitle());
            actionbarSpannable.setSpan(new TypefaceSpan(StorefrontCategoriesActivity.this),
                                       0, actionbarSpannable.length(),
                                       Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return actionbarSpannable;
        }
    }

}
