/*
 * Picks shipping alternatives for the user's country. The locale's country code is resolved to a
 * CLDR region, and alternatives that exclude that region, or do not cover it directly or through a
 * region group, are dropped. The cheapest remaining one for the product is returned. Two helpers
 * answer whether any alternative ships free and what the lowest price is.
 */
package com.elletor.android.util;

import android.content.Context;

import com.elletor.android.manager.LocaleManager;
import com.elletor.android.model.CLDRRegion;
import com.elletor.android.model.Product;
import com.elletor.android.model.ShippingAlternative;

import java.util.ArrayList;
import java.util.Locale;

public class ShippingUtil {

    public static ShippingAlternative getCheapestShippingAlternative(Context context, ArrayList<ShippingAlternative> possibilities, Locale locale, Product product) throws DataNotLoadedException {
        CLDRRegion currentRegion = LocaleManager.getInstance().getCLDRRegionForCode(context, locale.getCountry());

        // A region that cannot be resolved is reported as DataNotLoadedException rather than as an
        // empty result.
        if (currentRegion == null)
            throw new DataNotLoadedException();

        possibilities = filter(currentRegion, possibilities, locale);

        ShippingAlternative cheapest = null;
        if (!possibilities.isEmpty()) {
            // Get shipping price
            for (ShippingAlternative option: possibilities) {
                if (cheapest == null) {
                    cheapest = option;
                } else {
                    // Strict comparison keeps the earlier alternative when prices are equal.
                    if (cheapest.getPrice(product) > option.getPrice(product)) {
                        cheapest = option;
                    }
                }
            }

            return cheapest;
        } else {
            return null;
        }
    }

    /**
     * Grab a list of all possibilities and filter out those that are excluded or not of the users
     * country
     *
     * @param userRegion
     * @param possibilities
     * @param locale
     * @return
     */
    private static ArrayList<ShippingAlternative> filter(
            CLDRRegion userRegion,
            ArrayList<ShippingAlternative> possibilities,
            Locale locale) {

        ArrayList<ShippingAlternative> newPossibilities = new ArrayList<>();

        for (ShippingAlternative alternative: possibilities) {
            // Exclusion is tested only against the user's own region code, while inclusion also
            // accepts any listed group the region is part of. The break keeps an alternative from
            // being added once per matching group.
            if (!alternative.getExcludedRegions().contains(userRegion.getCldr())) {
                if (alternative.getRegions().contains(userRegion.getCldr())) {
                    newPossibilities.add(alternative);
                } else {
                    // The regions might contains a group, grab all regions part of that group and
                    // see if the users region is part of it
                    for (String regionGroupCLDR: alternative.getRegions()) {
                        if (userRegion.isPartOf(regionGroupCLDR)) {
                            newPossibilities.add(alternative);
                            break;
                        }
                    }
                }
            }
        }

        return newPossibilities;
    }

    /**
     * Returns true at the first alternative priced 0 for the product; an empty list gives false.
     */
    public static boolean hasFreeShipping(ArrayList<ShippingAlternative> shippingAlternatives, Product product) throws DataNotLoadedException {
        if (!shippingAlternatives.isEmpty()) {
            for (ShippingAlternative alternative: shippingAlternatives) {
                if (alternative.getPrice(product) == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    public static long getCheapestPrice(ArrayList<ShippingAlternative> shippingAlternatives, Product product) throws DataNotLoadedException {
        // -1 marks both "nothing seen yet" and the result for an empty list; example prices 500,
        // 300, 700 give 300.
        long lowest = -1;

        for (ShippingAlternative alternative: shippingAlternatives) {
            long price = alternative.getPrice(product);
            if (lowest == -1 || lowest > price) {
                lowest = price;
            }
        }

        return lowest;
    }

}
