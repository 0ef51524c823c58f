/*
 * Filters typed text for a decimal field: it caps the digits after the separator, turns a leading
 * zero or separator into 0 plus the separator, and passes all other input to the parent listener's
 * digit filter.
 */
package com.elletor.android.util.filter;

import android.text.Spanned;

public class DecimalInputFilter extends I18nDigitsKeyListener {
    private int numberOfDecimals;

    public DecimalInputFilter(boolean sign, int numberOfDecimals) {
        super(sign, numberOfDecimals > 0, getDecimalSeparator());
        this.numberOfDecimals = numberOfDecimals;
    }

    @Override public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
        int dstart, int dend) {
        CharSequence filteredSource;

        int charAt = dest.toString().indexOf(decimalSeparator);
        // The substring includes the separator itself, so with 2 decimals and dest 1.25 its length
        // is 3, and any insert after the separator is dropped; inserts before the separator still
        // go through.
        if (charAt != -1 && dest.toString().substring(charAt).length() > numberOfDecimals
            && dstart > charAt) {
            filteredSource = "";
        } else if (numberOfDecimals > 0 && dest.toString().length() < 1 && (source.equals(""
            + decimalSeparator) || source.equals("0"))) {
            filteredSource = "0" + decimalSeparator;
        } else if (numberOfDecimals > 0 && dest.length() == 1 && dest.toString().substring(0, 1)
            .equals("0") && source.length() > 0 && !source.toString()
            .equals("" + decimalSeparator)) {
            // With dest holding only 0, typing 5 after it yields 0, the separator, then 5.
            filteredSource = "" + decimalSeparator + source;
        } else if (source.equals("" + decimalSeparator)) {
            // A second separator is dropped, and so is any separator when no decimals are allowed.
            if (charAt != -1 || numberOfDecimals == 0) {
                filteredSource = "";
            } else if (dstart == 0) {
                // A separator typed at the very start of the field gets a leading 0.
                filteredSource = "0" + source;
            } else {
                filteredSource = super.filter(source, start, end, dest, dstart, dend);
            }
        } else {
            filteredSource = super.filter(source, start, end, dest, dstart, dend);
        }
        return filteredSource;
    }
}
