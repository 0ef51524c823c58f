package com.elletor.android.util.filter;

import android.text.Spanned;

/**
 * Unsigned or signed amounts with at most as many decimals as the currency has; a currency
 * without decimals accepts no separator at all.
 */
public class PriceInputFilter extends I18nDigitsKeyListener {
    private final int numberOfDecimals;

    public PriceInputFilter(boolean sign, int numberOfDecimals) {
        // With 0 decimals, the separator is not even accepted as a key.
        super(sign, numberOfDecimals > 0, getDecimalSeparator());
        this.numberOfDecimals = numberOfDecimals;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);
        // Null from super means the source range goes in as is.
        CharSequence inserted = filtered != null ? filtered : source.subSequence(start, end);

        // The text as it would be after the edit.
        String result = dest.subSequence(0, dstart).toString() + inserted + dest.subSequence(dend, dest.length());
        int separatorIndex = result.indexOf(decimalSeparator);
        // e.g. with 2 decimals, "12.345" is refused and the text stays "12.34".
        if (separatorIndex != -1 && result.length() - separatorIndex - 1 > numberOfDecimals) {
            // "" refuses the whole insertion, including a paste only partly over the limit.
            return "";
        }
        return filtered;
    }
}
