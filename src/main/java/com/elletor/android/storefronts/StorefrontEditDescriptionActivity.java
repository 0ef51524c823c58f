/*
 * Edits a store's short description on top of EditDescriptionActivity's editing screen.
 * createInstance passes the current text, a tooltip, a hint, a 255 length limit and a title as
 * extras, plus the store id and name. Save finishes at once when the text is unchanged. Otherwise
 * it sends the new text and the store name to the merchant API behind a progress dialog. On
 * success it hands the returned store to UserManager and finishes through the base class's
 * savePressed; on failure it stays open and shows a snackbar.
 */
package com.elletor.android.storefronts;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.view.MenuItem;

import com.elletor.android.EditDescriptionActivity;
import com.elletor.android.R;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.api.MerchantApiHelper;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.ui.dialog.ElletorProgressDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class StorefrontEditDescriptionActivity extends EditDescriptionActivity {

    private static final String STORE_ID = "STORE_ID";
    private static final String STORE_NAME = "STORE_NAME";
    private ElletorProgressDialog progressDialog;

    public static Intent createInstance(Context context, String storeId, String storeName, String description) {
        Intent intent = new Intent(context, StorefrontEditDescriptionActivity.class);
        // A null description is stored as an empty string, so the unchanged-text check in
        // onOptionsItemSelected can call equals on it.
        intent.putExtra("description", description == null ? "" : description);
        intent.putExtra("tooltip", context.getString(R.string.store_tooltip_edit_discription));
        intent.putExtra("hint", context.getString(R.string.store_short_description));
        intent.putExtra("max_length", 255);
        intent.putExtra("title", context.getString(R.string.label_edit_description));
        intent.putExtra(STORE_ID, storeId);
        intent.putExtra(STORE_NAME, storeName);

        return intent;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (item.getItemId() == R.id.action_save) {
            String newDescription = editText.getText().toString();
            // Compares against the original extra, so text that was edited and then restored
            // counts as unchanged and no request is sent.
            if (getIntent().getStringExtra("description").equals(newDescription)) {
                finishWitResult();
            } else {
                saveDescription(newDescription);
            }
        } else if (item.getItemId() == android.R.id.home) {
            // Up navigation goes through onBackPressed instead of finishing directly.
            onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void saveDescription(String newDescription) {
        showLoading();

        String storeId = getIntent().getStringExtra(STORE_ID);
        MixpanelHelper.track(this,
                             "Store Settings: Save Description",
                             MixpanelHelper.createJson("Store ID", storeId));
        // The store name from the launch extras is sent again along with the new description.
        MerchantApiHelper.updateStoreBasicInfo(this,
                                               storeId,
                                               getIntent().getStringExtra(STORE_NAME),
                                               newDescription,
                                               new Callback<PrivateStore>() {
                                                   // The dialog is dismissed and the returned store is
                                                   // handed to UserManager before the screen finishes.
                                                   @Override public void success(PrivateStore store, Response response) {
                                                       hideLoading();
                                                       UserManager.getInstance().privateStoreWasUpdated(store);
                                                       finishWitResult();
                                                   }

                                                   // The screen and the edited text stay in place after
                                                   // a failed save, so saving can be tried again.
                                                   @Override public void failure(RetrofitError error) {
                                                       hideLoading();
                                                       Snackbar.make(editText, R.string.merchant_save_store_error,
                                                                     Snackbar.LENGTH_LONG).show();
                                                   }
                                               });
    }

    /**
     * Delegates to the base class's savePressed for the finishing step.
     */
    private void finishWitResult() {
        super.savePressed();
    }

    private void showLoading() {
        // Dismisses any dialog still showing before opening a new one, so a second save does not
        // leave the first dialog behind.
        hideLoading();
        progressDialog = ElletorProgressDialog.showLoading(this, getString(R.string.pending_action_save));
    }

    public void hideLoading() {
        if (progressDialog != null) {
            ElletorProgressDialog.safeDismissDialog(progressDialog);
        }
        // The reference is cleared even when it was already null, so repeated calls are harmless.
        progressDialog = null;
    }
}
