/*
 * Builds the localized text shown for a discount: its title, a summary of amount, scope, minimum
 * price and code, how often it was used, its validity window and what it applies to, plus a random
 * promo code from a store name. The summary builders record every value they insert into a
 * template, and applyBoldTypefaceToValues then styles those substrings in the finished text. Money
 * goes through PriceFormatHelper and dates through DateUtil.
 */
package com.elletor.android.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import com.elletor.android.R;
import com.elletor.android.helper.PriceFormatHelper;
import com.elletor.android.merchant.model.Discount;
import com.elletor.android.model.Product;
import com.elletor.android.model.StoreCategory;

import java.security.SecureRandom;
import java.util.ArrayList;

public class DiscountsUtil {

    /**
     * Picks the money or percent template; the amount is either formatted with the currency or
     * suffixed with the percent sign.
     */
    public static CharSequence getTitle(Context context, String amount, String currency, boolean isTypeMoneyOff) {
        if (isTypeMoneyOff) {
            String money = getMoneyOffString(context, amount, currency);
            return  context.getString(R.string.inbox_promotion_discount_title_money, money);
        } else {
            String percentOff = DiscountsUtil.getPercentOffString(context, amount);
            return context.getString(R.string.inbox_promotion_discount_title_percent, percentOff);
        }
    }

    /**
     * Inbox variant of the summary: the same four-way split on store-wide and minimum price as
     * getSummaryString, but without the discount amount or code.
     */
    public static CharSequence getPromotionSummary(Context context, String currency, boolean isStoreWide, String minimumPrice, ArrayList<String> items) {
        ArrayList<String> values = new ArrayList<>();
        boolean hasMinimumPrice = false;

        // A minimum price counts only when it parses to a number above zero: null, "0.00" and
        // non-numeric text mean none, while "25" counts.
        if (minimumPrice != null) {
            try {
                hasMinimumPrice = Double.parseDouble(minimumPrice) > 0;
            } catch (NumberFormatException e) {
                hasMinimumPrice = false;
            }
        }

        String result;

        if(isStoreWide && hasMinimumPrice){
            values.add(DiscountsUtil.getMinimumPriceString(context, minimumPrice, currency));
            result = context.getString(R.string.inbox_promotion_discount_storewide_minimum_price, values.get(0));
        } else if (isStoreWide) {
            result = context.getString(R.string.inbox_promotion_discount_storewide);
        } else if (hasMinimumPrice){
            values.add(DiscountsUtil.getItems(items));
            values.add(DiscountsUtil.getMinimumPriceString(context, minimumPrice, currency));
            result = context.getString(R.string.inbox_promotion_discount_minimum_price_items, values.get(0), values.get(1));
        } else {
            values.add(DiscountsUtil.getItems(items));
            result = context.getString(R.string.inbox_promotion_discount_items, values.get(0));
        }
        // values holds exactly the strings placed into the template, so they can be found and
        // styled.
        return applyBoldTypefaceToValues(context, result, values);
    }

    public static CharSequence getSummaryString(Context context, Discount discount) {
        return getSummaryString(context, discount.getAmount(), discount.getCurrency(), discount.isTypeMoneyOff(), discount.isStoreWide(), discount.getMinimumPrice(), discount.getCode(), discount.getItemTitles());
    }

    /**
     * Chooses one of eight templates: store-wide with minimum, store-wide only, items with
     * minimum, or items only, each in a money or percent form. For example, percent amount "15" on
     * items "Hat" and "Scarf" with no minimum fills discount_summary_percent_items with "15" plus
     * the percent sign and "Hat, Scarf". The minimum-price test matches the one in
     * getPromotionSummary.
     */
    public static CharSequence getSummaryString(Context context, String amount, String currency, boolean isTypeMoneyOff, boolean isStoreWide, String minimumPrice, String code, ArrayList<String> items) {
        ArrayList<String> values = new ArrayList<>();
        boolean hasMinimumPrice = false;

        if (minimumPrice != null) {
            try {
                hasMinimumPrice = Double.parseDouble(minimumPrice) > 0;
            } catch (NumberFormatException e) {
                hasMinimumPrice = false;
            }
        }

        String result;

        if (isStoreWide && hasMinimumPrice) { // On Storewide minimum_price
            if (isTypeMoneyOff) {
                values.add(DiscountsUtil.getMoneyOffString(context, amount, currency));
                values.add(DiscountsUtil.getMinimumPriceString(context, minimumPrice, currency));
                result = context.getString(R.string.discount_summary_money_store_wide_minimum_price, values.get(0), values.get(1));
            } else {
                values.add(DiscountsUtil.getPercentOffString(context, amount));
                values.add(DiscountsUtil.getMinimumPriceString(context, minimumPrice, currency));
                result = context.getString(R.string.discount_summary_percent_store_wide_minimum_price, values.get(0), values.get(1));
            }
        } else if (isStoreWide) { // On storewide
            if (isTypeMoneyOff) {
                values.add(DiscountsUtil.getMoneyOffString(context, amount, currency));
                result = context.getString(R.string.discount_summary_money_store_wide, values.get(0));
            } else {
                values.add(DiscountsUtil.getPercentOffString(context, amount));
                result = context.getString(R.string.discount_summary_percent_store_wide, values.get(0));
            }
        } else if (hasMinimumPrice) { // On items minimum_price
            if (isTypeMoneyOff) {
                values.add(DiscountsUtil.getMoneyOffString(context, amount, currency));
                values.add(DiscountsUtil.getItems(items));
                values.add(DiscountsUtil.getMinimumPriceString(context, minimumPrice, currency));
                result = context.getString(R.string.discount_summary_money_items_minimum_price, values.get(0), values.get(1), values.get(2));
            } else {
                values.add(DiscountsUtil.getPercentOffString(context, amount));
                values.add(DiscountsUtil.getItems(items));
                values.add(DiscountsUtil.getMinimumPriceString(context, minimumPrice, currency));
                result = context.getString(R.string.discount_summary_percent_items_minimum_price, values.get(0), values.get(1), values.get(2));
            }
        } else { // On items only
            if (isTypeMoneyOff) {
                values.add(DiscountsUtil.getMoneyOffString(context, amount, currency));
                values.add(DiscountsUtil.getItems(items));
                result = context.getString(R.string.discount_summary_money_items, values.get(0), values.get(1));
            } else {
                values.add(DiscountsUtil.getPercentOffString(context, amount));
                values.add(DiscountsUtil.getItems(items));
                result = context.getString(R.string.discount_summary_percent_items, values.get(0), values.get(1));
            }
        }

        // add discount code if exists
        if (code != null) {
            // A code wraps the finished summary through discount_summary_with_code, and the code
            // joins values so it is styled too.
            String templateCode = context.getString(R.string.discount_summary_code, code);
            values.add(code);
            result = context.getString(R.string.discount_summary_with_code, result, templateCode);
        }

        return applyBoldTypefaceToValues(context, result, values);
    }

    /**
     * A use count of -1 gives "". Without a positive limit, zero uses reads as never used and
     * other counts use a plural chosen by the count. With a limit, the text is count of limit,
     * pluralized by the limit: count 2 and limit 5 inserts 2 and the plural form for 5.
     */
    public static String getUsedSummaryString(Context context, Discount discount) {
        int useCount = discount.getUseCount();
        int useLimit = discount.getUseLimit();
        String summary;
        if (useCount == -1){
            summary = "";
        } else if (useCount == 0 && useLimit < 1) {
            summary = context.getString(R.string.discount_used_never);
        } else {
            StringBuilder sb = new StringBuilder();
            if (useLimit > 0) {
                String time = context.getResources().getQuantityString(R.plurals.discount_plural_time, useLimit, useLimit);
                String summaryMani = context.getString(R.string.discount_used_of, useCount, time);
                sb.append(summaryMani);
            } else {
                String used = context.getResources().getQuantityString(R.plurals.discount_plural_used, useCount, useCount);
                sb.append(used);
            }
            summary = sb.toString();
        }
        return summary;
    }

    /**
     * No dates gives "". Only a start date gives a valid-from line. An end date that hasPassed
     * reports as on an earlier day gives an expired line with that date. Otherwise both dates are
     * shown.
     */
    public static String getValiditySummaryString(Context context, Discount discount) {
        String result;
        if (TextUtils.isEmpty(discount.getValidFrom()) && TextUtils.isEmpty(discount.getValidTo())) {
            result = "";
        } else if (TextUtils.isEmpty(discount.getValidTo())) {
            String displayDateString = DateUtil.getDisplayDateString(discount.getValidFrom());
            result = context.getString(R.string.discount_valid_from, displayDateString);
        } else if (DateUtil.hasPassed(discount.getValidTo())) {
            String displayDateString = DateUtil.getDisplayDateString(discount.getValidTo());
            result = context.getString(R.string.discount_valid_has_expired, displayDateString);
        } else {
            String startDate = DateUtil.getDisplayDateString(discount.getValidFrom());
            String endDate = DateUtil.getDisplayDateString(discount.getValidTo());
            result = context.getString(R.string.discount_valid_between, startDate, endDate);
        }
        return result;
    }

    /**
     * Styles only the first occurrence of each value in base, so if a value's text also appears
     * earlier in the sentence, that earlier spot is styled. Each value is expected to appear
     * verbatim in base.
     */
    private static CharSequence applyBoldTypefaceToValues(Context context, String base, ArrayList<String> values) {
        SpannableStringBuilder sb = new SpannableStringBuilder(base);
        for (String value: values) {
            int startIndex = base.indexOf(value);
            sb.setSpan(new TypefaceSpan(context, 1), startIndex, startIndex + value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    private static String getPercentOffString(Context context, String amount) {
        return amount + context.getString(R.string.label_percent_sign);
    }

    private static String getMoneyOffString(Context context, String amount, String currency) {
        return getPriceString(context, amount, currency);
    }

    private static String getMinimumPriceString(Context context, String amount, String currency) {
        return getPriceString(context, amount, currency);
    }

    private static String getPriceString(Context context, String amount, String currency) {
        return PriceFormatHelper.getPriceWithCurrency(context, currency, amount, currency, false);
    }

    /**
     * Prefixes every item with ", " and drops the first two characters: "Hat" and "Scarf" build ",
     * Hat, Scarf", and the result is "Hat, Scarf". A null or empty list gives "".
     */
    private static String getItems(ArrayList<String> items) {
        String result = "";
        if (items != null && !items.isEmpty()) {
            for (String item : items) {
                result += ", " + item;
            }
            result = result.substring(2);
        }
        return result;

    }

    /**
     * Returns null for a null discount. Store-wide discounts, and those listing no products or
     * categories, read as anything. Exactly one product or one category shows its title. Other
     * mixes show counts, such as 2 products and 1 category as two plurals joined by " & ".
     */
    public static String getAppliesToDisplayString(Context context, Discount discount) {
        String result = null;
        if (discount != null) {
            int productsSize = discount.getApplicableTo() != null && discount.getApplicableTo().getProducts() != null ? discount.getApplicableTo().getProducts().size() : 0;
            int categoriesSize = discount.getApplicableTo() != null && discount.getApplicableTo().getCategories() != null ? discount.getApplicableTo().getCategories().size() : 0;
            if (discount.isStoreWide() || (productsSize + categoriesSize) < 1) {
                result = context.getString(R.string.discount_anything);
            } else if (productsSize == 1 && categoriesSize == 0) {
                // The list entries are cast, so products must hold Product objects and categories
                // StoreCategory objects.
                result = ((Product) discount.getApplicableTo().getProducts().get(0)).getTitle();
            } else if (productsSize == 0 && categoriesSize == 1) {
                result = ((StoreCategory) discount.getApplicableTo().getCategories().get(0)).getTitle();
            } else {
                StringBuilder sb = new StringBuilder();
                if (productsSize > 0) {
                    sb.append(context.getResources().getQuantityString(R.plurals.label_product_count, productsSize, productsSize));
                }
                if (categoriesSize > 0) {
                    if (sb.length() > 0) {
                        sb.append(" & ");
                    }
                    sb.append(context.getResources().getQuantityString(R.plurals.label_categories_count, categoriesSize, categoriesSize));
                }
                result = sb.toString();
            }
        }
        return result;
    }

    /**
     * Takes the first letter of each of the first two space-separated tokens. Empty tokens still
     * use up a slot: "Blue  Fox" splits into "Blue", "" and "Fox", so only "B" is taken. A null
     * name gives digits only.
     */
    public static String generateRandomPromoCode(String storeName){
        String words = "";
        if(storeName != null) {
            String[] splitWords = storeName.split(" ");
            for (int i = 0; i < Math.min(2, splitWords.length); i++) {
                if (splitWords[i].length() != 0) {
                    words += splitWords[i].charAt(0);
                }
            }
        }

        // firstNum is 1000–9999, so secondNum lies in 0–9998 and has no fixed width; 7 gives "B7".
        int firstNum = new SecureRandom().nextInt(9000) + 1000;
        int secondNum = new SecureRandom().nextInt(firstNum);

        return words + secondNum;
    }

}
