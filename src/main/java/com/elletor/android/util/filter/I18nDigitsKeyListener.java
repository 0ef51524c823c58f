/*
 * Limits typed numbers to digits plus, when asked, a leading minus and the given decimal
 * separator, and reports the matching number input type to the keyboard. filter lets
 * NumberKeyListener drop unaccepted characters, then reads the sign and separator already in the
 * text outside the replaced range, and strips from the inserted text any sign or separator that
 * would be out of place. parseStringAsDouble reads text in this format back as a double.
 */
package com.elletor.android.util.filter;

import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

import java.text.DecimalFormatSymbols;

/**
 * Digits key listener whose decimal separator is the locale's, e.g. ',' in French, instead of
 * always '.'. Allows at most one sign, only in front, and at most one separator.
 */
public class I18nDigitsKeyListener extends NumberKeyListener {

    /**
     * Protected because PriceInputFilter reads it to count the decimals typed.
     */
    protected final char decimalSeparator;
    private final boolean sign;
    private final boolean decimal;
    private final char[] acceptedChars;

    public I18nDigitsKeyListener(boolean sign, boolean decimal, char decimalSeparator) {
        this.sign = sign;
        this.decimal = decimal;
        this.decimalSeparator = decimalSeparator;

        StringBuilder accepted = new StringBuilder("0123456789");
        if (sign) {
            accepted.append('-');
        }
        if (decimal) {
            accepted.append(decimalSeparator);
        }
        // With sign and decimal set and ',' as the separator, the accepted characters are
        // "0123456789-,".
        acceptedChars = accepted.toString().toCharArray();
    }

    /**
     * The decimal separator of the default locale.
     */
    public static char getDecimalSeparator() {
        return DecimalFormatSymbols.getInstance().getDecimalSeparator();
    }

    public static double parseStringAsDouble(String value) {
        return parseStringAsDouble(value, getDecimalSeparator());
    }

    /**
     * Throws NumberFormatException when the text is not a number once the separator is read as
     * '.'.
     */
    public static double parseStringAsDouble(String value, char decimalSeparator) {
        // For example "3,5" with ',' gives 3.5; "1.000,5" becomes "1.000.5" and throws.
        return Double.parseDouble(value.replace(decimalSeparator, '.'));
    }

    @Override
    protected char[] getAcceptedChars() {
        return acceptedChars;
    }

    @Override
    public int getInputType() {
        int inputType = InputType.TYPE_CLASS_NUMBER;
        if (sign) {
            inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        }
        if (decimal) {
            inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
        return inputType;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // NumberKeyListener returns null when every character is accepted, otherwise the accepted
        // ones only.
        CharSequence out = super.filter(source, start, end, dest, dstart, dend);

        if (!sign && !decimal) {
            return out;
        }

        // When the superclass changed the text, the checks below run on its result, indexed from
        // 0.
        if (out != null) {
            source = out;
            start = 0;
            end = out.length();
        }

        int signPosition = -1;
        int separatorPosition = -1;
        int destLength = dest.length();

        // Sign and separator already in the text around the replaced range.
        for (int i = 0; i < dstart; i++) {
            char c = dest.charAt(i);
            if (c == '-') {
                signPosition = i;
            } else if (c == decimalSeparator) {
                separatorPosition = i;
            }
        }
        // Text after the replaced range: a minus there means the insertion would land in front of
        // the sign.
        for (int i = dend; i < destLength; i++) {
            char c = dest.charAt(i);
            if (c == '-') {
                // Nothing may be inserted in front of the sign.
                return "";
            } else if (c == decimalSeparator) {
                separatorPosition = i;
            }
        }

        SpannableStringBuilder stripped = null;
        // Walks the insertion backwards, so its last separator is the one kept: inserting "1,2,3"
        // into empty text yields "1,23". A minus survives only as the insertion's first character
        // at the text's start, with no sign already present.
        for (int i = end - 1; i >= start; i--) {
            char c = source.charAt(i);
            boolean strip = false;

            if (c == '-') {
                if (i != start || dstart != 0 || signPosition >= 0) {
                    strip = true;
                } else {
                    signPosition = i;
                }
            } else if (c == decimalSeparator) {
                if (separatorPosition >= 0) {
                    strip = true;
                } else {
                    separatorPosition = i;
                }
            }

            if (strip) {
                // A single character that must go is refused outright with an empty replacement.
                if (end == start + 1) {
                    return "";
                }
                if (stripped == null) {
                    // Copied only on the first strip; deleting from the end backwards keeps the
                    // lower indices still valid.
                    stripped = new SpannableStringBuilder(source, start, end);
                }
                stripped.delete(i - start, i + 1 - start);
            }
        }

        if (stripped != null) {
            return stripped;
        }
        // Null here keeps the source as typed.
        return out;
    }
}
