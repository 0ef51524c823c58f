/*
 * Shows the PayPal approval page in a WebViewFragment and turns its return or cancel redirect into
 * an activity result. onCreate registers the two checkout-specific paths with the fragment, which
 * calls back onOverrideUrl. That method reads query parameters from the redirect URL, stores them
 * on the launch intent and finishes with a completed or canceled result code.
 */
package com.elletor.android.consumer.ui;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.elletor.android.R;
import com.elletor.android.ui.fragment.WebViewFragment;
import com.elletor.android.util.ToolbarUtil;

public class PayPalActivity extends AppCompatActivity implements WebViewFragment.WebviewOverrideListener{

  public static final String KEY_EXTRA_PAYPAL_URL = "KEY_EXTRA_PAYPAL_URL";
  public static final String KEY_EXTRA_CHECKOUT_ID = "KEY_EXTRA_CHECKOUT_ID";

  public static final String RESULT_TOKEN = "RESULT_TOKEN";
  public static final String RESULT_PAYER_ID = "RESULT_PAYER_ID";
  public static final String RESULT_TRANSACTION = "RESULT_TRANSACTION";

  public static final int RESULT_PAYPAL_COMPLETED = 7542;
  public static final int RESULT_PAYPAL_CANCELED = 7543;

  /**
   * Path templates in which '{checkout_id}' is replaced with the checkout id; for example, id
   * 'abc' gives '/abc/offsite/cancel'.
   */
  public static String CANCELLED = "/{checkout_id}/offsite/cancel";
  public static String REVIEW_TOKEN = "/{checkout_id}/offsite/return";
  private String checkoutId;

  public static Intent getIntent(Context context, String checkout, String url) {
    Intent intent = new Intent(context, PayPalActivity.class);
    intent.putExtra(KEY_EXTRA_CHECKOUT_ID, checkout);
    intent.putExtra(KEY_EXTRA_PAYPAL_URL, url);
    return intent;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_checkout);
    // The result defaults to RESULT_CANCELED, so leaving with the back button before any redirect
    // reports a cancel.
    setResult(RESULT_CANCELED);

    setupActionBar(getString(R.string.title_activity_paypal));

    FragmentManager fragmentManager = getFragmentManager();

    // The fragment is added only on first creation, so a recreated activity does not stack a
    // second one.
    if (savedInstanceState == null) {

      String redirectUrl = getIntent().getStringExtra(KEY_EXTRA_PAYPAL_URL);
      checkoutId = getIntent().getStringExtra(KEY_EXTRA_CHECKOUT_ID);

      WebViewFragment webViewFragment = new WebViewFragment();

      webViewFragment.setOverrideListener(this, new String[] {
          CANCELLED.replace("{checkout_id}", checkoutId),
          REVIEW_TOKEN.replace("{checkout_id}", checkoutId) });

      Bundle bundle = new Bundle();
      bundle.putString("ARGUMENT_URL_KEY", redirectUrl);
      webViewFragment.setArguments(bundle);

      fragmentManager.beginTransaction()
          .add(R.id.container, webViewFragment)
          .commit();
    }
  }

  private void setupActionBar(String title) {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    ToolbarUtil.setToolbarTitle(toolbar, title);
    setSupportActionBar(toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onBackPressed();
      }
    });
  }

  /**
   * Paths are compared ignoring case, and any path matching neither template is ignored here.
   */
  @Override public void onOverrideUrl(String path, String url) {

    if (path.equalsIgnoreCase(REVIEW_TOKEN.replace("{checkout_id}", checkoutId))) {
      Uri uri = Uri.parse(url);
      // Each value is null when the redirect URL lacks that query parameter.
      String token = uri.getQueryParameter("token");
      String payerID = uri.getQueryParameter("PayerID");
      String transaction = uri.getQueryParameter("transaction");

      Intent intent = getIntent();
      intent.putExtra(RESULT_TOKEN, token);
      intent.putExtra(RESULT_PAYER_ID, payerID);
      intent.putExtra(RESULT_TRANSACTION, transaction);

      setResult(RESULT_PAYPAL_COMPLETED, intent);
      finish();
    } else if (path.equalsIgnoreCase(CANCELLED.replace("{checkout_id}", checkoutId))) {
      Uri uri = Uri.parse(url);
      String transaction = uri.getQueryParameter("transaction");
      // The cancel result carries only the transaction parameter, under the same key as on
      // completion.
      Intent intent = getIntent();
      intent.putExtra(RESULT_TRANSACTION, transaction);
      setResult(RESULT_PAYPAL_CANCELED, intent);
      finish();
    }
  }

}
