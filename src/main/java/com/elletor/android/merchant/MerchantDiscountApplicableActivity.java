/*
 * Hosts a DiscountApplicableFragment that edits what a discount applies to, and hands the edited
 * discount back to the caller without saving it anywhere itself. A save returns RESULT_OK with the
 * discount. A cancel returns RESULT_CANCELED, after asking for confirmation if Discount.differ
 * reports changes. Both paths close the screen through super.onBackPressed, which skips this
 * class's own back handling.
 */
package com.elletor.android.merchant;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.elletor.android.R;
import com.elletor.android.merchant.model.Discount;
import com.elletor.android.merchant.ui.fragment.DiscountApplicableFragment;
import com.elletor.android.ui.widget.ElletorAlertDialog;
import com.elletor.android.util.ToolbarUtil;

public class MerchantDiscountApplicableActivity extends AppCompatActivity implements DiscountApplicableFragment.Listener {

    public static final String DISCOUNT = "DISCOUNT";
    private static final String STORE_ID = "STORE_ID";

    private static final String FRAGMENT_TAG = "discount";

    public static Intent createInstance(Context context, String storeId, Discount discount) {
        Intent intent = new Intent(context, MerchantDiscountApplicableActivity.class);
        intent.putExtra(STORE_ID, storeId);
        intent.putExtra(DISCOUNT, discount);
        return intent;
    }

    public MerchantDiscountApplicableActivity() {
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelled is the default result, so closing the screen any other way reports no change.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.activity_content_fragment_toolbar);

        String storeId = getIntent().getStringExtra(STORE_ID);
        Discount discount = getIntent().getParcelableExtra(DISCOUNT);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.discount_applies_to));

        setSupportActionBar(toolbar);

        // The fragment is created only on a fresh start; after recreation the restored instance
        // under FRAGMENT_TAG is reused.
        if (savedInstanceState == null) {
            FragmentManager fm = getFragmentManager();
            fm.beginTransaction()
                    .replace(R.id.container, DiscountApplicableFragment.newInstance(storeId, discount), FRAGMENT_TAG)
                    .commit();
        }

    }

    @Override
    public void onSave(Discount discount) {
        // The result is set before the activity closes, so the caller receives the edited
        // discount.
        Intent intent = new Intent();
        intent.putExtra(DISCOUNT, discount);
        setResult(RESULT_OK, intent);

        // The superclass method is called because this class's own onBackPressed would send the
        // user back into the fragment's cancelEdit instead of closing.
        super.onBackPressed();
    }

    @Override
    public void onCancel(Discount newDiscount, Discount originalDiscount) {
        // Unsaved edits need confirmation before they are dropped; the negative button keeps the
        // user on the screen.
        if (hasNewData(newDiscount, originalDiscount)) {
            new ElletorAlertDialog.Builder(this)
                    .setMessage(R.string.alert_discard_changes)
                    .setPositiveButton(R.string.action_discard, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            finishWithoutSaving();
                        }
                    })
                    .setNegativeButton(R.string.action_cancel, null)
                    .show();
        } else {
            finishWithoutSaving();
        }
    }

    private void finishWithoutSaving() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    private boolean hasNewData(Discount newDiscount, Discount originalDiscount) {
        return Discount.differ(newDiscount, originalDiscount);
    }

    @Override public void onBackPressed() {
        Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // Back is routed to the fragment's cancelEdit when it is present; otherwise the default
        // back behaviour runs.
        if (fragment != null && fragment instanceof DiscountApplicableFragment) {
            ((DiscountApplicableFragment) fragment).cancelEdit();
        } else {
            super.onBackPressed();
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded to the fragment whatever their request code, and super is not
        // called.
        Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
