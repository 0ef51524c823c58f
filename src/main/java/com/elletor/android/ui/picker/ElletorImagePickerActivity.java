/*
 * Hosts an image-picking fragment under a toolbar and turns the fragment's callbacks into this
 * Activity's result. onCreate first sets RESULT_CANCELED, so leaving by any route other than
 * onCheckedDone returns a cancellation. On a fresh start it adds the fragment, passing the
 * single-choice flag from the launching Intent. Selection changes retitle the toolbar with a
 * count. Done packs the picked Uris under IMAGES and finishes, and cancel goes through the normal
 * back path.
 */
package com.elletor.android.ui.picker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.elletor.android.R;
import com.elletor.android.util.MediaUtil;

import java.util.ArrayList;

public class ElletorImagePickerActivity extends AppCompatActivity
        implements ImagePickerFragment.Listener {

    /**
     * Result Intent extra key holding the list of picked image Uris.
     */
    public static final String IMAGES = "images";

    private static final String SINGLE_CHOICE = "single_choice";

    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so that a back press, or a close before any pick, leaves the
        // caller with RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.activity_image_pick);

        setupToolbar();

        // Only on a fresh start; after recreation the FragmentManager restores the existing
        // fragment, and replacing it again would drop its state.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.container,
                            ImagePickerFragment.newInstance(
                                    getIntent().getBooleanExtra(SINGLE_CHOICE, false)))
                    .commit();
        }
    }

    /**
     * Create an Intent which can be used to start this Activity. Use {@link #onActivityResult(int,
     * int, Intent)} to receive the result.
     */
    public static Intent createIntent(Context context) {
        // Passes false, so the fragment is created outside single choice mode.
        return createIntent(context, false);
    }

    /**
     * Create an Intent which can be used to start this Activity. Use {@link #onActivityResult(int,
     * int, Intent)} to receive the result.
     */
    public static Intent createIntent(Context context, boolean singleChoice) {
        Intent intent = new Intent(context, ElletorImagePickerActivity.class);
        // Read back in onCreate, where a missing extra also means false.
        intent.putExtra(SINGLE_CHOICE, singleChoice);
        return intent;
    }

    /**
     * The toolbar is kept in a field because onCheckedChanged retitles it later.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setTitle(getString(R.string.merchant_product_photos));
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_close);
    }

    @Override
    public void onCheckedDone(ArrayList<ImagePickerFragment.Item> items) {
        Intent data = new Intent();
        ArrayList<Uri> uris = new ArrayList<>();
        // Each Item is read as a MediaUtil.MediaItem to get its Uri. An empty selection still
        // returns RESULT_OK with an empty list.
        for (MediaUtil.MediaItem item : items) {
            uris.add(item.getUri());
        }
        data.putParcelableArrayListExtra(IMAGES, uris);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onCheckedChanged(ArrayList<ImagePickerFragment.Item> items) {
        // A null or empty list restores the default title. Otherwise the count is passed both as
        // the plural quantity and as the format argument, so 3 items picks the plural form for 3
        // and fills in 3.
        if (items != null && items.size() > 0) {
            toolbar.setTitle(getResources().getQuantityString(R.plurals.selected,
                    items.size(), items.size()));
        } else {
            toolbar.setTitle(getString(R.string.merchant_product_photos));
        }
    }

    @Override
    public void onCheckedCancel() {
        // Goes through the back path, so the RESULT_CANCELED set in onCreate stays in place.
        onBackPressed();
    }
}
