/*
 * Edits a store's VAT settings inside a TaxFragment and saves them through MerchantStoreManager.
 * The fragment reports save and cancel through TaxFragment.Listener. onSave shows a progress
 * dialog and starts the update, and the resulting StoreVatEvent on the shared bus either finishes
 * with RESULT_OK or shows a snackbar describing the error. Back is passed to the fragment's
 * cancelEdit, and onCancel asks before discarding when the edited values differ from the store's
 * saved VAT. The result defaults to RESULT_CANCELED, so only a successful save reports RESULT_OK.
 */
package com.elletor.android.merchant;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.api.event.StoreVatEvent;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.merchant.model.StoreVat;
import com.elletor.android.merchant.model.TaxSettingsUpdateError;
import com.elletor.android.merchant.ui.fragment.TaxFragment;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.ui.widget.ElletorAlertDialog;
import com.elletor.android.util.ToolbarUtil;

public class StoreSettingsTaxActivity extends AppCompatActivity implements TaxFragment.Listener {

    private static final String STORE_ID = "STORE_ID";
    private static final String FRAGMENT_TAG = "t";
    private String storeId;
    private Toolbar toolbar;

    private ElletorProgressDialog progressDialog;

    /**
     * Rejects a null store id up front because onCreate looks up the store with it.
     */
    public static Intent createInstance(Context context, String storeId) {
        if (storeId == null) {
            throw new IllegalArgumentException("storeId is null");
        }

        Intent i = new Intent(context, StoreSettingsTaxActivity.class);
        i.putExtra(STORE_ID, storeId);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that every exit other than a successful save, including the early finish
        // below, reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_content_fragment_toolbar);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.label_tax));
        setSupportActionBar(toolbar);

        storeId = getIntent().getStringExtra(STORE_ID);
        // The store must already be available from UserManager; if it is not, the screen shows an
        // error toast and closes without adding the fragment.
        final PrivateStore store = UserManager.getInstance().getPrivateStore(storeId);
        if (store == null) {
            Toast.makeText(this, R.string.error_something_went_wrong, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        // The fragment is added only on a fresh start; after recreation, the restored fragment
        // under FRAGMENT_TAG is reused.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                           .replace(R.id.container, TaxFragment.newInstance(store.getId()), FRAGMENT_TAG)
                           .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);

        // An update may still be running from before a pause or recreation, so the manager's
        // in-operation flag decides whether the dialog is shown again.
        boolean isLoading = MerchantStoreManager.getInstance().isStoreVatInOperation(storeId);
        if (isLoading) {
            showLoading();
        } else {
            hideLoading();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // While the TaxFragment is present, Back does not finish the activity directly; it asks
        // the fragment to cancel its edit instead.
        if (fragment instanceof TaxFragment) {
            ((TaxFragment) fragment).cancelEdit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onSave(PrivateStore store, StoreVat storeVat) {
        showLoading();
        MerchantStoreManager.getInstance().updateStoreVat(this, store.getId(), storeVat);
    }

    @Subscribe
    public void onStoreTaxEvent(StoreVatEvent event) {
        // Events for other stores are ignored; for this store the dialog is hidden on both
        // outcomes.
        if (TextUtils.equals(storeId, event.getStoreId())) {
            hideLoading();
            if (event.isSuccess()) {
                saveSuccess();
            } else {
                displayErrorUpdatingVat(event.getError());
            }
        }
    }

    private void showLoading() {
        // Dismissing first keeps at most one dialog open, since onResume and onSave can both call
        // this method.
        hideLoading(); // Hide existing dialog, if any
        progressDialog = ElletorProgressDialog.showLoading(this, getString(R.string.pending_action_save));
    }

    private void hideLoading() {
        if (progressDialog != null) {
            ElletorProgressDialog.safeDismissDialog(progressDialog);
        }
        progressDialog = null;
    }

    private void displayErrorUpdatingVat(TaxSettingsUpdateError error) {
        // Default message, replaced by the invalid-VAT-number message only when the error reports
        // that case; a null error keeps the default.
        @StringRes int text = R.string.store_settings_tax_error_updating;
        if (error != null && error.hasInvalidVatNumber()) {
            text = R.string.store_settings_tax_error_invalid_vat_number;
        }

        Snackbar.make(toolbar, text, Snackbar.LENGTH_SHORT).show();
    }

    private void saveSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCancel(PrivateStore store, StoreVat storeVat) {
        // Changes exist when StoreVat.storeVatsDiffer finds the saved VAT and the edited one
        // different; Discard then finishes, and Cancel keeps editing. Without changes,
        // super.onBackPressed skips this class's override, so closing does not loop back into
        // cancelEdit.
        if (hasChanges(store, storeVat)) {
            new ElletorAlertDialog.Builder(this)
                    .setMessage(R.string.alert_discard_changes)
                    .setPositiveButton(R.string.action_discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.action_cancel, null)
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    private boolean hasChanges(PrivateStore store, StoreVat storeVat) {
        return StoreVat.storeVatsDiffer(store.getVat(), storeVat);
    }
}
