package com.elletor.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.elletor.android.util.AppUtil;

/**
 * Shown instead of the app when the server's config requires a newer version; the only way on is
 * the store listing.
 */
public class DeprecatedActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deprecated);

        findViewById(R.id.btnUpdate).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        AppUtil.launchPlayStore(this, getPackageName());
    }
}
