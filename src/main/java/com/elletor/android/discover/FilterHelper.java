/*
 * Turns search facets into the rows and price marks of a filter screen. prepareCategories resolves
 * each facet value to a category, sorts the top-level ones by name and splices each one's
 * children, also sorted by name, in right after their parent, recursing through addSubCats so the
 * flat list reads as a depth-first tree. preparePrices builds evenly spaced price marks up to the
 * 95th percentile, and getStepPrice renders one mark as text, converting it to the user's currency
 * when possible and rounding it to a multiple of 5 or 10.
 */
package com.elletor.android.discover;

import android.content.Context;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.elletor.android.consumer.manager.CollectionManager;
import com.elletor.android.discover.model.CategoryFilter;
import com.elletor.android.discover.model.MarketplaceCategory;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.helper.PriceFormatHelper;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.model.Facet;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashSet;

public class FilterHelper {

    public static ArrayList<CategoryFilter> prepareCategories(ArrayList<Facet.FacetValue> values,
                                                              String activeCategorySlug) {

        // Children grouped by parent id, filled in the first pass and consumed by addSubCats.
        SimpleArrayMap<String, HashSet<CategoryFilter>> sortedCategoryMap = new SimpleArrayMap<>();
        ArrayList<CategoryFilter> sortedCategories = new ArrayList<>();

        if (values == null) {
            return sortedCategories;
        }

        // Facet values whose id does not resolve to a known category are dropped.
        for (Facet.FacetValue value : values) {
            MarketplaceCategory category = CollectionManager.getInstance().getMarketplaceCategory(value.getValue());

            if (category != null) {
                if (!TextUtils.isEmpty(category.getParentId())) {
                    // The hierarchy size is passed as the second CategoryFilter argument;
                    // top-level entries get 0 there.
                    ArrayList<MarketplaceCategory> categoryHierarchy =
                            CollectionManager.getInstance().getMarketplaceCategoryHierarchy(category);

                    if (!sortedCategoryMap.containsKey(category.getParentId())) {
                        sortedCategoryMap.put(category.getParentId(), new HashSet<CategoryFilter>());
                    }

                    sortedCategoryMap.get(category.getParentId())
                            .add(new CategoryFilter(
                                    category,
                                    categoryHierarchy.size(),
                                    value.getCount(),
                                    category.getSlug().equals(activeCategorySlug)));
                } else {
                    sortedCategories.add(new CategoryFilter(
                            category,
                            0,
                            value.getCount(),
                            category.getSlug().equals(activeCategorySlug)));
                }
            }
        }

        Collections.sort(sortedCategories, getCategoryFilterComparator());

        // Iterates a copy because addSubCats inserts into sortedCategories, and walking the list
        // being modified would throw ConcurrentModificationException.
        ArrayList<CategoryFilter> backupList = new ArrayList<>(sortedCategories);

        for (CategoryFilter filter : backupList) {
            addSubCats(sortedCategoryMap, sortedCategories, filter);
        }

        return sortedCategories;
    }

    private static Comparator<CategoryFilter> getCategoryFilterComparator() {
        return new Comparator<CategoryFilter>() {
            @Override
            public int compare(CategoryFilter lhs, CategoryFilter rhs) {
                return lhs.getCategory().getName().compareTo(rhs.getCategory().getName());
            }
        };
    }

    private static void addSubCats(SimpleArrayMap<String, HashSet<CategoryFilter>> sortedCategoryMap,
                                   ArrayList<CategoryFilter> finalFilters, CategoryFilter category) {

        // Example: with parents A and B, where A has children A2 and A1, the list becomes A, A1,
        // A2, B; then A1's own children are inserted right after A1, and so on down.
        if (sortedCategoryMap.containsKey(category.getCategory().getId())) {
            ArrayList<CategoryFilter> subCats = new ArrayList<>(sortedCategoryMap.get(category.getCategory().getId()));
            Collections.sort(subCats, getCategoryFilterComparator());
            // Inserting at the parent's current index plus one puts the children after it and
            // ahead of its later siblings.
            finalFilters.addAll(finalFilters.indexOf(category) + 1, subCats);

            for (CategoryFilter subCat : subCats) {
                addSubCats(sortedCategoryMap, finalFilters, subCat);
            }
        }
    }

    public static long[] preparePrices(ArrayList<Facet.PercentileValue> pricePercentiles) {
        if (pricePercentiles == null) {
            return new long[0];
        }

        // Falls back to 90000 when no percentile labelled exactly "95.0" is present.
        long value_95th_percentile = 90000;
        for (Facet.PercentileValue pricePercentile : pricePercentiles) {
            if (pricePercentile.getP().equals("95.0")) {
                value_95th_percentile = pricePercentile.getValue();
            }
        }

        if (value_95th_percentile == 0) {
            return new long[0];
        }

        int INTERVAL_COUNT = 500;

        // step counts intervals, not their width: the value divided by 500 and rounded, so each
        // interval is about 500 units. Example: 90000 gives step 180 and interval 500, marks 0,
        // 500 up to 90000; anything under 250 rounds to 0 and returns an empty array.
        int step = Math.round(value_95th_percentile / ((float) INTERVAL_COUNT));

        if (step == 0) {
            return new long[0];
        }

        long[] intervals = new long[step + 1];
        // Integer division can leave the top mark below the percentile: 1001 gives step 2 and
        // interval 500, so the last mark is 1000.
        long interval = value_95th_percentile / step;

        for (int i = 0; i <= step; i++) {
            intervals[i] = i * interval;
        }

        return intervals;
    }

    /**
     * USD is treated as the base: a non-USD amount is first divided by its own rate, a USD amount
     * is used as is, and the result is multiplied by the user currency's rate.
     */
    public static String getStepPrice(Context context, String currencyCode, long price) {
        String priceStr = "";

        try {
            String defaultCurrencyCode = LocaleManager.getInstance().getUserCurrencyCode(context);
            Currency currency = Currency.getInstance(currencyCode);
            int fractionSize = currency.getDefaultFractionDigits();
            // Reads price as minor units: 12345 with 2 fraction digits becomes 123.45, while a
            // currency with 0 digits keeps 12345.
            BigDecimal originPrice = new BigDecimal(new BigInteger(String.valueOf(price)), fractionSize);
            boolean couldConvert = LocaleManager.getInstance().checkCurrencies(context, currencyCode, defaultCurrencyCode);

            // When checkCurrencies reports no conversion, the price is shown rounded in its own
            // currency.
            if (!couldConvert) {
                priceStr = PriceFormatHelper.formatPrice(currency, getRoundedAmount(originPrice), true);
            } else {

                Currency defaultCurrency = Currency.getInstance(defaultCurrencyCode);
                BigDecimal productRate = LocaleManager.getInstance().getCurrencyRate(currencyCode);
                BigDecimal amount = originPrice;

                if (!currencyCode.equalsIgnoreCase("USD")) {
                    // Rounded to 2 decimals with HALF_EVEN before the second rate is applied.
                    amount = originPrice.divide(productRate, 2, RoundingMode.HALF_EVEN);
                }

                BigDecimal rate = LocaleManager.getInstance().getCurrencyRate(defaultCurrency.getCurrencyCode());

                BigDecimal finalPrice = amount.multiply(rate);

                priceStr = PriceFormatHelper.formatPrice(
                        defaultCurrency,
                        getRoundedAmount(finalPrice),
                        true);
            }

        } catch (Exception e) {
            // Any failure, such as an unknown currency code, is logged and leaves the result as
            // the empty string.
            LogHelper.logError("Price Currency Failed", e.getMessage());
        }

        return priceStr;
    }

    /**
     * Amounts below 300 round to the nearest 5, others to the nearest 10: 123.45 gives
     * round(24.69) = 25, so 125.0; 304 gives round(30.4) = 30, so 300.
     */
    private static double getRoundedAmount(BigDecimal pricePanel) {
        double roundValue;

        if (pricePanel.compareTo(new BigDecimal(300)) == -1) {
            roundValue = 5;
        } else {
            roundValue = 10;
        }

        double tempPriceFinal = pricePanel.doubleValue();
        return (Math.round(tempPriceFinal / roundValue) * roundValue);
    }

}
