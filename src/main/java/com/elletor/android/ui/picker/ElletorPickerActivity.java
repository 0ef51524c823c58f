/*
 * Lets the user pick one or several strings from a list by hosting a PickerFragment and returning
 * the choice as result extras. Callers build the launch Intent with one of the createIntent
 * overloads. onCreate reads those extras and chooses the fragment factory by the SINGLE_CHOICE
 * extra, which defaults to true and is set to false only by the multiple-choice overload. The
 * fragment calls back onSelectedIndex or onSelectedIndices, and each call overwrites the result
 * with RESULT_OK. Single choice may finish at once depending on FINISH_ON_SELECT, while multiple
 * choice stays open until back or up is pressed.
 */
package com.elletor.android.ui.picker;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.elletor.android.R;
import com.elletor.android.util.ToolbarUtil;

import java.util.ArrayList;

public class ElletorPickerActivity extends AppCompatActivity implements PickerFragment.Listener {

    /**
     * Used both by the shorter overloads and as the fallback when the FINISH_ON_SELECT extra is
     * absent.
     */
    private static final boolean DEFAULT_FINISH_ON_SELECT_SINGLE_CHOICE = true;

    private static final String FINISH_ON_SELECT = "finish_on_select";
    private static final String TITLE = "title";
    private static final String ITEMS = "items";
    private static final String SINGLE_CHOICE = "single_choice";

    /**
     * SELECTED_INDEX and SELECTED_INDICES serve as launch extras for the initial selection and as
     * result keys for the final one. SHIFTED_INDICES is only a launch extra, and it lists items
     * shown indented.
     */
    public static final String SELECTED_INDEX = "index";
    public static final String SELECTED_INDICES = "indices";
    public static final String SHIFTED_INDICES = "SHIFTED_INDICES";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays cancelled unless a selection callback replaces it.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_content_fragment_toolbar);

        ArrayList<String> items = getIntent().getStringArrayListExtra(ITEMS);
        // -1 means nothing is preselected, which PickerFragment also treats as no selection.
        int index = getIntent().getIntExtra(SELECTED_INDEX, -1);
        // Either list may be null, for example the selected indices in single choice mode or the
        // shifted indices from overloads that pass null.
        ArrayList<Integer> indices = getIntent().getIntegerArrayListExtra(SELECTED_INDICES);
        ArrayList<Integer> shiftedIndices = getIntent().getIntegerArrayListExtra(SHIFTED_INDICES);
        String title = getIntent().getStringExtra(TITLE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, title);
        setSupportActionBar(toolbar);

        // This is the android.app FragmentManager, because PickerFragment extends
        // android.app.Fragment.
        FragmentManager fragmentManager = getFragmentManager();
        if (savedInstanceState == null) {
            Fragment fragment;
            // Defaults to true, so every single-choice overload, none of which puts this extra,
            // gets single choice.
            if (getIntent().getBooleanExtra(SINGLE_CHOICE, true)) {
                fragment = PickerFragment.newInstance(items, shiftedIndices, index);
            } else {
                fragment = PickerFragment.newInstance(items, shiftedIndices, indices);
            }
            fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    /**
     * Returns an Intent that can be used to start this Activity under single choice mode.
     */
    public static Intent createIntent(Context context, String title, ArrayList<String> items,
            ArrayList<Integer> shiftedIndices, int selectedIndex, boolean finishOnSelectSingleChoice) {
        // Does not put SINGLE_CHOICE, relying on its default of true in onCreate.
        Intent intent = new Intent(context, ElletorPickerActivity.class);
        intent.putExtra(TITLE, title);
        intent.putExtra(ITEMS, items);
        intent.putExtra(SELECTED_INDEX, selectedIndex);
        intent.putExtra(SHIFTED_INDICES, shiftedIndices);
        intent.putExtra(FINISH_ON_SELECT, finishOnSelectSingleChoice);
        return intent;
    }

    /**
     * Returns an Intent that can be used to start this Activity under single choice mode, with
     * shifted items.
     */
    public static Intent createIntent(Context context, String title, ArrayList<String> items,
            ArrayList<Integer> shiftedIndices, int selectedIndex) {
        // Finishes on select by default.
        return createIntent(context, title, items, shiftedIndices, selectedIndex,
                DEFAULT_FINISH_ON_SELECT_SINGLE_CHOICE);
    }

    /**
     * Returns an Intent that can be used to start this Activity under single choice mode.
     */
    public static Intent createIntent(Context context, String title, ArrayList<String> items,
            int selectedIndex) {
        return createIntent(context, title, items, selectedIndex,
                DEFAULT_FINISH_ON_SELECT_SINGLE_CHOICE);
    }

    /**
     * Returns an Intent that can be used to start this Activity under single choice mode.
     */
    public static Intent createIntent(Context context, String title, ArrayList<String> items,
            int selectedIndex, boolean finishOnSelectSingleChoice) {
        // Null shifted indices, so no item is indented.
        return createIntent(context, title, items, null, selectedIndex, finishOnSelectSingleChoice);
    }

    /**
     * Returns an Intent that can be used to start this Activity under single choice mode.
     */
    public static Intent createIntent(Context context, String title, CharSequence[] items,
            int selectedIndex) {
        // Each CharSequence is converted with toString because the extra holds an ArrayList of
        // String.
        ArrayList<String> strings = new ArrayList<String>(items.length);
        for (CharSequence cs : items) {
            strings.add(cs.toString());
        }
        return createIntent(context, title, strings, selectedIndex);
    }

    /**
     * Returns an Intent that can be used to start this Activity under multiple choice mode.
     */
    public static Intent createIntent(Context context, String title, ArrayList<String> items,
            ArrayList<Integer> selectedIndices) {
        // No FINISH_ON_SELECT or SHIFTED_INDICES is put, so multiple choice never finishes on a
        // tap and shows no indented items.
        Intent intent = new Intent(context, ElletorPickerActivity.class);
        intent.putExtra(TITLE, title);
        intent.putExtra(ITEMS, items);
        intent.putExtra(SELECTED_INDICES, selectedIndices);
        intent.putExtra(SINGLE_CHOICE, false);
        return intent;
    }

    @Override
    public void onSelectedIndex(int index) {
        // The result is replaced on every tap, so the last pick made before leaving is the one
        // returned.
        Intent data = new Intent();
        data.putExtra(SELECTED_INDEX, index);
        setResult(RESULT_OK, data);
        // With the flag false the screen stays open so the user can change the pick; the result is
        // already set in either case.
        if (finishOnSelectSingleChoice()) {
            onBackPressed();
        }
    }

    private boolean finishOnSelectSingleChoice() {
        // A missing extra yields true.
        return getIntent().getBooleanExtra(FINISH_ON_SELECT,
                DEFAULT_FINISH_ON_SELECT_SINGLE_CHOICE);
    }

    @Override
    public void onSelectedIndices(ArrayList<Integer> indices) {
        Intent data = new Intent();
        // Like single choice, every change overwrites the result; the Activity only returns it
        // when the user leaves with back or up.
        data.putExtra(SELECTED_INDICES, indices);
        setResult(RESULT_OK, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The toolbar's up arrow behaves like back, keeping whatever result was last set.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
