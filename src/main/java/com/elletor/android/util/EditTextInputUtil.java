/*
 * Turns a decimal amount typed by the user into a digit string in the currency's minor units,
 * using the separator from I18nDigitsKeyListener and the currency's default fraction digits. Empty
 * or non-numeric input gives null.
 */
package com.elletor.android.util;

import android.text.TextUtils;

import com.elletor.android.util.filter.I18nDigitsKeyListener;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Currency;

public class EditTextInputUtil {

    public static String parseInputNumberString(String input, String currencyCode) {
        // Currency.getInstance throws IllegalArgumentException for an unknown code, outside the
        // null-returning path.
        Currency currency = Currency.getInstance(currencyCode);
        return parseInputNumberString(input, currency);
    }

    public static String parseInputNumberString(String input, Currency currency) {
        return parseInputNumberString(input, I18nDigitsKeyListener.getDecimalSeparator(), currency.getDefaultFractionDigits());
    }

    private static String parseInputNumberString(String input, char decimalSign, int decimals) {
        if (!TextUtils.isEmpty(input)) {
            try {
                // Parse value in input field
                int digitSeparatorIndex = input.indexOf(decimalSign);
                // With separator ',' and two decimals, "12,5" has one digit after it, is stripped
                // to "125", padded to "1250", and returned as "1250". Extra digits are not
                // trimmed: "1.234" yields "1234".
                int digitsAfterDecimalSeparator = digitSeparatorIndex != -1 ? input.length() - digitSeparatorIndex - 1 : 0;
                // remove decimal separator
                input = input.replace("" + decimalSign, "");
                if (decimals > 0) {
                    int digitsToAdd = decimals - digitsAfterDecimalSeparator;
                    for (int i = 0; i < digitsToAdd; i++) {
                        input += "0";
                    }
                }
                BigDecimal bigDecimal = new BigDecimal(new BigInteger(input), decimals);
                // Amounts below one keep a leading zero: "0.5" pads to "050", becomes 0.50 and
                // returns "050".
                return bigDecimal.toPlainString().replace(".", "");
            } catch (Exception e) {
                // ignore
            }
        }
        return null;
    }
}
