/*
 * Shows the receipt for a completed Checkout, which is passed as a parcelable extra built by the
 * static getIntent. On first launch it adds a CheckoutReceiptFragment created from that checkout.
 * The toolbar has a fixed title, and tapping its navigation icon acts as Back.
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
import com.elletor.android.consumer.model.Checkout;
import com.elletor.android.consumer.ui.fragment.CheckoutReceiptFragment;
import com.elletor.android.util.ToolbarUtil;

public class CheckoutReceiptActivity extends AppCompatActivity {

    public static final int RESULT_CHECKOUT_COMPLETED = 1758;

    private static final String EXTRA_CHECKOUT = "EXTRA_CHECKOUT";

    /**
     * This static factory has the same name as Activity.getIntent() but takes parameters, so the
     * no-argument call in onCreate still returns the intent that launched the activity.
     */
    public static Intent getIntent(Context context, Checkout checkout) {

        Intent intent = new Intent(context, CheckoutReceiptActivity.class);
        intent.putExtra(EXTRA_CHECKOUT, checkout);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);

        setupActionBar(getString(R.string.title_checkout_receipt));

        FragmentManager fragmentManager = getFragmentManager();

        // The extra is read only on first launch. After recreation the framework restores the
        // fragment, which was added without a tag.
        if (savedInstanceState == null) {

            Checkout checkout = getIntent().getParcelableExtra(EXTRA_CHECKOUT);
            CheckoutReceiptFragment fragment = CheckoutReceiptFragment.newInstance(checkout);
            fragmentManager.beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    private void setupActionBar(String title) {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, title);
        setSupportActionBar(toolbar);

        // The navigation icon goes through onBackPressed, so it leaves the screen exactly as the
        // system Back button does.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
