/*
 * Collects a card number, expiry, CVC and postal code, and turns them into a Stripe token. It
 * returns a masked number, the token id and the card type to the caller. On every edit, the number
 * field's watcher rebuilds the shared card. That drives updateFilters to resize the number and CVC
 * length limits and swap the brand image, and the watcher then reformats the digits with spaces.
 * The other watchers move focus forward as each field completes. The done menu item runs
 * createCard, which checks the fields in order, rebuilds the card with the parsed expiry,
 * validates it and asks Stripe for a token asynchronously, finishing with RESULT_NEW_TOKEN on
 * success.
 */
package com.elletor.android.consumer.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.crashlytics.android.core.CrashlyticsCore;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.util.DateUtils;
import com.stripe.exception.AuthenticationException;
import com.elletor.android.R;
import com.elletor.android.consumer.model.CartPaymentMethod;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.util.KeyboardUtil;
import com.elletor.android.util.ToolbarUtil;
import com.elletor.android.util.UiUtil;

import io.fabric.sdk.android.Fabric;

import java.text.ParseException;

public class CreditCardActivity extends AppCompatActivity {

  public static final int DATE_FORMAT_CHAR_COUNT = 5;

  /**
   * Extra keys under which the result intent carries the masked number, the Stripe token id and
   * the card type string.
   */
  public static final String RESULT_CARD = "RESULT_CARD";
  public static final String RESULT_TOKEN = "RESULT_TOKEN";
  public static final String RESULT_CARD_TYPE = "RESULT_CARD_TYPE";

  public static final String EXTRA_METHOD = "EXTRA_METHOD";

  /**
   * Result code passed to setResult when a token was created; the caller sees this code rather
   * than RESULT_OK.
   */
  public static final int RESULT_NEW_TOKEN = 1475;

  /**
   * Carries the Stripe publishable key from getIntent(Context, CartPaymentMethod) to onCreate.
   */
  private static final String EXTRA_PUBLISHABLE_KEY = "EXTRA_PUBLISHABLE_KEY";

  /**
   * Only its length, 5, is used: it caps the expiry field and triggers the jump to the CVC field.
   */
  private static final String CARD_DATE_FORMAT = "MM/yy";
  private EditText editCard;
  private EditText editExpirationDate;
  private EditText editCVC;
  private EditText editPostalCode;

  private ImageView imgCard;

  /**
   * Card shared by the watchers and createCard. It is replaced with a number-only card on each
   * number edit, given the CVC by the CVC watcher, and rebuilt in full on submit.
   */
  private Card card;
  private String publishableKey;
  private static final int SPACE_COUNT_AMEX = 2;
  private static final int SPACE_COUNT_DEFAULT = 3;
  /**
   * CVC length caps: 4 for American Express, 3 for the other named brands, and 4 while the brand
   * is unknown.
   */
  private static final int AMEX_CVC_LENGHT = 4;
  private static final int DEFAULT_CVC_LENGHT = 3;
  private static final int MAX_CVC_LENGHT = 4;

  private ElletorProgressDialog progressDialog;

  private TextWatcher cardNumberWatcher = new TextWatcher() {
    // Set while the watcher rewrites the text itself, so the afterTextChanged call caused by that
    // replace returns without formatting again.
    boolean selfChange = false;

    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    public void afterTextChanged(Editable editable) {
      if (!selfChange) {
        // Spaces are stripped before building the card so validation and brand detection see
        // digits only; expiry and CVC stay empty until later.
        card = new Card(editable.toString().replaceAll(" ", ""), 0, 0, "");
        updateFilters();
        // A complete valid number skips formatting and moves straight to the expiry field.
        if (card.validateNumber()) {
          editExpirationDate.requestFocus();
        } else if (card.getType() != null) {
          int curPos = Selection.getSelectionEnd(editable);
          String formatted = formatNumber(editable.toString().replaceAll(" ", ""));
          selfChange = true;
          int length = editable.length();
          // This replace fires the watcher again and also passes through the field's input
          // filters, which may shorten the text.
          editable.replace(0, length, formatted, 0, formatted.length());
          // The caret is moved only when the filters kept the formatted text intact, and it shifts
          // by the number of spaces added. For example, the 5 digits '42424' with the caret at 5
          // become '4242 4', and the caret goes to 6.
          if (formatted.equals(editable.toString())) {
            Selection.setSelection(editable, formatted.length() - length + curPos);
          }
          selfChange = false;
        }
      }
    }
  };

  /**
   * Chooses the grouping from the card's brand: 4-6-5 for American Express and Diners Club, groups
   * of four otherwise. The card and its type must be non-null here.
   */
  private String formatNumber(String car) {
    String formatted;
    if (card.getType().equals("American Express") || card.getType().equals("Diners Club")) {
      formatted = format15Text(car);
    } else {
      formatted = format16Text(car);
    }
    return formatted;
  }

  /**
   * Builds the launch intent, reading the publishable key out of the payment method so onCreate
   * only needs a string extra.
   */
  public static Intent getIntent(Context context, CartPaymentMethod method) {
    Intent intent = new Intent(context, CreditCardActivity.class);
    intent.putExtra(EXTRA_PUBLISHABLE_KEY, method.getStripePublishableKey());
    intent.putExtra(EXTRA_METHOD, method);
    return intent;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    // The floating-window decision comes from the theme, and its window attributes are set before
    // super.onCreate and the content view.
    boolean shouldBeFloatingWindow = shouldBeFloatingWindow();
    if (shouldBeFloatingWindow) {
      setupFloatingWindow();
    }
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_credit_card);

    publishableKey = getIntent().getStringExtra(EXTRA_PUBLISHABLE_KEY);
    // Starts with an empty card so the CVC watcher has a card to update even before any number is
    // typed.
    card = new Card("", 0, 0, "");

    setupToolbarBar();
    editCard = (EditText) findViewById(R.id.editCard);
    imgCard = (ImageView) findViewById(R.id.imgCard);
    editCard.addTextChangedListener(cardNumberWatcher);
    // Initial filters allow only digits and spaces, up to 16 characters; updateFilters replaces
    // them once an edit has been made.
    editCard.setFilters(new InputFilter[] {
        new CreditCartInputFilter(), new InputFilter.LengthFilter(16) });
    editExpirationDate = (EditText) findViewById(R.id.editExpirationDate);
    editExpirationDate.addTextChangedListener(new TextWatcher() {

      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override public void afterTextChanged(Editable s) {
        // Five characters, the full 'MM/yy' shape, hands focus to the CVC field.
        if (s.toString().length() == CARD_DATE_FORMAT.length()) {
          editCVC.requestFocus();
        }
      }
    });
    editExpirationDate.setFilters(
        new InputFilter[] { new ExpirationDateFilter(), new InputFilter.LengthFilter(CARD_DATE_FORMAT.length()) });
    editCVC = (EditText) findViewById(R.id.editCVC);
    editCVC.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override public void afterTextChanged(Editable s) {
        // validateCVC runs against the card built from the current number, so the brand detected
        // there affects when focus moves to the postal code.
        card.setCVC(s.toString());
        if (card.validateCVC()) {
          editPostalCode.requestFocus();
        }
      }
    });
    // Until a brand is known, the CVC accepts up to four characters.
    editCVC.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_CVC_LENGHT) });

    editPostalCode = (EditText) findViewById(R.id.editPostalCode);
  }

  /**
   * Resizes the window to the floating dimensions and dims the activity behind it at 40%.
   */
  private void setupFloatingWindow() {
    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.width = getResources().getDimensionPixelSize(R.dimen.window_floating_width);
    params.height = getResources().getDimensionPixelSize(R.dimen.window_floating_height);
    params.alpha = 1.0f;
    params.dimAmount = 0.4f;
    params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    getWindow().setAttributes(params);
  }

  /**
   * True only when the theme defines isFloatingWindow and its resolved data is non-zero.
   */
  private boolean shouldBeFloatingWindow() {
    Resources.Theme theme = getTheme();
    TypedValue floatingWindowFlag = new TypedValue();
    return theme != null && theme.resolveAttribute(R.attr.isFloatingWindow,
        floatingWindowFlag, true) && floatingWindowFlag.data != 0;
  }

  /**
   * Each setFilters call replaces the whole filter array, so the character filter is re-added
   * alongside every new length limit. Types other than the six named fall to the last branch, with
   * a CVC limit of 4 and a number limit of 19.
   */
  private void updateFilters() {
    String type = card.getType();
    if (type != null && type.equals("American Express")) {
      editCVC.setFilters(new InputFilter[] { new InputFilter.LengthFilter(AMEX_CVC_LENGHT) });
      editCard.setFilters(new InputFilter[] {
          new CreditCartInputFilter(), new InputFilter.LengthFilter(17) });
      setupCardImage(R.drawable.card_amex);
    } else if (type != null && type.equals("Discover")) {
      editCVC.setFilters(new InputFilter[] { new InputFilter.LengthFilter(DEFAULT_CVC_LENGHT) });
      editCard.setFilters(new InputFilter[] {
          new CreditCartInputFilter(), new InputFilter.LengthFilter(19) });
      setupCardImage(R.drawable.card_discover);
    } else if (type != null && type.equals("JCB")) {
      editCVC.setFilters(new InputFilter[] { new InputFilter.LengthFilter(DEFAULT_CVC_LENGHT) });
      editCard.setFilters(new InputFilter[] {
          new CreditCartInputFilter(), new InputFilter.LengthFilter(19) });
      hideCardImage();
    } else if (type != null && type.equals("Diners Club")) {
      editCVC.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
      editCard.setFilters(new InputFilter[] {
          new CreditCartInputFilter(), new InputFilter.LengthFilter(16) });
      hideCardImage();
    } else if (type != null && type.equals("Visa")) {
      editCVC.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
      editCard.setFilters(new InputFilter[] {
          new CreditCartInputFilter(), new InputFilter.LengthFilter(19) });
      setupCardImage(R.drawable.card_visa);
    } else if (type != null && type.equals("MasterCard")) {
      editCVC.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
      editCard.setFilters(new InputFilter[] {
          new CreditCartInputFilter(), new InputFilter.LengthFilter(19) });
      setupCardImage(R.drawable.card_mastercard);
    } else {
      editCVC.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_CVC_LENGHT) });
      editCard.setFilters(new InputFilter[] {
          new CreditCartInputFilter(), new InputFilter.LengthFilter(19) });
      hideCardImage();
    }
  }

  /**
   * The reveal runs only if the image is GONE, so a repeated call for a visible image just swaps
   * the drawable.
   */
  private void setupCardImage(int card) {
    imgCard.setImageResource(card);
    if (imgCard.getVisibility() == View.GONE) {
      UiUtil.revealView(imgCard);
    }
  }

  private void hideCardImage() {
    // Hiding is skipped until the image view is attached to a window.
    if (imgCard != null && ViewCompat.isAttachedToWindow(imgCard)) {
      UiUtil.hideView(imgCard);
    }
  }

  private void setupToolbarBar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.title_activity_credit_card));
    setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_close);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onBackPressed();
      }
    });
  }

  /**
   * Text in any of the four fields asks for confirmation before leaving; with all four empty, the
   * activity closes normally.
   */
  @Override public void onBackPressed() {
    if (hasChanged()) {
      promptAreYouSure();
    } else {
      super.onBackPressed();
    }
  }

  private boolean hasChanged() {
    return !TextUtils.isEmpty(editCard.getText().toString()) ||
        !TextUtils.isEmpty(editExpirationDate.getText().toString()) ||
        !TextUtils.isEmpty(editCVC.getText().toString()) ||
        !TextUtils.isEmpty(editPostalCode.getText().toString());
  }
  /**
   * Discard finishes the activity; cancel just closes the dialog and leaves the fields as they
   * are.
   */
  public void promptAreYouSure() {
    new AlertDialog.Builder(this, R.style.Dialog).setMessage(R.string.alert_discard_changes)
        .setPositiveButton(R.string.action_discard, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            finish();
          }
        }).setNegativeButton(R.string.action_cancel, null).show();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_credit_card, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.action_done) {
      KeyboardUtil.hideKeyboard(this);
      createCard();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Reports only the first empty field, in the order number, expiry, CVC, postal code, then parses
   * and validates before requesting a token.
   */
  private void createCard() {
    if (TextUtils.isEmpty(editCard.getText())) {
      displayError(editCard, getString(R.string.error_empty_card));
    } else if (TextUtils.isEmpty(editExpirationDate.getText())) {
      displayError(editExpirationDate, getString(R.string.error_empty_expiration_date));
    } else if (TextUtils.isEmpty(editCVC.getText())) {
      displayError(editCVC, getString(R.string.error_empty_cvc));
    } else if (TextUtils.isEmpty(editPostalCode.getText())) {
      displayError(editPostalCode, getString(R.string.error_empty_postal_code));
    } else {

      String dateString = editExpirationDate.getText().toString();

      try {

        // The expiry must split into exactly two parts. For example, '12/' splits to just ['12']
        // and is reported as a format error, while a non-numeric part is caught as
        // NumberFormatException.
        String[] splitDate = dateString.split("/");
        if (splitDate.length != 2) {
          throw new ParseException(dateString, 0);
        }

        int month = Integer.parseInt(splitDate[0]);
        int year = Integer.parseInt(splitDate[1]);

        // The card is rebuilt with the parsed month and two-digit year, and updateFilters runs
        // again so the limits and image match this final number.
        card = new Card(editCard.getText().toString().replace(" ", ""), month, year,
            editCVC.getText().toString());

        updateFilters();

        card.setAddressZip(editPostalCode.getText().toString());
        // Validation stops at the first failing check: number, then expiry, then CVC.
        if (!card.validateNumber()) {
          displayError(editCard, getString(R.string.error_invalid_card_number));
        } else if (!card.validateExpiryDate()) {
          displayError(editExpirationDate, getString(R.string.error_invalid_expiration_date));
        } else if (!card.validateCVC()) {
          displayError(editCVC, getString(R.string.error_invalid_cvc));
        } else {
          try {
            // The progress dialog is shown before the asynchronous request and hidden in both
            // callbacks and on the authentication failure.
            showLoading();
            Stripe stripe = new Stripe(publishableKey);
            stripe.createToken(card, new TokenCallback() {
              @Override public void onError(Exception exception) {
                hideLoading();
                // The exception is sent to Crashlytics only when Fabric has been set up; the user
                // sees the token error either way.
                if (Fabric.isInitialized()) {
                  CrashlyticsCore.getInstance().logException(exception);
                }
                displayError(editPostalCode, getString(R.string.error_stripe_token_failed));
              }

              @Override public void onSuccess(Token token) {
                hideLoading();
                // The launch intent is reused as the result data, so its original extras travel
                // back with the new ones.
                Intent intent = getIntent();
                intent.putExtra(RESULT_TOKEN, token.getId());
                // The masked number keeps the card's digit count: 16 by default, 15 for American
                // Express, 14 for Diners Club, with the last four digits replacing the final four
                // bullets. For example, a Visa becomes '•••• •••• •••• 4242' and a Diners card
                // '•••• •••••• 1234'.
                int length = 16;
                if (card.getType().equals("American Express")) {
                  length = 15;
                } else if (card.getType().equals("Diners Club")) {
                  length = 14;
                }
                String number = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022"
                    .substring(0, length - 4) + card.getLast4();
                intent.putExtra(RESULT_CARD, formatNumber(number));
                intent.putExtra(RESULT_CARD_TYPE, card.getType());
                setResult(RESULT_NEW_TOKEN, intent);
                finish();
              }
            });
          } catch (AuthenticationException e) {
            hideLoading();
            displayError(editPostalCode, getString(R.string.error_something_went_wrong));
          }
        }
      } catch (NumberFormatException exception) {
        displayError(editExpirationDate, getString(R.string.error_invalid_card_format));
      } catch (ParseException exception) {
        displayError(editExpirationDate, getString(R.string.error_invalid_card_format));
      }
    }
  }

  /**
   * Any dialog already showing is dismissed first, so at most one is tracked in progressDialog.
   */
  public void showLoading() {
    hideLoading();
    progressDialog = ElletorProgressDialog.showLoading(this, "");
  }

  public void hideLoading() {
    if (progressDialog != null) {
      ElletorProgressDialog.safeDismissDialog(progressDialog);
    }
    progressDialog = null;
  }

  /**
   * Errors appear as a long snackbar anchored to the given field's view.
   */
  private void displayError(View view, String string) {
    Snackbar.make(view, string, Snackbar.LENGTH_LONG).show();
  }

  /**
   * Inserts a space after every fourth character except at the end. For example,
   * '4242424242424242' becomes '4242 4242 4242 4242', and '424242' becomes '4242 42'.
   */
  private String format16Text(String strippedStr) {

    final int len = strippedStr.length();
    final StringBuilder sb = new StringBuilder();

    for (int i = 1; i <= len; ++i) {
      sb.append(strippedStr.charAt(i - 1));

      if (0 == (i % 4) && i < len) {
        sb.append(" ");
      }
    }

    return sb.toString();
  }

  /**
   * Inserts spaces after the fourth and tenth characters unless either is the last; for example,
   * '378282246310005' becomes '3782 822463 10005'.
   */
  private String format15Text(String strippedStr) {
    final int len = strippedStr.length();
    final StringBuilder sb = new StringBuilder();

    for (int i = 1; i <= len; ++i) {
      sb.append(strippedStr.charAt(i - 1));

      if ((i == 4 || i == 10) && i < len) {
        sb.append(" ");
      }
    }

    return sb.toString();
  }

  /**
   * Builds 'MM/yy' as the user types, checking each single typed character against what is already
   * in the field.
   */
  private static class ExpirationDateFilter implements InputFilter {

    @Override public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
        int dstart, int dend) {

      char c;
      int temp;
      // Only a source with end == 1 is checked; anything else, including deletions, passes
      // unchanged by returning null.
      if (end == 1) {

        c = source.charAt(0);

        if (!Character.isDigit(c)) {
          return "";
        } else {
          // In an empty field, a digit from 2 to 9 becomes a padded month, so '5' yields '05/'.
          // The digits 0 and 1 are kept to wait for a second digit.
          if (dest.length() == 0) {
            temp = Integer.parseInt(source.toString());
            if (temp > 12) {
              return "";
            }
            if (temp > 1) {
              return "0" + temp + "/";
            }
          } else if (dest.length() == 1) {
            // The second month digit must make the two digits form 1 to 12. For example, '1' then
            // '3' is rejected, while '1' then '2' inserts '2/' to give '12/'.
            String s = dest.toString() + source;
            temp = Integer.parseInt(s);
            if (temp > 12 || temp < 1) {
              return "";
            }
            return source + "/";

          } else if (dest.length() == 2 || dest.length() == 3) {
            // The first year digit is tested as the last year of its decade, so '2' checks 29. It
            // is rejected only when DateUtils.hasYearPassed reports that year as passed.
            String s = source + "9";
            temp = Integer.parseInt(s);
            if (DateUtils.hasYearPassed(temp)) {
              return "";
            }
          } else {
            // Later year digits join the digits after the slash; for example, '12/2' plus '5'
            // checks 25.
            String s = dest.toString();
            String year = s.substring(s.indexOf("/") + 1, dest.length());
            temp = Integer.parseInt(year + source);
            if (DateUtils.hasYearPassed(temp)) {
              return "";
            }
          }
          // With two characters and no slash yet, for example after the slash was deleted, the
          // slash is inserted before the digit.
          if (dest.length() == 2) {
            return "/" + source;
          }
        }
      }
      return null;
    }
  }

  /**
   * Rejects the whole insertion if any character is neither a digit nor a space character.
   * Returning null keeps the input as typed, and returning '' drops it.
   */
  private static class CreditCartInputFilter implements InputFilter {

    @Override public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
        int dstart, int dend) {
      boolean keepOriginal = true;
      for (int i = start; i < end; i++) {
        char c = source.charAt(i);
        if (!Character.isDigit(c) && !Character.isSpaceChar(c)) {
          keepOriginal = false;
        }
      }
      if (keepOriginal) {
        return null;
      } else {
        return "";
      }
    }
  }
}
