package com.elletor.android.ui.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;

/**
 * Preference screen whose rows draw their own dividers (see ElletorPreference), so the list's
 * dividers are removed. The list is kept in listView, e.g. as the anchor of snackbars.
 */
public class ElletorPreferenceFragment extends PreferenceFragment {

    protected ListView listView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The ListView that PreferenceFragment's layout provides. It exists only once super has
        // built the view.
        listView = (ListView) view.findViewById(android.R.id.list);
        // Clearing both the drawable and the height leaves no gap between rows.
        listView.setDivider(null);
        listView.setDividerHeight(0);
    }
}
