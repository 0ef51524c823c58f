/*
 * A text-entry dialog for a discount threshold that takes numeric input with a decimal flag and a
 * decimal input filter. It accepts a value when the field is empty or when the text parses to a
 * number that Discount accepts as a threshold. createInstance packs id, title, value and subtitle
 * into the fragment's arguments through the base class.
 */
package com.elletor.android.merchant.ui.dialog;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;

import com.elletor.android.R;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.merchant.model.Discount;
import com.elletor.android.ui.fragment.ElletorEditTextDialogFragment;
import com.elletor.android.util.filter.DecimalInputFilter;
import com.elletor.android.util.filter.I18nDigitsKeyListener;

public class DiscountThresholdDialogFragment extends ElletorEditTextDialogFragment {

    @Override
    public boolean isValid(String value) {

        boolean isValid;

        // An empty or null entry counts as valid, so the threshold can be left blank.
        if (TextUtils.isEmpty(value)) {
            isValid = true;
        } else {
            // Parsing goes through I18nDigitsKeyListener. Any exception, such as text that cannot
            // be read as a number, is logged under the "DialogThreshold" tag and marks the value
            // invalid rather than escaping.
            try {
                double threshold = I18nDigitsKeyListener.parseStringAsDouble(value);
                isValid = Discount.isValidThreshold(threshold);
            } catch (Exception e) {
                LogHelper.logError("DialogThreshold", e.getMessage());
                isValid = false;
            }
        }

        return isValid;
    }

    @Override
    public InputFilter[] getFilters() {
        return new InputFilter[] {
                new DecimalInputFilter(false, 2)
        };
    }

    @Override
    public String getPositiveButtonTitle(Context context) {
        return context.getString(R.string.action_ok);
    }

    @Override
    public int getRawInputType() {
        // Asks for a numeric keyboard that also allows a decimal separator.
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }

    public static DiscountThresholdDialogFragment createInstance(String id, String title, String value, String subtitle) {
        DiscountThresholdDialogFragment dialogFragment = new DiscountThresholdDialogFragment();
        dialogFragment.setArguments(createArgs(id, title, value, subtitle));
        return dialogFragment;
    }

}
