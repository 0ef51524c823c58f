/*
 * Shows the items of a single Collection, which is passed as a parcelable extra built by
 * getIntent, inside a CollectionListFragment. The toolbar title is the collection's name, and the
 * navigation icon acts as Back. The fragment is added only on first launch, so the framework's
 * restored copy is reused after recreation.
 */
package com.elletor.android.consumer.ui;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.elletor.android.R;
import com.elletor.android.consumer.ui.fragment.CollectionListFragment;
import com.elletor.android.discover.model.Collection;
import com.elletor.android.util.ToolbarUtil;

public class CollectionListActivity extends AppCompatActivity {

    private static final String EXTRA_COLLECTION = "EXTRA_COLLECTION";

    /**
     * Callers should launch through this so the extra is present; onCreate calls getName on the
     * collection without a null check.
     */
    public static Intent getIntent(Context context, Collection collection) {

        Intent intent = new Intent(context, CollectionListActivity.class);
        intent.putExtra(EXTRA_COLLECTION, collection);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before setupActionBar because the collection's name becomes the toolbar title. This
        // happens on every create, including recreation.
        Collection collection = getIntent().getParcelableExtra(EXTRA_COLLECTION);

        setContentView(R.layout.activity_collection_list);
        setupActionBar(collection.getName());

        FragmentManager fragmentManager = getFragmentManager();

        // Adding the fragment again on recreation would place a duplicate over the one the
        // framework restored.
        if (savedInstanceState == null) {

            CollectionListFragment fragment = CollectionListFragment.newInstance(collection);
            fragmentManager.beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    private void setupActionBar(String collectionName) {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, collectionName);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
