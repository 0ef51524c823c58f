package com.elletor.android;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

import com.elletor.android.ui.fragment.SettingsFragment;
import com.elletor.android.util.ToolbarUtil;

/**
 * App settings inside the navigation drawer; the preferences themselves live in SettingsFragment.
 */
public class SettingsActivity extends BaseDrawerActivity {

    private static final String FRAGMENT_TAG = "settings";

    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setupDrawer();
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.status_bar_bg));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.title_activity_settings));
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.label_open_drawer, R.string.label_close_drawer);

        // After recreation the framework restores the fragment under FRAGMENT_TAG.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.container, new SettingsFragment(), FRAGMENT_TAG).commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return NAVDRAWER_ITEM_SETTINGS;
    }
}
