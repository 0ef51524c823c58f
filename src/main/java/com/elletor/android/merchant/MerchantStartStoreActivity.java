/*
 * Landing screen that invites a user to open a store. It shows the commission for the user's
 * country and, where the country uses the in-app payment service, a terms line with three tappable
 * links. Tapping start either opens login first or goes straight to store creation; after login,
 * the result handler continues creation if a user now exists. Creation reuses the first existing
 * store if there is one; otherwise it asks the store manager for a new one behind a progress
 * dialog and offers a retry on error. The result stays cancelled until a store screen is opened.
 */
package com.elletor.android.merchant;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elletor.android.LoginActivity;
import com.elletor.android.R;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.manager.PricingManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.model.Config;
import com.elletor.android.model.Me;
import com.elletor.android.model.Pricing;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.ui.widget.ElletorAlertDialog;
import com.elletor.android.util.BitmapUtil;
import com.elletor.android.util.SpanUtil;
import com.elletor.android.util.TypefaceSpan;

public class MerchantStartStoreActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code for the login screen, matched again in onActivityResult.
     */
    private static final int REQUEST_LOGIN = 1;

    private TextView labelMarketplace2;
    private TextView labelTnc;
    /**
     * Null whenever no loading dialog is known to be showing; hideLoading resets it.
     */
    private ElletorProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the result code to cancelled first
        setResult(RESULT_CANCELED);

        setContentView(R.layout.activity_merchant_start_store);
        labelMarketplace2 = (TextView) findViewById(R.id.labelMarketplace2);
        labelTnc = (TextView) findViewById(R.id.labelTnc);
        // Pricing is looked up by the user's locale country. With no entry, the default fee
        // percentage fills the same string and the terms line is hidden.
        Pricing.PricingByCountry pricing = PricingManager.get().getPricingForCountry(
                LocaleManager.getUserLocale().getCountry());
        if (pricing != null) {
            setPricing(pricing);
        } else {
            labelMarketplace2.setText(getString(R.string.start_store_label_marketplace_3,
                    Config.getDefaultTransactionFeePercentage()));
            labelTnc.setVisibility(View.GONE);
        }
        findViewById(R.id.btnStart).setOnClickListener(this);

        ImageView bg = (ImageView) findViewById(R.id.imgBackground);
        bg.setImageBitmap(
                BitmapUtil.shrinkFullscreenBitmapFromResource(this, R.drawable.start_store_bg));
    }

    /**
     * Fills the commission label from the country's pricing, and builds the linked terms text only
     * when the country uses the in-app payment service.
     */
    private void setPricing(Pricing.PricingByCountry pricing) {
        labelMarketplace2.setText(
                getString(R.string.start_store_label_marketplace_3, pricing.getCommission()));
        if (pricing.isElletorPaymentService()) {
            String tnc = getString(R.string.signup_managed_tnc_1);
            String uri1 = getString(R.string.signup_managed_tnc_2);
            final String urlTerms = "https://store.example/terms-of-service-2017";
            final String urlPrivacy = "https://store.example/privacy-policy";
            final String urlStripe = "https://stripe.com/ie/connect-account/legal";
            final SpannableStringBuilder spannedTnc = new SpannableStringBuilder(
                    getString(R.string.signup_managed_tnc, tnc, uri1, tnc));
            // The formatted text must contain each part. Otherwise indexOf returns -1 and setSpan
            // rejects the negative start.
            int startIndex = spannedTnc.toString().indexOf(tnc);
            spannedTnc.setSpan(new SpanUtil.InternalURLSpan(urlTerms), startIndex,
                    startIndex + tnc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannedTnc.setSpan(new TypefaceSpan(this, 3), startIndex,
                    startIndex + tnc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            startIndex = spannedTnc.toString().indexOf(uri1);
            spannedTnc.setSpan(new SpanUtil.InternalURLSpan(urlPrivacy), startIndex,
                    startIndex + uri1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannedTnc.setSpan(new TypefaceSpan(this, 3), startIndex,
                    startIndex + uri1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Searching from the privacy link's start skips the first tnc occurrence, so this
            // finds the one placed after uri1.
            startIndex = spannedTnc.toString().indexOf(tnc, startIndex);
            spannedTnc.setSpan(new SpanUtil.InternalURLSpan(urlStripe), startIndex,
                    startIndex + tnc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannedTnc.setSpan(new TypefaceSpan(this, 3), startIndex,
                    startIndex + tnc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // LinkMovementMethod makes the URL spans respond to taps; without it the links would
            // be styled but ignore clicks.
            labelTnc.setMovementMethod(LinkMovementMethod.getInstance());
            labelTnc.setText(spannedTnc);
            labelTnc.setVisibility(View.VISIBLE);
        } else {
            labelTnc.setVisibility(View.GONE);
        }
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, MerchantStartStoreActivity.class);
    }

    @Override
    public void onBackPressed() {
        // Finishes first and then overrides the exit animation. Above API 16 the previous screen
        // scales up while this one slides down.
        finish();

        //Override transition added for Api level greater than 16
        if (Build.VERSION.SDK_INT > 16) {
            this.overridePendingTransition(R.anim.in_scale_up, R.anim.out_slide_to_bottom);
        } else {
            this.overridePendingTransition(R.anim.no_animation, R.anim.out_slide_to_bottom);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnStart:
                MixpanelHelper.track(this, "Start Store: Get Started");
                launchStartStore();
                break;
        }
    }

    private void launchStartStore() {
        // Logged-in users go straight to creation. Others open login for a result, and
        // onActivityResult picks up from there.
        if (UserManager.getInstance().hasUser()) {
            createStore();
        } else {
            Intent intent = LoginActivity.createLoginIntentFrom(this, LoginActivity.FROM_CREATE_STORE);
            startActivityForResult(intent, REQUEST_LOGIN);

            //Override transition added for Api level greater than 16
            if (Build.VERSION.SDK_INT > 16) {
                this.overridePendingTransition(R.anim.in_slide_from_bottom, R.anim.out_scale_down);
            } else {
                this.overridePendingTransition(R.anim.in_slide_from_bottom, R.anim.no_animation);
            }
        }
    }

    private void createStore() {
        // If the user already has a store, take the first one and use it
        if (UserManager.getInstance().hasUser() && UserManager.getInstance().hasStores()) {
            Me.StorePreview storePreview = UserManager.getInstance().getMe().getStores().get(0);
            goToHomeShopActivity(storePreview.getId());
            return;
        }
        // The loading dialog shows before the asynchronous request and is hidden in both the
        // success and the error callback.
        showLoading();
        MerchantStoreManager.getInstance().createStore(this,
                new MerchantStoreManager.CreateStoreCallback() {
                    @Override
                    public void onStoreCreated(PrivateStore store) {
                        hideLoading();
                        goToHomeShopActivity(store.getId());
                    }

                    @Override
                    public void onStoreCreateError() {
                        hideLoading();
                        showErrorCreateDialog();
                    }
                });
    }

    private void goToHomeShopActivity(String storeId) {
        // Opens the store's home screen with drawer item id -1, then marks this screen's result OK
        // and closes it, so going back does not return here.
        Intent intent = HomeShopActivity.createIntent(this, storeId, -1);
        startActivity(intent);

        setResult(RESULT_OK);
        finish();
    }

    private void showErrorCreateDialog() {
        new ElletorAlertDialog.Builder(this)
                .setMessage(R.string.store_start_error)
                .setPositiveButton(R.string.action_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        createStore();
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                })
                .show();
    }

    /*****************************************************************************************
     * Utils
     * ***************************************************************************************
     */

    private void showLoading() {
        // A second call while the dialog is showing keeps the existing one instead of stacking
        // another.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ElletorProgressDialog.showLoading(this, null);
        }
    }

    private void hideLoading() {
        if (progressDialog != null) {
            ElletorProgressDialog.safeDismissDialog(progressDialog);
        }
        // Cleared unconditionally, so the next showLoading creates a new dialog.
        progressDialog = null;
    }

    /*****************************************************************************************
     * ActivityResult
     * ***************************************************************************************
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the login request is handled. createStore runs only if login produced a user, so a
        // cancelled login leaves the user on this screen.
        switch (requestCode) {
            case REQUEST_LOGIN:
                if (UserManager.getInstance().hasUser()) {
                    createStore();
                }
                break;
        }
    }
}
