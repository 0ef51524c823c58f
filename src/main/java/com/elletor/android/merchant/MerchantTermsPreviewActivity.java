/*
 * Shows either the terms or the return policy of one Option as HTML in a WebViewFragment. The
 * option's title is the toolbar title and the subtitle names which document is shown. Callers
 * launch it through createInstance, and onCreate throws if no option was passed. Both the
 * toolbar's navigation icon and the home menu item close the screen.
 */
package com.elletor.android.merchant;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.elletor.android.R;
import com.elletor.android.merchant.model.terms.Option;
import com.elletor.android.ui.fragment.WebViewFragment;
import com.elletor.android.util.ToolbarUtil;

public class MerchantTermsPreviewActivity extends AppCompatActivity  {

    private static final String OPTION = "OPTION";

    private static final String RETURN_POLICY = "RETURN_POLICY";

    private static final String FRAGMENT_TAG = "WebViewFragment";

    /**
     * isReturnPolicy picks which of the option's two texts is displayed, and also the toolbar
     * subtitle.
     */
    public static Intent createInstance(Context context, Option option, boolean isReturnPolicy) {

        Intent intent = new Intent(context, MerchantTermsPreviewActivity.class);
        intent.putExtra(OPTION, option);
        intent.putExtra(RETURN_POLICY, isReturnPolicy);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        Option option = getIntent().getParcelableExtra(OPTION);
        // Without the extra, the terms text is shown.
        boolean isReturnPolicy = getIntent().getBooleanExtra(RETURN_POLICY, false);

        // Fails before setupActionBar or the fragment would read the missing option.
        if (option == null) {
            throw new IllegalArgumentException("preview activity launched without option");
        }

        setupActionBar(option, isReturnPolicy);

        // After recreation the restored fragment is found by its tag, so a new one is built only
        // when none exists.
        Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);

        if (fragment == null) {
            WebViewFragment webViewFragment = new WebViewFragment();
            // For example, with isReturnPolicy true the fragment gets option.getReturnPolicy();
            // otherwise it gets option.getTerms().
            String html = isReturnPolicy ? option.getReturnPolicy() : option.getTerms();
            Bundle arguments = new Bundle();
            arguments.putString("ARGUMENT_HTML", html);
            webViewFragment.setArguments(arguments);

            getFragmentManager().beginTransaction().add(R.id.container, webViewFragment, FRAGMENT_TAG).commit();
        }
    }

    private void setupActionBar(Option option, boolean isReturnPolicy) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        String title = option.getTitle();
        String subtitle = isReturnPolicy ? getString(R.string.store_settings_return_policy) : getString(R.string.store_settings_terms_conditions);

        ToolbarUtil.setToolbarTitle(toolbar, title);
        ToolbarUtil.setToolbarSubtitle(toolbar, subtitle);

        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        // The navigation click finishes directly; onOptionsItemSelected also handles the home
        // item.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Finishes on home but still passes the item to the superclass and returns its result.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
