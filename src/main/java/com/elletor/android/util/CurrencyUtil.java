/*
 * Builds currency choices for selection lists and currency NumberFormat instances. getCurrencies
 * takes the currency map from LocaleManager and sorts it by name. The two entry builders turn that
 * list into "Name (CODE)" labels, either as parallel arrays or as a code-to-label table. Both
 * formatters use LocaleManager's supported locale for symbols and separators.
 */
package com.elletor.android.util;

import android.content.Context;

import com.elletor.android.manager.LocaleManager;
import com.elletor.android.model.LocalizedCurrency;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class CurrencyUtil {

    /**
     * Two parallel arrays: entries[i] is the label shown for the currency code in entryValues[i].
     */
    public static class CurrencyEntries {
        private CharSequence[] entries;
        private CharSequence[] entryValues;

        public CurrencyEntries(CharSequence[] entries, CharSequence[] entryValues) {
            this.entries = entries;
            this.entryValues = entryValues;
        }

        public CharSequence[] getEntries() {
            return entries;
        }

        public CharSequence[] getEntryValues() {
            return entryValues;
        }

        /**
         * False when the values are null or empty, for example when LocaleManager had no
         * currencies.
         */
        public boolean hasValues() {
            return entryValues != null && entryValues.length > 0;
        }
    }

    /**
     * Keys are currency codes and values are "Name (CODE)" labels; the sorted order is lost
     * because Hashtable keeps none.
     */
    public static Hashtable<String, String> getCurrencyEntryMap(Context context) {
        List<LocalizedCurrency> currencies = getCurrencies(context);
        Hashtable<String, String> result = new Hashtable<>();

        for (LocalizedCurrency currency : currencies) {
            result.put(currency.getCode(), getCurrencyEntry(currency).toString());
        }

        return result;
    }

    /**
     * Fills both arrays at the same index from the sorted list, so labels and codes stay paired
     * and in name order.
     */
    public static CurrencyEntries getCurrencyEntries(Context context) {
        List<LocalizedCurrency> currencies = getCurrencies(context);
        CharSequence[] currencyEntries = new CharSequence[currencies.size()];
        CharSequence[] currencyIds = new CharSequence[currencies.size()];

        int i = 0;
        for (LocalizedCurrency currency : currencies) {
            currencyEntries[i] = getCurrencyEntry(currency);
            currencyIds[i] = currency.getCode();

            i++;
        }

        return new CurrencyEntries(currencyEntries, currencyIds);
    }

    /**
     * A null map from LocaleManager becomes an empty list, so callers get empty arrays or tables
     * instead of a NullPointerException. The sort uses plain String order, which is
     * case-sensitive.
     */
    private static ArrayList<LocalizedCurrency> getCurrencies(Context context) {
        Map<String, LocalizedCurrency> currencyMap = LocaleManager.getInstance().getCurrencies(context);

        ArrayList<LocalizedCurrency> currencies;
        if (currencyMap == null) {
            currencies = new ArrayList<>();
        } else {
            currencies = new ArrayList<>(currencyMap.values());
            Collections.sort(currencies, new Comparator<LocalizedCurrency>() {
                @Override
                public int compare(LocalizedCurrency lhs, LocalizedCurrency rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
        }

        return currencies;
    }

    /**
     * Joins the name and code, for example "Euro (EUR)".
     */
    private static CharSequence getCurrencyEntry(LocalizedCurrency currency) {
        return currency.getName() + " (" + currency.getCode() + ")";
    }

    /**
     * For editing: no grouping separators, and exactly the currency's default number of decimals,
     * so a two-decimal currency shows 1234.5 as 1234.50 with its symbol.
     */
    public static NumberFormat getEditCurrencyFormatter(Currency currency) {
        NumberFormat format = NumberFormat.getCurrencyInstance(LocaleManager.getSupportedLocale());
        format.setCurrency(currency);
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(currency.getDefaultFractionDigits());
        format.setMaximumFractionDigits(currency.getDefaultFractionDigits());

        return format;
    }

    /**
     * For display: grouping is on and trailing fraction zeros are dropped, so a two-decimal
     * currency shows 12.5 rather than 12.50. With round set, no decimals are kept and CEILING
     * rounds any fraction up, so 12.01 shows as 13.
     */
    public static NumberFormat getDisplayCurrencyFormatter(Currency currency, boolean round) {
        NumberFormat format = NumberFormat.getCurrencyInstance(LocaleManager.getSupportedLocale());
        format.setCurrency(currency);
        format.setGroupingUsed(true);
        format.setMinimumFractionDigits(0);

        if (round) {
            format.setRoundingMode(RoundingMode.CEILING);
        }

        format.setMaximumFractionDigits(round ? 0 : currency.getDefaultFractionDigits());

        return format;
    }
}
