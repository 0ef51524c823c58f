/*
 * Adds or edits one shipping alternative of a store and reports the outcome to the caller. The
 * intent carries the store id, the alternative (null means a new one) and an optional onboarding
 * step. onCreate hands these, with the store's currency and country, to ShippingEditFragment,
 * which calls back through onSave, onCancel and onDelete. Saves and deletes run through
 * MerchantStoreManager and complete through Otto bus events, which this activity receives only
 * between onResume and onPause. For that reason onResume asks the manager whether an operation is
 * still running and restores the progress dialog. The caller gets RESULT_OK or RESULT_DELETED with
 * the alternative as an extra, and canceled otherwise.
 */
package com.elletor.android.merchant;

import android.app.Activity;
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
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.api.event.StoreShippingAlternativeDeleteEvent;
import com.elletor.android.merchant.api.event.StoreShippingAlternativeSaveEvent;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.merchant.ui.fragment.ShippingEditFragment;
import com.elletor.android.merchant.ui.holder.home.OnboardingStepViewHolder;
import com.elletor.android.model.ShippingAlternative;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.ui.widget.ElletorAlertDialog;
import com.elletor.android.util.ToolbarUtil;

public class StoreShippingEditActivity extends AppCompatActivity implements ShippingEditFragment.Listener {

    private static final String FRAGMENT_TAG = "shipping";

    /**
     * Custom result code for a successful deletion; 10 does not clash with RESULT_OK (-1) or
     * RESULT_CANCELED (0).
     */
    public static final int RESULT_DELETED = 10;
    
    /**
     * Extra key used both for the alternative passed in at launch and for the one returned in the
     * result Intent.
     */
    public static final String SHIPPING_ALTERNATIVE = "SHIPPING_ALTERNATIVE";
    private static final String STORE_ID = "STORE_ID";
    private static final String ONBOARDING_STEP = "ONBOARDING_STEP";

    private String storeId;
    /**
     * Alternative given at launch, or null when adding. It picks the toolbar title, decides the
     * isNew flag passed on save, and controls whether onResume looks for a pending deletion.
     */
    private ShippingAlternative shippingAlternative;

    private Toolbar toolbar;
    /**
     * Currently open progress dialog, or null; showLoading and hideLoading keep at most one open
     * at a time.
     */
    private ElletorProgressDialog progressDialog;

    /**
     * Overload for the case without an onboarding step; it passes null for the step.
     */
    public static Intent createInstance(
            Context context, String storeId, ShippingAlternative shippingAlternative) {

        return createInstance(context, storeId, shippingAlternative, null);
    }

    public static Intent createInstance(
            Context context, String storeId, ShippingAlternative shippingAlternative,
            OnboardingStepViewHolder.OnboardingStep onboardingStep) {

        Intent intent = new Intent(context, StoreShippingEditActivity.class);
        intent.putExtra(STORE_ID, storeId);
        intent.putExtra(SHIPPING_ALTERNATIVE, shippingAlternative);
        intent.putExtra(ONBOARDING_STEP, onboardingStep);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // By default we indicate that we canceled our action
        setResult(Activity.RESULT_CANCELED);

        setContentView(R.layout.activity_content_fragment_toolbar);

        this.storeId = getIntent().getStringExtra(STORE_ID);

        this.shippingAlternative = getIntent().getParcelableExtra(SHIPPING_ALTERNATIVE);

        OnboardingStepViewHolder.OnboardingStep onboardingStep
                = getIntent().getParcelableExtra(ONBOARDING_STEP);

        // The store must already be known to UserManager because the fragment needs its currency
        // and country. Without it the screen closes at once, keeping the canceled result set
        // above.
        PrivateStore store = UserManager.getInstance().getPrivateStore(storeId);
        if (store == null) {
            finish();
            return;
        }

        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (shippingAlternative == null) {
            ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.store_settings_shipping_add));
        } else {
            ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.store_settings_shipping_edit));
        }
        setSupportActionBar(toolbar);

        // Only on first creation. After recreation the framework restores the tagged fragment with
        // its unsaved edits.
        final FragmentManager fm = getFragmentManager();
        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .replace(R.id.container, ShippingEditFragment
                                    .newInstance(storeId, store.getCurrency(), store.getCountry(),
                                            shippingAlternative, onboardingStep)
                            , FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);

        // Reads the manager's state rather than local fields because a save or delete may have
        // started before the activity was paused or recreated. Saving is checked first, so if both
        // are pending the saving message is shown.
        if (MerchantStoreManager.getInstance().isShippingAlternativeSavingInOperation(storeId)) {
            showSaving();
        } else if (shippingAlternative != null &&
                MerchantStoreManager.getInstance()
                        .isShippingAlternativeDeletionInOperation(storeId, shippingAlternative.getId())) {

            showDeleting();
        } else {
            // Nothing is pending, so any dialog left over from before the pause is closed.
            hideLoading();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While unregistered, this instance receives no save or delete events; onResume makes up
        // for that by re-reading the manager's state.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onSave(ShippingAlternative shippingAlternative, ShippingAlternative originShippingAlternative) {
        showSaving();
        // The parameter shadows the field. The edited copy from the fragment is what gets saved,
        // while the isNew flag comes from the launch extra being null.
        MerchantStoreManager.getInstance().saveShippingAlternative(
                this, storeId, shippingAlternative, this.shippingAlternative == null);
    }

    @Subscribe
    public void onStoreShippingAlternativeSaveEvent(StoreShippingAlternativeSaveEvent event) {
        // Only the store id is compared, so any save event for this store ends the waiting state
        // here.
        if (TextUtils.equals(event.getStoreId(), storeId)) {
            hideLoading();
            if (event.isSuccess()) {
                // Returns the alternative carried by the event, which may differ from the copy the
                // fragment edited.
                saveWasSuccessful(event.getShippingAlternative());
            } else {
                displayErrorSaving();
            }
        }
    }

    private void saveWasSuccessful(ShippingAlternative shippingAlternative) {
        Intent result = new Intent();
        result.putExtra(SHIPPING_ALTERNATIVE, shippingAlternative);
        setResult(RESULT_OK, result);
        finish();
    }

    private void displayErrorSaving() {
        // Anchored to the toolbar. The activity stays open, so the user can try saving again.
        Snackbar.make(toolbar, R.string.store_settings_shipping_error_updating,
                Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel(final ShippingAlternative shippingAlternative,
                         final ShippingAlternative originShippingAlternative) {
        // Asks for confirmation only when ShippingAlternative.differ reports a change between the
        // edited and the original alternative. The negative button has no listener, so it just
        // closes the dialog and editing continues.
        if (hasNewData(shippingAlternative, originShippingAlternative)) {
            new ElletorAlertDialog.Builder(this)
                    .setMessage(R.string.alert_discard_changes)
                    .setPositiveButton(R.string.action_discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishWithoutSaving();
                        }
                    })
                    .setNegativeButton(R.string.action_cancel, null)
                    .show();
        } else {
            finishWithoutSaving();
        }
    }

    @Override
    public void onDelete(final ShippingAlternative shippingAlternative) {
        // A delete always needs confirmation; nothing happens until the positive button is
        // pressed.
        new ElletorAlertDialog.Builder(this)
                .setMessage(R.string.store_settings_shipping_delete_confirm_message)
                .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteShippingAlternative(shippingAlternative);
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    private void deleteShippingAlternative(ShippingAlternative shippingAlternative) {
        showDeleting();
        // The progress dialog is shown before the request, and the outcome arrives later as a
        // StoreShippingAlternativeDeleteEvent handled below.
        MerchantStoreManager.getInstance().deleteShippingAlternative(
                this, storeId, shippingAlternative);
    }

    @Subscribe
    public void onStoreShippingAlternativeDeleteEvent(StoreShippingAlternativeDeleteEvent event) {
        // As with saves, only the store id is matched, not the alternative's id.
        if (TextUtils.equals(event.getStoreId(), storeId)) {
            hideLoading();
            if (event.isSuccess()) {
                deleteWasSuccessful(event.getShippingAlternative());
            } else {
                displayErrorDeletingAlternative();
            }
        }
    }

    private void deleteWasSuccessful(ShippingAlternative shippingAlternative) {
        Intent result = new Intent();
        result.putExtra(SHIPPING_ALTERNATIVE, shippingAlternative);
        // RESULT_DELETED with the event's alternative lets the caller tell a deletion apart from a
        // save, which returns RESULT_OK.
        setResult(RESULT_DELETED, result);
        finish();
    }

    private void displayErrorDeletingAlternative() {
        Snackbar.make(toolbar, R.string.store_settings_shipping_delete_error,
                Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Calls super.onBackPressed directly, bypassing this class's override, which would hand the
     * press back to the fragment's cancelEdit instead of closing the screen.
     */
    private void finishWithoutSaving() {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    private boolean hasNewData(ShippingAlternative from, ShippingAlternative to) {
        return ShippingAlternative.differ(from, to);
    }

    @Override
    public void onBackPressed() {
        // Back is offered first to the edit fragment so that unsaved changes can be confirmed. The
        // default back behaviour runs only when no ShippingEditFragment is found under the tag.
        Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment != null && fragment instanceof ShippingEditFragment) {
            ((ShippingEditFragment) fragment).cancelEdit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every activity result to the tagged fragment; if that fragment is absent, the
        // result is dropped.
        Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showSaving() {
        showLoading(getString(R.string.pending_action_save));
    }

    private void showDeleting() {
        showLoading(getString(R.string.store_settings_shipping_delete_waiting));
    }

    private void showLoading(String message) {
        // Closes any open dialog first, so moving from saving to deleting never leaves two dialogs
        // stacked.
        hideLoading();
        progressDialog = ElletorProgressDialog.showLoading(this, message);
    }

    private void hideLoading() {
        if (progressDialog != null) {
            ElletorProgressDialog.safeDismissDialog(progressDialog);
        }
        // Cleared in every case, so the next showLoading or onResume starts from a known empty
        // state.
        progressDialog = null;
    }
}
