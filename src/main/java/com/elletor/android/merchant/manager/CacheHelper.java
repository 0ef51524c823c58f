/*
 * Wraps the Snappy key-value store with static read, write and clear methods for per-store
 * categories, stats, payment alternatives and discounts, plus per-country carrier lists. Every key
 * is a prefix constant followed by a store id or country. The update methods read the cached list,
 * replace or insert one element and write the whole list back. clean removes all entries for one
 * store, and onAppCreate drops every carrier list.
 */
package com.elletor.android.merchant.manager;

import com.elletor.android.manager.Snappy;
import com.elletor.android.merchant.model.Carrier;
import com.elletor.android.merchant.model.Discount;
import com.elletor.android.merchant.model.PaymentAlternative;
import com.elletor.android.merchant.model.stats.Stats;
import com.elletor.android.model.StoreCategory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public class CacheHelper
{
    /**
     * Private so the class is used only through its static methods.
     */
    private CacheHelper()
    {
    }

    /**
     * getKey appends the store id, e.g. KEY_STATS with store "42" gives "STORE_STATS:42".
     */
    private final static String KEY_STATS = "STORE_STATS:";
    private final static String KEY_PAYMENT = "STORE_PAYMENT:";
    private final static String KEY_CATEGORY = "STORE_CATEGORY:";
    private final static String KEY_DISCOUNT = "STORE_DISCOUNT:";

    /**
     * Carrier keys end in a country, not a store id, and clearCarriers finds them all through this
     * prefix.
     */
    private final static String KEY_CARRIERS = "CARRIERS:";
    /**
     * Only clean uses this prefix, to remove the store's entry.
     */
    private final static String KEY_SETTINGS = "STORE_SETTINGS:";

    public static void onAppCreate()
    {
        // Runs on app start, so carrier lists cached in an earlier run are not read back.
        clearCarriers();
    }

    // region StoreCategory
    public static void updateCategoryCache(String storeId, final StoreCategory cat)
    {
        // Retrieve all values from the cache
        List<StoreCategory> cachedCategories = getCachedCategories(storeId);

        // Fall back to an empty list if nothing is cached
        List<StoreCategory> storeCategories = cachedCategories != null ? cachedCategories : new ArrayList<StoreCategory>();

        // If the updated/created option is present, replace it, otherwise add it
        int index = storeCategories.indexOf(cat);
        // indexOf relies on StoreCategory.equals to decide what counts as the same category; a
        // match is replaced in place and keeps its position, while a miss is appended at the end.
        if (index == -1)
        {
            storeCategories.add(cat);
        }
        else
        {
            storeCategories.set(index, cat);
        }
        
        // Update the cache
        setCategoryCache(storeId, storeCategories);
    }

    /**
     * Removes the category whose id matches and every entry whose parentId matches; deeper
     * descendants stay cached. Nothing is written when no list is cached. categoryId must be
     * non-null because equals is called on it.
     */
    public static void deleteCategoryFromCache(String storeId, String categoryId)
    {
        // Retrieve all values from the cache
        List<StoreCategory> cachedCategories = getCachedCategories(storeId);

        // Remove the category and its direct subcategories
        if ( cachedCategories != null )
        {
            // Iterator.remove is needed here; removing through the list inside a for-each loop
            // would throw ConcurrentModificationException.
            Iterator<StoreCategory> storeCategoryIterator = cachedCategories.iterator();
            while (storeCategoryIterator.hasNext())
            {
                StoreCategory storeCategory = storeCategoryIterator.next();
                if (categoryId.equals(storeCategory.getId()) || categoryId.equals(storeCategory.getParentId()))
                {
                    storeCategoryIterator.remove();
                }
            }
            
            // Saves even when nothing matched, rewriting the same list.
            setCategoryCache(storeId, cachedCategories);
        }
    }

    public static void setCategoryCache(String storeId, List<StoreCategory> categories)
    {
        // Wraps the input in a new ArrayList, so an ArrayList is stored whatever List type the
        // caller passed.
        Snappy.get().saveList(getKey(KEY_CATEGORY, storeId), new ArrayList<>(categories));
    }

    public static List<StoreCategory> getCachedCategories(final String storeId)
    {
        // Callers in this class treat a null result as nothing cached.
        return Snappy.get().retrieveList(getKey(KEY_CATEGORY, storeId), StoreCategory.class);
    }
    // endregion

    // region Stats
    public static void updateStats(String storeId, Stats stats)
    {
        // The whole Stats object is one entry and replaces whatever was stored for this store.
        Snappy.get().saveObject(getKey(KEY_STATS, storeId), stats);
    }

    public static Stats getStats(String storeId)
    {
        return Snappy.get().retrieveObject(getKey(KEY_STATS, storeId), Stats.class);
    }

    // endregion

    // region PaymentAlternative
    public static void setPaymentAlternativeCache(String storeId, ArrayList<PaymentAlternative> paymentAlternatives)
    {
        Snappy.get().saveList(getKey(KEY_PAYMENT, storeId), paymentAlternatives);
    }

    public static ArrayList<PaymentAlternative> getPaymentAlternatives(final String storeId)
    {
        // As with categories, the update method treats a null result as an empty list.
        return Snappy.get().retrieveList(getKey(KEY_PAYMENT, storeId), PaymentAlternative.class);
    }

    public static void updatePaymentAlternativeCache(String storeId, PaymentAlternative paymentAlternative)
    {
        // Retrieve all values from the cache
        ArrayList<PaymentAlternative> cachedPaymentAlternatives = getPaymentAlternatives(storeId);

        // Fall back to an empty list if nothing is cached
        ArrayList<PaymentAlternative> paymentAlternatives = cachedPaymentAlternatives != null ? cachedPaymentAlternatives : new ArrayList<PaymentAlternative>();

        // If the updated/created option is present, replace it, otherwise add it
        int index = paymentAlternatives.indexOf(paymentAlternative);
        // Same upsert as for categories: indexOf uses PaymentAlternative.equals, and a miss is
        // appended at the end.
        if (index == -1)
        {
            paymentAlternatives.add(paymentAlternative);
        }
        else
        {
            paymentAlternatives.set(index, paymentAlternative);
        }
        // Update the cache
        setPaymentAlternativeCache(storeId, paymentAlternatives);
    }
    // endregion

    // region DiscountCache
    public static ArrayList<Discount> getDiscountsCache(String storeId)
    {
        return Snappy.get().retrieveList(getKey(KEY_DISCOUNT, storeId), Discount.class);
    }

    public static void setDiscountsCache(String storeId, ArrayList<Discount> discounts)
    {
        Snappy.get().saveList(getKey(KEY_DISCOUNT, storeId), discounts);
    }

    public static void deleteDiscountFromCache(String storeId, Discount discount)
    {
        // Retrieve all values from the cache
        ArrayList<Discount> cachedDiscounts = getDiscountsCache(storeId);

        // Nothing is written when no list is cached or the discount is not in it.
        if ( cachedDiscounts != null )
        {
            // If the discount is cached, remove it and update the cache
            int index = cachedDiscounts.indexOf(discount);
            if (index != -1)
            {
                // index is an int, so this is the positional remove and takes out the element that
                // equals matched.
                cachedDiscounts.remove(index);
                setDiscountsCache(storeId, cachedDiscounts);
            }
        }
    }

    public static void updateDiscountCache(String storeId, Discount discount)
    {
        // Retrieve all values from the cache
        ArrayList<Discount> cachedDiscounts = getDiscountsCache(storeId);

        // Fall back to an empty list if nothing is cached
        ArrayList<Discount> discounts = cachedDiscounts != null ? cachedDiscounts : new ArrayList<Discount>();

        // If the updated/created option is present, replace it, otherwise add it
        int index = discounts.indexOf(discount);
        // Unlike categories and payment alternatives, a new discount goes to index 0; e.g. cached
        // [A, B] plus new C gives [C, A, B], while an updated B stays second.
        if (index == -1)
        {
            // New discounts go first
            discounts.add(0, discount);
        }
        else
        {
            discounts.set(index, discount);
        }
        // Update the cache
        setDiscountsCache(storeId, discounts);
    }

    public static void clearDiscountsCache(String storeId)
    {
        // Removes the store's whole discount list in one call; clean uses this as well.
        Snappy.get().remove(getKey(KEY_DISCOUNT, storeId));
    }

    // endregion

    // region Carriers
    public static ArrayList<Carrier> getCarriers(String country)
    {
        // Keyed by country rather than by store id.
        return Snappy.get().retrieveList(getKey(KEY_CARRIERS, country), Carrier.class);
    }

    public static void setCarriers(String country, ArrayList<Carrier> carriers)
    {
        Snappy.get().saveList(getKey(KEY_CARRIERS, country), carriers);
    }

    public static  void clearCarriers()
    {
        // Asks Snappy for the keys matching the carriers prefix and removes each one returned, so
        // lists for all countries are dropped.
        String[] keys = Snappy.get().findKeys(KEY_CARRIERS);
        // A null or empty result means there is nothing to clear.
        if ( keys == null || keys.length < 1 )
        {
            return;
        }

        for (String key : keys)
        {
            Snappy.get().remove(key);
        }
    }
    // endregion

    private static String getKey(String base, String storeId)
    {
        // Plain concatenation: a null id becomes the text "null" under Java string rules, e.g.
        // "STORE_STATS:null".
        return base + storeId;
    }

    /**
     * Removes every per-store entry, including settings, and also every carrier list for every
     * country, since carriers are not tied to a store.
     */
    public static void clean(String storeId)
    {
        Snappy.get().remove(getKey(KEY_CATEGORY, storeId));
        Snappy.get().remove(getKey(KEY_STATS, storeId));
        Snappy.get().remove(getKey(KEY_PAYMENT, storeId));
        Snappy.get().remove(getKey(KEY_SETTINGS, storeId));
        clearDiscountsCache(storeId);
        clearCarriers();
    }

}
