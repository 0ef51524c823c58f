/*
 * Hosts a RegionPickerFragment that shows region codes built from an optional base list, the codes
 * already selected and the store's region, all read from the intent built by createIntent. The
 * activity defaults to a cancelled result. Back and Up both ask the fragment to save instead of
 * leaving directly. When the fragment reports through onSave, the chosen codes are returned under
 * SELECTED with RESULT_OK and the activity closes.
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
import com.elletor.android.merchant.ui.fragment.RegionPickerFragment;
import com.elletor.android.util.ToolbarUtil;

import java.util.ArrayList;

public class RegionsPickerActivity extends AppCompatActivity implements RegionPickerFragment.Listener {

    public static final String BASE_REGION_LIST = "BASE_REGION_LIST";
    /**
     * Key for the selected codes, both when they are passed in and when they are returned in the
     * result.
     */
    public static final String SELECTED = "selected";
    private static final String FRAGMENT_TAG = "REGION_FRAGMENT_TAG";
    private static final String TITLE = "title";
    private static final String STORE_REGION = "store_region";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // default result
        setResult(RESULT_CANCELED);

        setContentView(R.layout.activity_content_fragment_toolbar);

        String title = getIntent().getStringExtra(TITLE);
        String storeRegionCode = getIntent().getStringExtra(STORE_REGION);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, title);
        setSupportActionBar(toolbar);

        ArrayList<String> selectedCodes = getIntent().getStringArrayListExtra(SELECTED);
        ArrayList<String> baseRegionList = getIntent().getStringArrayListExtra(BASE_REGION_LIST);


        FragmentManager fragmentManager = getFragmentManager();
        // The fragment is added only on first creation; after recreation the framework restores
        // the existing one under the same tag.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .replace(R.id.container, RegionPickerFragment.newInstance(baseRegionList, selectedCodes, storeRegionCode), FRAGMENT_TAG)
                    .commit();
        }

    }

    public static Intent createIntent(Context context, String title, ArrayList<String> selectedCodes, String storeRegionCode) {
        // Passes a null base region list and forwards everything else unchanged.
        return createIntent(context, title, null, selectedCodes, storeRegionCode);
    }

    public static Intent createIntent(Context context, String title, ArrayList<String> baseRegionList, ArrayList<String> selectedCodes, String storeRegionCode) {
        Intent intent = new Intent(context, RegionsPickerActivity.class);
        intent.putExtra(TITLE, title);
        intent.putExtra(BASE_REGION_LIST, baseRegionList);
        intent.putExtra(SELECTED, selectedCodes);
        intent.putExtra(STORE_REGION, storeRegionCode);

        return intent;
    }

    @Override
    public void onSave(ArrayList<String> selectedCodes) {
        Intent data = new Intent();
        data.putExtra(SELECTED, selectedCodes);

        setResult(RESULT_OK, data);
        // Calls the superclass directly, so the overridden onBackPressed, which asks the fragment
        // to save, does not run again.
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up is routed through onBackPressed so it triggers the same save as the back
                // button.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);

        // With no picker fragment under the tag, back behaves normally and the cancelled default
        // result remains.
        if (fragment instanceof RegionPickerFragment) {
            ((RegionPickerFragment) fragment).onSave();
        } else {
            super.onBackPressed();
        }
    }
}
