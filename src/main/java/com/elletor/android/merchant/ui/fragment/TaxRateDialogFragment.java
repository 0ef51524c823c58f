/*
 * Number-entry dialog that TaxFragment uses for the tax rate. It accepts decimal input only and
 * validates each value against StoreVat's tax range.
 */
package com.elletor.android.merchant.ui.fragment;

import android.text.InputFilter;
import android.text.InputType;

import com.elletor.android.helper.LogHelper;
import com.elletor.android.merchant.model.StoreVat;
import com.elletor.android.ui.fragment.ElletorEditTextDialogFragment;
import com.elletor.android.util.filter.DecimalInputFilter;
import com.elletor.android.util.filter.I18nDigitsKeyListener;

/**
 * A tax rate edit view for the rate dialog.
 */
public class TaxRateDialogFragment extends ElletorEditTextDialogFragment {

  @Override
  public boolean isValid(String value) {
    // Parses the text as a possibly localized number and checks the range. A value that fails to
    // parse is logged and reported as invalid instead of throwing.
    boolean result = false;
    try {
      double rate = I18nDigitsKeyListener.parseStringAsDouble(value);
      result = StoreVat.isValidTaxValue(rate);
    } catch (Exception e) {
      LogHelper.logError("Tax", e.getMessage());
    }
    return result;
  }

  @Override
  public InputFilter[] getFilters() {
    return new InputFilter[]{
            new DecimalInputFilter(false, 4)
    };
  }

  @Override
  public int getRawInputType() {
    return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
  }

  /**
   * The id comes back in the dialog's event, and TaxFragment matches it against its preference
   * keys.
   */
  public static TaxRateDialogFragment createInstance(String id, String title, String defaultValue) {
    TaxRateDialogFragment fragment = new TaxRateDialogFragment();
    fragment.setArguments(createArgs(id, title, defaultValue));
    return fragment;
  }

}
