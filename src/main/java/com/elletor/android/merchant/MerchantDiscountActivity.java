/*
 * Hosts a DiscountFragment so a merchant can create or edit one discount of a store, and passes
 * the fragment's save, cancel and delete requests on to MerchantStoreManager. The outcome of a
 * save or delete comes back later as an Otto bus event, which closes the screen with RESULT_OK
 * (the saved discount plus a NEW flag) or RESULT_DELETED (the deleted discount), or shows a
 * snackbar on failure. The activity is registered on the bus only between onResume and onPause, so
 * onResume asks the manager whether an operation is still running and restores or clears the
 * progress dialog to match.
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
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.api.event.DiscountDeleteEvent;
import com.elletor.android.merchant.api.event.DiscountSaveEvent;
import com.elletor.android.merchant.model.Discount;
import com.elletor.android.merchant.model.Hint;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.merchant.ui.fragment.DiscountFragment;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.ui.widget.ElletorAlertDialog;
import com.elletor.android.util.ToolbarUtil;

public class MerchantDiscountActivity extends AppCompatActivity implements DiscountFragment.Listener {

    public static final String NEW = "NEW";
    public static final String DISCOUNT = "DISCOUNT";
    private static final String STORE_ID = "STORE_ID";
    private static final String HINT = "HINT";

    /**
     * Custom result code, distinct from RESULT_OK and RESULT_CANCELED, so the caller can tell a
     * deletion apart from a save or a cancel.
     */
    public static final int RESULT_DELETED = 10;

    private static final String FRAGMENT_TAG = "discount";

    private String storeId;
    /**
     * The discount this screen opened with. It is restored from saved state on recreation, and its
     * dummy id decides both the toolbar title and the NEW flag returned after a save.
     */
    private Discount discount;

    private ElletorProgressDialog progressDialog;
    private Toolbar toolbar;

    public static Intent createInstance(Context context, String storeId, Discount discount) {
        return createInstance(context, storeId, discount, null);
    }

    /**
     * The hint may be null; it is handed unchanged to the fragment on first creation.
     */
    public static Intent createInstance(Context context, String storeId, Discount discount, Hint hint) {
        Intent intent = new Intent(context, MerchantDiscountActivity.class);
        intent.putExtra(STORE_ID, storeId);
        intent.putExtra(DISCOUNT, discount);
        intent.putExtra(HINT, hint);
        return intent;
    }

    public MerchantDiscountActivity() {
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelled is the default result, so any finish before a successful save or delete,
        // including the early exit for an unknown store, reports cancellation.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.activity_content_fragment_toolbar);

        storeId = getIntent().getStringExtra(STORE_ID);
        discount = getIntent().getParcelableExtra(DISCOUNT);
        // Saved state takes priority over the intent extra, so the discount survives recreation.
        if (savedInstanceState != null && savedInstanceState.containsKey(DISCOUNT)) {
            discount = savedInstanceState.getParcelable(DISCOUNT);
        }

        PrivateStore store = UserManager.getInstance().getPrivateStore(storeId);
        // If UserManager has no store for this id, the activity finishes at once, before the
        // toolbar or the fragment are set up.
        if (store == null) {
            finish();
            return;
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // With no discount supplied, a default one in the store's currency is created, which makes
        // this an add screen.
        if (discount == null) {
            discount = Discount.createDefault(store.getCurrency());
        }

        if (discount.hasDummyId()) {
            ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.discounts_add));
        } else {
            ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.discounts_edit));
        }

        setSupportActionBar(toolbar);

        Hint hint = getIntent().getParcelableExtra(HINT);
        // The fragment is only added on a fresh start; after recreation the FragmentManager
        // restores the existing one under FRAGMENT_TAG.
        if (savedInstanceState == null) {
            if (hint == null && discount == null && !Hint.isDone(this, "HINT_DISCOUNT", storeId)
                    && !MerchantStoreManager.getInstance().hasDiscounts(storeId)) {
                hint = new Hint("HINT_DISCOUNT", storeId, getString(R.string.discount_hint_title), getString(R.string.discount_hint_body), getString(R.string.action_got_it));
            }

            FragmentManager fm = getFragmentManager();
            fm.beginTransaction()
                    .replace(R.id.container, DiscountFragment.newInstance(storeId, store.getCurrency(), discount, hint), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(DISCOUNT, discount);
    }

    @Override public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);

        // A save or delete started before a pause may still be in flight; the dialog is shown
        // again so the user cannot start a second one.
        boolean isLoading = MerchantStoreManager.getInstance().isDiscountInOperation(storeId, discount);
        if (isLoading) {
            showLoading();
        } else {
            hideLoading();
        }
    }

    @Override public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    /******************************************************************************
     * SAVE
     ******************************************************************************/
    private void saveWasSuccessful(Discount discount) {
        Intent intent = new Intent();
        intent.putExtra(DISCOUNT, discount);
        // NEW is read from the field, the discount the screen opened with, rather than from the
        // returned discount. For example, a discount opened with a dummy id reports NEW as true.
        intent.putExtra(NEW, this.discount.hasDummyId());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void displayErrorSaving() {
        // Without a connection a dedicated no-connection snackbar is shown instead of the generic
        // save error.
        if (!ApiUtil.hasInternetConnection(this)) {
            LogHelper.logNoConnectionSnackbar(toolbar);
        } else {
            Snackbar.make(toolbar, R.string.discounts_update_error, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Subscribe
    public void onDiscountSaveEvent(DiscountSaveEvent event) {
        // Events are matched only by store id. Any save result for the same store closes or alerts
        // this screen, and two null ids also count as equal.
        if (TextUtils.equals(event.getStoreId(), storeId)) {
            hideLoading();

            if (event.isSuccess()) {
                saveWasSuccessful(event.getDiscount());
            } else {
                displayErrorSaving();
            }
        }
    }

    /******************************************************************************
     * DELETE
     ******************************************************************************/
    @Subscribe
    public void onDiscountDeleteEvent(DiscountDeleteEvent event) {
        if (TextUtils.equals(event.getStoreId(), storeId)) {
            hideLoading();

            if (event.isSuccess()) {
                deleteWasSuccessful(event.getDiscount());
            } else {
                displayErrorDeletingDiscount();
            }
        }
    }

    private void showLoading() {
        // Any existing dialog is dismissed first, so only one is ever tracked in progressDialog
        // and none is left open unreferenced.
        hideLoading();
        progressDialog = ElletorProgressDialog.showLoading(this, "");
    }

    private void hideLoading() {
        if (progressDialog != null) {
            ElletorProgressDialog.safeDismissDialog(progressDialog);
        }
        progressDialog = null;
    }

    /******************************************************************************
     * Listener callbacks
     ******************************************************************************/
    @Override
    public void onSave(final String storeId, Discount discount, Discount originalDiscount) {
        // Example: a use limit of 5 with 7 recorded uses blocks the save with a snackbar, while a
        // use count equal to the limit (5 and 5) is allowed through.
        boolean mayProceed = true;
        // A use limit of -1 means unlimited uses
        if (discount.getUseLimit() != -1
                && discount.getUseCount() > discount.getUseLimit()) {
            Snackbar.make(toolbar, getString(R.string.discount_error_limit,
                            discount.getUseCount()), Snackbar.LENGTH_LONG) // TODO: Pluriliez
                    .show();
            mayProceed = false;
        }
        if (mayProceed) {
            showLoading();
            if (discount.hasDummyId()) {
                // New and existing discounts are tracked as different analytics events; only an
                // update sends the discount id.
                MixpanelHelper.track(this, "Discounts: Add: Create", MixpanelHelper.createJson("Store ID", storeId));
            } else {
                MixpanelHelper.track(this, "Discounts: Update: Save", MixpanelHelper.createStoreDiscountParams(storeId, discount.getId()));
            }
            // The call returns before the save finishes; the result arrives as a DiscountSaveEvent
            // handled in onDiscountSaveEvent.
            MerchantStoreManager.getInstance().saveDiscount(this, storeId, discount);
        }
    }

    @Override
    public void onCancel(Discount newDiscount, Discount originalDiscount) {
        // If Discount.differ reports edits, the user must confirm before the changes are dropped;
        // the negative button only closes the dialog.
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

    /******************************************************************************
     * Delete callback
     ******************************************************************************/
    @Override public void onDelete(final String storeId, final Discount discount) {
        // Nothing is deleted until the positive button is pressed.
        new ElletorAlertDialog.Builder(this)
                .setMessage(R.string.discounts_delete_confirm_message)
                .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        deleteDiscount(storeId, discount);
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    private void deleteDiscount(String storeId, Discount discount) {
        showLoading();
        // The outcome arrives asynchronously as a DiscountDeleteEvent.
        MerchantStoreManager.getInstance().deleteStoresDiscount(this, storeId, discount);
    }

    private void deleteWasSuccessful(Discount discount) {
        Intent intent = new Intent();
        intent.putExtra(DISCOUNT, discount);
        setResult(RESULT_DELETED, intent);
        finish();
    }

    private void displayErrorDeletingDiscount() {
        Snackbar.make(toolbar, R.string.discounts_delete_error, Snackbar.LENGTH_SHORT).show();
    }

    private void finishWithoutSaving() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private boolean hasNewData(Discount newDiscount, Discount originalDiscount) {
        return Discount.differ(newDiscount, originalDiscount);
    }

    @Override public void onBackPressed() {
        // Back is handed to the fragment's cancelEdit when the fragment is present; otherwise the
        // activity finishes directly.
        Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment != null && fragment instanceof DiscountFragment) {
            ((DiscountFragment) fragment).cancelEdit();
        } else {
            finish();
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded to the hosted fragment whatever its request code, and super is
        // not called.
        Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
