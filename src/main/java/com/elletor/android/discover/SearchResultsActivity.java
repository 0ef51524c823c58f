package com.elletor.android.discover;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.elletor.android.R;
import com.elletor.android.discover.ui.fragment.SearchProductsFragment;
import com.elletor.android.discover.ui.fragment.SearchStoresFragment;
import com.elletor.android.discover.ui.fragment.SearchUsersFragment;
import com.elletor.android.util.ToolbarUtil;

/**
 * Results of one search query in three tabs: products, stores and people, in that order.
 */
public class SearchResultsActivity extends AppCompatActivity {

    private static final String QUERY = "QUERY";
    private static final String TAB_INDEX = "TAB_INDEX";

    public static Intent getIntent(Context context, String query) {
        return getIntent(context, query, 0);
    }

    /**
     * tabIndex is 0 for products, 1 for stores and 2 for people.
     */
    public static Intent getIntent(Context context, String query, int tabIndex) {
        Intent intent = new Intent(context, SearchResultsActivity.class);
        intent.putExtra(QUERY, query);
        intent.putExtra(TAB_INDEX, tabIndex);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);

        final String query = getIntent().getStringExtra(QUERY);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, query);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);

        final String[] titles = {getString(R.string.search_products_title),
                getString(R.string.search_stores_title), getString(R.string.search_user_title)};

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setOffscreenPageLimit(titles.length - 1);
        viewPager.setAdapter(new FragmentStatePagerAdapter(getFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Fragment fragment;
                if (position == 0) {
                    fragment = SearchProductsFragment.newInstance(query);
                } else if (position == 1) {
                    fragment = SearchStoresFragment.newInstance(query);
                } else {
                    fragment = SearchUsersFragment.newInstance(query);
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        // The pager restores its own page after recreation.
        if (savedInstanceState == null) {
            viewPager.setCurrentItem(getIntent().getIntExtra(TAB_INDEX, 0), false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
