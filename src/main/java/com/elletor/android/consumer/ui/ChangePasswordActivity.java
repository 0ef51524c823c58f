/*
 * Lets a signed-in user change their password by entering the old and new one and tapping Done in
 * the menu. attemptSave validates the fields, shows a progress dialog and starts
 * LoginApiHelper.changePassword. The outcome arrives later as a ChangePasswordEvent on the Otto
 * bus. The activity is registered on the bus only between onResume and onPause, so it receives the
 * event only while in the foreground. On success it returns RESULT_OK and finishes. On failure it
 * shows an alert whose wording depends on the server's error body.
 */
package com.elletor.android.consumer.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.LoginApiHelper;
import com.elletor.android.api.event.ChangePasswordEvent;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.ui.widget.ElletorAlertDialog;
import com.elletor.android.ui.widget.ElletorEditTextInput;
import com.elletor.android.util.CredentialUtil;
import com.elletor.android.util.ToolbarUtil;

public class ChangePasswordActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private ElletorEditTextInput oldPwd;
    private ElletorEditTextInput newPwd;

    /**
     * Holds the loading dialog only while a request is in flight; hideLoading sets it back to
     * null.
     */
    private ElletorProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.title_activity_change_password));
        setSupportActionBar(toolbar);

        oldPwd = (ElletorEditTextInput) findViewById(R.id.editOldPwd);
        oldPwd.setHintTextColor(getResources().getColor(R.color.txt_grey_light));
        oldPwd.setCaptionText(getString(R.string.hint_old_password));
        oldPwd.setTextSize(R.dimen.text_regular_size);
        oldPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        newPwd = (ElletorEditTextInput) findViewById(R.id.editNewPwd);
        newPwd.setHintTextColor(getResources().getColor(R.color.txt_grey_light));
        newPwd.setCaptionText(getString(R.string.hint_new_password));
        newPwd.setTextSize(R.dimen.text_regular_size);
        newPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_change_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so the Done branch reports the item as consumed. Every other item takes
        // the answer from the superclass.
        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.action_done:
                attemptSave();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with the unregister in onPause so the bus never holds a reference to a paused
        // activity.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onPasswordChanged(ChangePasswordEvent event) {

        // The dialog is dismissed before either branch runs, so success and failure both end the
        // loading state.
        hideLoading();
        if (event.isSuccess()) {
            setResult(Activity.RESULT_OK);
            finish();
        }
        else {

            // A generic message is the default. It is replaced only when the error body parses as
            // an AuthError whose error code equals "invalid_grant", which is shown to the user as
            // a wrong old password.
            String errorMessage = getString(R.string.error_change_pwd_error);
            if (event.getError() != null) {

                LoginApiHelper.AuthError authError = (LoginApiHelper.AuthError)
                        event.getError().getBodyAs(LoginApiHelper.AuthError.class);

                // The null check covers a body that could not be read as an AuthError.
                if (authError != null && "invalid_grant".equals(authError.getError())) {
                    errorMessage = getString(R.string.error_wrong_password);
                }
            }

            notifyUserWithError(errorMessage);
        }

    }

    private void notifyUserWithError(String errorMessage) {

        new ElletorAlertDialog.Builder(this)
                .setMessage(errorMessage)
                .setNeutralButton(R.string.action_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }

                })
                .create().show();
    }

    private void attemptSave() {

        // A non-null view means validation failed, and focus goes to the field that failed so the
        // user can correct it.
        View focusView = validatePasswordForm();

        if (focusView != null) {
            focusView.requestFocus();
        }
        else {

            showLoading();

            // The local oldPwd hides the field of the same name, which is why the field is reached
            // as this.oldPwd.
            String pwd = newPwd.getText();
            String oldPwd = this.oldPwd.getText();


            LoginApiHelper.changePassword(this, oldPwd, pwd);
        }


    }

    private void showLoading() {

        // Creates a dialog only if none is showing, so a second Done tap during a request does not
        // stack dialogs.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ElletorProgressDialog.showLoading(this, null);
        }
    }

    private void hideLoading() {

        if (progressDialog != null) {
            ElletorProgressDialog.safeDismissDialog(progressDialog);
        }

        // Cleared even when already null, so the next showLoading always builds a fresh dialog.
        progressDialog = null;
    }

    /**
     * Returns the first invalid field, or null if both pass. Errors from an earlier attempt are
     * cleared first, so stale messages disappear once a field is fixed.
     */
    private View validatePasswordForm() {

        this.newPwd.setError(null, null);
        this.oldPwd.setError(null, null);

        View focusView = null;

        String pwd = this.newPwd.getText();
        String oldPwd = this.oldPwd.getText();

        // The old password is checked first, so only one field is flagged at a time. For example,
        // an empty old password with the new password "x" flags and returns only the old field.
        if (TextUtils.isEmpty(oldPwd)) {

            this.oldPwd.setError(getResources().getString(R.string.error_need_password), null);

            focusView = this.oldPwd;
            focusView.setTag("OldPassword");

        }
        else if (TextUtils.isEmpty(pwd) || !CredentialUtil.isPasswordValid(pwd)) {

            newPwd.setError(getResources().getString(R.string.error_invalid_password), null);

            focusView = newPwd;
            focusView.setTag("NewPassword");
        }



        return focusView;
    }

}
