/*
 * Formats integer amounts, given in a currency's minor units, as display prices. When the locale
 * rates know both codes, it converts through a USD equivalent. Every overload ends in the String
 * version of getPriceWithCurrency. That method picks the target currency, decides whether rounding
 * is allowed and passes the final double to the CurrencyUtil formatter.
 */
package com.elletor.android.helper;

import android.content.Context;

import com.elletor.android.manager.LocaleManager;
import com.elletor.android.util.CurrencyUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.Currency;

public class PriceFormatHelper {

    /**
     * Converted prices worth less than this many USD are never rounded.
     */
    private static final float ROUNDING_LIMIT_USD = 10f;
    /**
     * A base currency whose rate is below this value is never rounded either.
     */
    private static final float ROUNDING_RATE_LIMIT_USD = 0.5f;

    public static String getPriceWithUsersCurrency(Context context, String baseCurrencyCode, long value, boolean shouldRound) {
        return getPriceWithUsersCurrency(context, baseCurrencyCode, String.valueOf(value), shouldRound);
    }

    public static String getPriceWithUsersCurrency(Context context, String baseCurrencyCode, String value, boolean shouldRound) {
        String usersCurrency = LocaleManager.getInstance().getUserCurrencyCode(context);

        return getPriceWithCurrency(context, baseCurrencyCode, value, usersCurrency, shouldRound);
    }

    public static String getPriceWithCurrency(Context context, String baseCurrencyCode, long value, String newCurrencyCode, boolean shouldRound) {
        return getPriceWithCurrency(context, baseCurrencyCode, String.valueOf(value), newCurrencyCode, shouldRound);
    }

    /**
     * The absolute value is taken on the full BigInteger, so a value beyond int range is kept whole.
     */
    public static String getAbsolutePriceWithCurrency(Context context, String baseCurrencyCode, String value, String newCurrencyCode, boolean shouldRound) {
        // A string that is not an integer throws NumberFormatException here, outside the try block
        // in getPriceWithCurrency.
        BigInteger bigInteger = new BigInteger(value);
        String price = bigInteger.abs().toString();
        return getPriceWithCurrency(context, baseCurrencyCode, price, newCurrencyCode, shouldRound);
    }

    public static String getPriceWithCurrency(Context context, String baseCurrencyCode, String value, String newCurrencyCode, boolean shouldRound) {
        String price;
        try {
            Currency baseCurrency = Currency.getInstance(baseCurrencyCode);

            // value counts minor units. "1999" in USD (2 fraction digits) becomes 19.99, while in
            // JPY (0 digits) it stays 1999. A value that is not an integer throws and ends in the
            // empty-string fallback.
            BigDecimal baseAmount = new BigDecimal(new BigInteger(value), baseCurrency.getDefaultFractionDigits());
            boolean baseAndNewCurrenciesExist = LocaleManager.getInstance().checkCurrencies(context, baseCurrencyCode, newCurrencyCode);
            // Unknown currencies and equal codes skip conversion and ignore shouldRound, so the
            // caller's choice only matters on the converting path.
            if (!baseAndNewCurrenciesExist) {
                price = formatPrice(baseCurrency, baseAmount.doubleValue(), false);
            } else {
                if (baseCurrencyCode.equalsIgnoreCase(newCurrencyCode)) {
                    price = formatPrice(baseCurrency, baseAmount.doubleValue(), false);
                } else {
                    Currency currencyCode = Currency.getInstance(newCurrencyCode);

                    BigDecimal baseRate = LocaleManager.getInstance().getCurrencyRate(baseCurrencyCode);

                    // Rates are per USD: the base amount is divided by its own rate to reach USD,
                    // then multiplied by the target rate.
                    BigDecimal usdEquivalent;
                    if (!baseCurrencyCode.equalsIgnoreCase("USD")) {
                        // Example: 10.00 in a base currency with rate 0.9 gives 11.11 USD (two
                        // decimals, half-even). With a target rate of 0.8, that becomes 8.888
                        // before formatting.
                        usdEquivalent = baseAmount.divide(baseRate, 2, BigDecimal.ROUND_HALF_EVEN);
                    } else {
                        usdEquivalent = baseAmount;
                    }
                    BigDecimal rate = LocaleManager.getInstance().getCurrencyRate(currencyCode.getCurrencyCode());
                    BigDecimal amount = usdEquivalent.multiply(rate);

                    // Rounding is turned off when the USD equivalent is under 10 or the base rate
                    // is under 0.5. With 11.11 USD and a base rate of 0.9, the caller's choice
                    // stands.
                    if (usdEquivalent.compareTo(new BigDecimal(ROUNDING_LIMIT_USD)) == -1) {
                        shouldRound = false;
                    } else if (baseRate.compareTo(new BigDecimal(ROUNDING_RATE_LIMIT_USD)) == -1) {
                        shouldRound = false;
                    }
                    price = formatPrice(currencyCode, amount.doubleValue(), shouldRound);
                }
            }
        } catch (Exception e) {
            // Any failure, such as an unknown currency code or a missing rate, gives an empty
            // string instead of an exception.
            LogHelper.logError("Price Currency Failed", e.getMessage());
            price = "";
        }
        return price;
    }

    public static String formatPrice(Currency currency, double amount, boolean shouldRound) {
        NumberFormat formatter = CurrencyUtil.getDisplayCurrencyFormatter(currency, shouldRound);
        return formatter.format(amount);
    }

    public static BigDecimal getPriceValue(String currencyCode, String value) {

        // ensure the bigdecimal is converted into the plain string version, not the scientific notation
        BigDecimal bigDecimal = new BigDecimal(value);
        // Stripping zeros and printing plainly turns a form like "1.5E3" into "1500". A value that
        // still has a fractional part, such as "12.5", makes the BigInteger constructor throw.
        value = bigDecimal.stripTrailingZeros().toPlainString();
        BigInteger integer = new BigInteger(value);

        Currency currency = Currency.getInstance(currencyCode);

        // The integer is read as minor units, so "1500" in USD gives 15.00.
        return new BigDecimal(integer, currency.getDefaultFractionDigits());
    }
}
