/*
 * Lets a merchant pick terms for one store through a TermsFragment and returns the saved Terms to
 * the caller. A save is handed to MerchantStoreManager, and its outcome arrives later as a
 * TermsSaveEvent on the Otto bus. The activity listens for that event only between onResume and
 * onPause, and onResume rebuilds the progress dialog from the manager's saving state. Success
 * finishes with RESULT_OK and the Terms. Failure shows a Snackbar and stays open. Backing out goes
 * through the fragment's cancelEdit, and onCancel asks before discarding a changed selection.
 */
package com.elletor.android.merchant;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.merchant.api.event.TermsSaveEvent;
import com.elletor.android.merchant.model.terms.Terms;
import com.elletor.android.merchant.model.terms.TermsOptions;
import com.elletor.android.merchant.ui.fragment.TermsFragment;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.ui.widget.ElletorAlertDialog;
import com.elletor.android.util.ToolbarUtil;

public class MerchantTermsActivity extends AppCompatActivity implements TermsFragment.Listener {

    private static final String STORE_ID = "STORE_ID";

    /**
     * Result extra key under which finishWithSuccess returns the saved Terms.
     */
    public static final String TERMS = "TERMS";

    private static final String FRAGMENT_TAG = "terms";

    private String storeId;
    private Toolbar toolbar;
    /**
     * Non-null only while the saving dialog is up; hideLoading always resets it to null.
     */
    private ElletorProgressDialog progressDialog;


    public static Intent createInstance(Context context, String storeId) {

        Intent intent = new Intent(context, MerchantTermsActivity.class);
        intent.putExtra(STORE_ID, storeId);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default result, so any exit other than a successful save reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.activity_content_fragment_toolbar);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar,
                getString(R.string.store_settings_terms_conditions));

        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);

        storeId = getIntent().getStringExtra(STORE_ID);

        // On first creation only, the fragment is placed and the analytics event is tracked; a
        // recreated activity does neither.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.container, TermsFragment.newInstance(storeId), FRAGMENT_TAG).commit();

            MixpanelHelper.track(MerchantTermsActivity.this, "Terms: Show Options");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts only until onPause, so save events posted while paused never reach
        // this activity; the manager check below restores the dialog state instead.
        BusProvider.getInstance().register(this);

        // Show progress if saving while paused
        if (MerchantStoreManager.getInstance().isTermsSaving(storeId)) {
            showSaving();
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

        Fragment fragment =  getFragmentManager().findFragmentByTag(FRAGMENT_TAG);

        // With the fragment attached, back does not finish directly; the fragment is asked to
        // cancel its edit.
        if (fragment instanceof TermsFragment) {
            TermsFragment fragmentTerms = (TermsFragment) fragment;
            fragmentTerms.cancelEdit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCancel(String currentlySelected, TermsOptions current) {

        if (hasChanges(currentlySelected, current)) {
            new ElletorAlertDialog.Builder(this).setMessage(R.string.alert_discard_changes)
                                                .setPositiveButton(R.string.action_discard, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finishWithOutSaving();
                                                    }
                                                }).setNegativeButton(R.string.action_cancel, null)
                                                .show();
        } else {
            finishWithOutSaving();
        }
    }

    /**
     * True only when both values are present and current does not report currentlySelected as
     * selected; for example, if isSelected("B") returns false the user is prompted. If either
     * value is null it returns false and the activity closes without asking.
     */
    private boolean hasChanges(String currentlySelected, TermsOptions current) {
        if (currentlySelected != null && current != null) {
            return !current.isSelected(currentlySelected);
        }

        return false;

    }

    @Subscribe
    public void onTermsSaveEvent(TermsSaveEvent event) {

        // Events for other stores are ignored; TextUtils.equals also treats two null ids as a
        // match.
        if (TextUtils.equals(storeId, event.getStoreId())) {
            if (event.isSuccess()) {
                finishWithSuccess(event.getTerms());
            } else {
                displayErrorSaving();
            }
        }
    }

    @Override
    public void onSave(String storeId, String currentlySelected, TermsOptions current) {
        // The save is asynchronous, and its result comes back through onTermsSaveEvent. The
        // storeId sent here is the fragment's parameter, while events are matched against the
        // field set in onCreate.
        MerchantStoreManager.getInstance().setTerms(this, storeId, currentlySelected);
        showSaving();
        MixpanelHelper.trackTermsType(MerchantTermsActivity.this, "Terms: Save", currentlySelected);
    }

    private void showSaving() {
        // Dismisses any dialog already showing, so calling this from both onSave and onResume
        // never stacks two dialogs.
        hideLoading();
        progressDialog = ElletorProgressDialog.showLoading(this, getString(R.string.pending_action_save));
    }

    private void hideLoading() {
        if (progressDialog != null) {
            ElletorProgressDialog.safeDismissDialog(progressDialog);
        }

        progressDialog = null;
    }

    private void finishWithSuccess(Terms terms) {

        hideLoading();

        Intent output = new Intent();
        output.putExtra(TERMS, terms);
        setResult(RESULT_OK, output);
        // Finishing here returns the Terms under TERMS with RESULT_OK.
        finish();
    }

    private void finishWithOutSaving() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void displayErrorSaving() {
        hideLoading();
        // After a failure the activity stays open and the result stays RESULT_CANCELED, so the
        // user can try saving again.
        Snackbar.make(toolbar, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
    }
}
