package com.elletor.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;

import com.elletor.android.ui.fragment.SearchFragment;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Base of the search screens: a query field in the toolbar over the fragment from createFragment.
 * Typing is passed to the fragment; a single-choice pick returns RESULT_OK with the picked objects
 * under "RESULT".
 */
public abstract class SearchActivity extends AppCompatActivity implements SearchFragment.Listener {

    private static final String FRAGMENT_TAG = "SEARCH_FRAGMENT";

    protected EditText editText;

    public abstract SearchFragment createFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);

        editText = (EditText) findViewById(R.id.editText);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text set before the fragment exists is not passed on; the fragment reads its
                // initial query from its own arguments.
                Fragment fragment = getFragment();
                if (fragment instanceof SearchFragment) {
                    ((SearchFragment) fragment).onQueryTextChange(s.toString());
                }
            }
        });
    }

    /**
     * The fragment is added here rather than in onCreate, so subclasses can read their extras in
     * onCreate after super.onCreate before createFragment is called.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, createFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }

    public Fragment getFragment() {
        return getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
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

    @Override
    public <T extends Parcelable> void onCheckedChanged(SearchFragment<T> sender, Hashtable<String, T> checked) {
        // Multiple-choice screens return their selection themselves.
        if (sender.isSingleChoice() && !checked.isEmpty()) {
            Intent data = new Intent();
            data.putParcelableArrayListExtra("RESULT", new ArrayList<Parcelable>(checked.values()));
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
