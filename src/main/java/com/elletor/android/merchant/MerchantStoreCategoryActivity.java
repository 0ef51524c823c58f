/*
 * Hosts one StoreCategoryItemsFragment for a store's categories and turns the fragment's callbacks
 * into this activity's result. The caller builds the launch intent with createInstance, and
 * onCreate reads those extras back and passes them to the fragment. When the fragment reports a
 * save or a deletion, the category map is flattened into a list stored under CATEGORIES with
 * RESULT_OK. Only a save also finishes the activity. Back presses go to the fragment while it is
 * attached.
 */
package com.elletor.android.merchant;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.elletor.android.R;
import com.elletor.android.merchant.ui.fragment.StoreCategoryItemsFragment;
import com.elletor.android.model.StoreCategory;
import com.elletor.android.util.ToolbarUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MerchantStoreCategoryActivity extends AppCompatActivity implements StoreCategoryItemsFragment.Listener {

    /**
     * Key used by both the launch intent and the result intent, so the caller reads the returned
     * list with the same constant.
     */
    public static final String CATEGORIES = "categories";

    private final static String STORE_ID = "store_id";

    private static final String CHECK_PARENT = "check_parent";

    /**
     * The same tag adds the fragment in onCreate and finds it again in onBackPressed, so both
     * lookups depend on it.
     */
    private final static String FRAGMENT_TAG = "c";

    /**
     * Packs the store id, the category list and the parent-check flag into the extras that
     * onCreate reads back.
     */
    public static Intent createInstance(Context context, String storeId,
            ArrayList<StoreCategory> categories, boolean checkParent) {

        Intent intent = new Intent(context, MerchantStoreCategoryActivity.class);
        intent.putExtra(CATEGORIES, categories);
        intent.putExtra(STORE_ID, storeId);
        intent.putExtra(CHECK_PARENT, checkParent);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default result, so leaving before any save or deletion reports RESULT_CANCELED; a later
        // setResult call replaces it.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.activity_order);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar,
                getString(R.string.merchant_product_add_navigation));

        setSupportActionBar(toolbar);

        String storeId = getIntent().getStringExtra(STORE_ID);
        ArrayList<StoreCategory> categories = getIntent()
                .getParcelableArrayListExtra(CATEGORIES);
        // When the extra is absent the flag is false.
        boolean checkParent = getIntent().getBooleanExtra(CHECK_PARENT, false);


        FragmentManager fragmentManager = getFragmentManager();

        // After recreation the FragmentManager restores the fragment under FRAGMENT_TAG, so adding
        // it only on first creation keeps a second copy out of the container.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.container,
                    StoreCategoryItemsFragment.newInstance(storeId,
                            categories, checkParent), FRAGMENT_TAG).commit();
        }
    }

    @Override
    public void onSaveCategories(HashMap<String, StoreCategory> mCategories) {
        saveAndFinish(mCategories);
    }

    @Override
    public void onCategoryDeleted(String storeId, HashMap<String, StoreCategory> mCategories) {

        Intent output = new Intent();
        ArrayList<StoreCategory> categories = new ArrayList<>();

        // Only the map values are copied; the keys are dropped and the list order follows HashMap
        // iteration order.
        for (StoreCategory category : mCategories.values()) {
            categories.add(category);
        }

        output.putParcelableArrayListExtra(CATEGORIES, categories);
        setResult(RESULT_OK, output);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up button takes the same path as the system back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        FragmentManager fragmentManager = getFragmentManager();

        Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);

        // While the fragment is attached it handles back itself and nothing here finishes the
        // activity; the default behaviour runs only when it is absent.
        if (fragment instanceof StoreCategoryItemsFragment) {
            StoreCategoryItemsFragment fragment1 = (StoreCategoryItemsFragment) fragment;
            fragment1.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Same result packing as onCategoryDeleted, followed by finish so the caller receives
     * RESULT_OK with the list.
     */
    private void saveAndFinish(HashMap<String, StoreCategory> mCategories) {
        Intent output = new Intent();
        ArrayList<StoreCategory> categories = new ArrayList<>();

        for (StoreCategory category : mCategories.values()) {
            categories.add(category);
        }

        output.putParcelableArrayListExtra(CATEGORIES, categories);
        setResult(RESULT_OK, output);
        finish();
    }
}
