package com.elletor.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.elletor.android.ui.fragment.WebViewFragment;
import com.elletor.android.util.ToolbarUtil;

/**
 * Shows one web page under a title. Back steps through the page history before closing.
 */
public class WebViewActivity extends AppCompatActivity {

    private static final String URL = "URL";
    private static final String TITLE = "TITLE";
    private static final String FRAGMENT_TAG = "WebViewFragment";

    public static Intent createInstance(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(URL, url);
        intent.putExtra(TITLE, title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, getIntent().getStringExtra(TITLE));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // After recreation the framework restores the fragment under FRAGMENT_TAG.
        if (savedInstanceState == null) {
            WebViewFragment webViewFragment = new WebViewFragment();
            Bundle arguments = new Bundle();
            arguments.putString(WebViewFragment.ARGUMENT_URL_KEY, getIntent().getStringExtra(URL));
            webViewFragment.setArguments(arguments);

            getFragmentManager().beginTransaction().add(R.id.container, webViewFragment, FRAGMENT_TAG).commit();
        }
    }

    @Override
    public void onBackPressed() {
        WebViewFragment fragment = (WebViewFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
