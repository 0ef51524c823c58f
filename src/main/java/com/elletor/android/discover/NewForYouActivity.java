/*
 * Hosts the new-for-you feed fragment under a toolbar whose back arrow finishes the screen. The
 * title comes from an optional intent extra and falls back to a string resource when it is missing
 * or empty; the fragment is added only on a fresh start so recreation does not duplicate it.
 */
package com.elletor.android.discover;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.elletor.android.BaseDrawerActivity;
import com.elletor.android.R;
import com.elletor.android.discover.ui.fragment.NewForYouFragment;
import com.elletor.android.util.ToolbarUtil;

public class NewForYouActivity extends BaseDrawerActivity {

    private static final String TITLE = "EXTRA_TITLE";

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_for_you);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setupDrawer();
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (!TextUtils.isEmpty(getIntent().getStringExtra(TITLE))) {
            ToolbarUtil.setToolbarTitle(toolbar, getIntent().getStringExtra(TITLE));
        } else {
            ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.title_activity_feed));
        }

        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.status_bar_bg));

        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, new NewForYouFragment())
                    .commit();
        }
    }

    /**
     * Returns the toolbar found in onCreate; it is null until onCreate has run.
     */
    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Static overload, distinct from the activity's own getIntent(). A null title adds no extra,
     * and an empty one is stored but still leads onCreate to the fallback title.
     */
    public static Intent getIntent(Activity activity, String title) {
        Intent intent = new Intent(activity, NewForYouActivity.class);

        if (title != null) {
            intent.putExtra(TITLE, title);
        }

        return intent;
    }

}
