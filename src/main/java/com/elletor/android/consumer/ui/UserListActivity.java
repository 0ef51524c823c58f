/*
 * Shows a list of users for either a store or a product passed in the launching intent. Each
 * createIntent factory puts exactly one extra. onCreate and setupToolbar both branch on which
 * extra is present, checking the store first. On a fresh start onCreate builds a UsersFragment
 * from that extra and adds it to the container. On recreation the fragment manager restores the
 * retained fragment instead. The toolbar title follows the same branching, and the navigation icon
 * finishes the activity.
 */
package com.elletor.android.consumer.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.elletor.android.BaseDrawerActivity;
import com.elletor.android.R;
import com.elletor.android.consumer.ui.fragment.UsersFragment;
import com.elletor.android.model.Product;
import com.elletor.android.model.Store;
import com.elletor.android.util.ToolbarUtil;

public class UserListActivity extends BaseDrawerActivity {

    private Toolbar toolbar;

    private static final String EXTRA_STORE = "EXTRA_STORE";
    private static final String EXTRA_PRODUCT = "EXTRA_PRODUCT";

    /**
     * Stores the result of Store.createLight(store) under EXTRA_STORE, not the store passed in, so
     * UsersFragment later receives that form.
     */
    public static Intent createIntent(Context context, Store store) {
        Intent intent = new Intent(context, UserListActivity.class);
        intent.putExtra(EXTRA_STORE, Store.createLight(store));
        return intent;
    }

    public static Intent createIntent(Context context, Product product){
        Intent intent = new Intent(context, UserListActivity.class);
        intent.putExtra(EXTRA_PRODUCT, product);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupDrawer();
        setupToolbar();

        // Runs only on first creation; after a configuration change the retained fragment is
        // restored by the fragment manager, and adding another would stack a second copy in the
        // container.
        if (savedInstanceState == null) {
            UsersFragment usersFragment = null;

            // The store extra wins when both are present, matching the title order in
            // setupToolbar; with neither extra, usersFragment stays null and nothing is added.
            if (getIntent().hasExtra(EXTRA_STORE)) {
                Store store = getIntent().getParcelableExtra(EXTRA_STORE);
                usersFragment = UsersFragment.createInstance(store);
            } else if (getIntent().hasExtra(EXTRA_PRODUCT)) {
                Product product = getIntent().getParcelableExtra(EXTRA_PRODUCT);
                usersFragment = UsersFragment.createInstance(product);
            }

            if (usersFragment != null) {
                usersFragment.setRetainInstance(true);
                getFragmentManager().beginTransaction().add(R.id.container, usersFragment).commit();
            }
        }
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Titles follow the extra: followers for a store, likes for a product, and the generic
        // activity title when the intent carries neither.
        if (getIntent().hasExtra(EXTRA_STORE)) {
            ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.title_followers));
        } else if (getIntent().hasExtra(EXTRA_PRODUCT)) {
            ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.title_likes));
        } else {
            ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.title_activity_user_list));
        }

        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
