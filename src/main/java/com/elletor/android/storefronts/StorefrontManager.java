/*
 * Keeps an in-memory, process-wide cache of storefront data: store info, followers, paged store
 * and category products, categories, similar stores and per-country shipping alternatives. Most
 * getters first post any cached value to the event bus (or to a StoreCallback) and return, unless
 * a refresh is forced. Otherwise they start a StorefrontApiHelper request, save the result and
 * post it again. The operationSet key for each request blocks a duplicate call while the first is
 * still in flight. Per-store maps share the key "STORE:"+id, and each use stamps a timestamp.
 * saveStore uses those timestamps to purge the least recently used store once more than
 * MAX_CACHED_STORES are held.
 */
package com.elletor.android.storefronts;

import android.content.Context;
import android.support.v4.util.SimpleArrayMap;
import android.util.SparseArray;

import com.elletor.android.api.BusProvider;
import com.elletor.android.api.ReviewApiHelper;
import com.elletor.android.api.StorefrontApiHelper;
import com.elletor.android.api.event.CategoriesForStoreEvent;
import com.elletor.android.api.event.ProductsForStoreCategoryEvent;
import com.elletor.android.api.event.ProductsForStoreEvent;
import com.elletor.android.api.event.ShippingEvent;
import com.elletor.android.api.event.SimilarStoreEvent;
import com.elletor.android.api.event.StoreEvent;
import com.elletor.android.api.event.UsersEvent;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.model.Product;
import com.elletor.android.model.ReviewSummary;
import com.elletor.android.model.ShippingAlternative;
import com.elletor.android.model.Store;
import com.elletor.android.model.StoreCategory;
import com.elletor.android.model.User;
import com.elletor.android.profile.ProfileManager;
import com.elletor.android.storefronts.event.ProductsForUserEvent;
import com.elletor.android.storefronts.event.RelatedProductsEvent;
import com.elletor.android.storefronts.model.StoreProductsModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Caches storefront data, keeping at most [MAX_CACHED_STORES] stores.
 */
public class StorefrontManager {

    /**
     * STORE_PREFIX forms the key for every per-store cache map and for the timestamps, and it is
     * also the in-flight key for store-info requests. The other prefixes build in-flight keys, and
     * CATEGORY_PREFIX and PRODUCTS_PREFIX are appended to a store key.
     */
    private static final String STORE_PREFIX = "STORE:";
    private static final String STORE_FOLLOWERS_PREFIX = "STORE_FOLLOWERS:";
    private static final String PRODUCTS_PREFIX = "PRODUCTS:";
    private static final String CATEGORY_PREFIX = "CATEGORY:";
    private static final String STORE_CATEGORIES_PREFIX = "STORE_CATEGORIES_PREFIX:";
    private static final String STORE_SIMILAR_PREFIX = "STORE_SIMILAR_PREFIX:";
    private static final String PRODUCT_SIMILAR_PREFIX = "PRODUCT_SIMILAR_PREFIX:";
    private static final String USER_PRODUCTS_PREFIX = "USER_PRODUCTS_PREFIX:";
    private static final String STORE_SHIPPING_PREFIX = "STORE_SHIPPING_PREFIX:";
    private static final String PRODUCT_LIKES_PREFIX = "PRODUCT_LIKES_PREFIX:";

    /**
     * Only the size of storesMap is checked against this limit. Followers, products and the other
     * maps can hold data for stores that were never saved through saveStore.
     */
    public static final int MAX_CACHED_STORES = 20;
    private SimpleArrayMap<String, Store> storesMap = new SimpleArrayMap<>();
    /**
     * Holds the last-use time in milliseconds for each store key, written on every cache hit and
     * save. It can contain keys absent from storesMap, and the eviction scan in saveStore skips
     * those.
     */
    private HashMap<String, Long> storeTimestampsMap = new HashMap<>();
    private SimpleArrayMap<String, ArrayList<User>> storeFollowers = new SimpleArrayMap<>();
    private SimpleArrayMap<String, ArrayList<StoreCategory>> storeCategories = new SimpleArrayMap<>();
    /**
     * Keyed either by a store key (the store's own product pages) or by a category key (store key
     * + CATEGORY_PREFIX + categoryId). Each value maps a page number to that page's list, and
     * pages start at 1 where this class seeds them.
     */
    private SimpleArrayMap<String, SparseArray<ArrayList<Product>>> storeProducts = new SimpleArrayMap<>();

    private SimpleArrayMap<String, ArrayList<Store>> storeRelatedStores = new SimpleArrayMap<>();
    /**
     * Maps a store key to a map from country code to that country's shipping alternatives, so
     * countries are cached and invalidated together per store.
     */
    private SimpleArrayMap<String, SimpleArrayMap<String, ArrayList<ShippingAlternative>>>
            storeShippingAlternatives = new SimpleArrayMap<>();

    /**
     * Holds the keys of requests in flight. Every callback clears its key on both success and
     * failure, so a failed request never blocks a retry. A call made while its key is present
     * returns without posting anything.
     */
    private HashSet<String> operationSet = new HashSet<>();
    public static final int PRODUCT_PER_PAGE = 12;

    /**
     * Created lazily by get() on first use and then shared by all callers.
     */
    private static StorefrontManager instance;

    private StorefrontManager() {
        // Disable default constructor
    }

    public static StorefrontManager get() {
        if (instance == null) {
            instance = new StorefrontManager();
        }
        return instance;
    }

    /**
     * Uses forceRefresh true, so a cached store is posted and then fetched again.
     */
    public void getStore(Context context, String storeId) {
        this.getStore(context, storeId, true);
    }

    /**
     * Passing isLoading true marks the key busy, and false clears it. Clearing an absent key does
     * nothing.
     */
    private void setInOperation(String key, boolean isLoading) {
        if (isLoading) {
            this.operationSet.add(key);
        } else {
            if (this.operationSet.contains(key)) {
                this.operationSet.remove(key);
            }
        }
    }

    private boolean isInOperation(String key) {
        return this.operationSet.contains(key);
    }

    /**
     * Returns true only while a public store-info request for storeId is pending. The storekeeper
     * path of getStore never sets this key.
     */
    public boolean isLoading(String storeId) {
        return this.isInOperation(this.getStoreKey(storeId));
    }

    /**
     * Wraps bus posting as the callback, so both cached and fetched results reach bus subscribers.
     */
    public void getStore(Context context, final String storeId, boolean forceRefresh) {
        this.getStore(context, storeId, forceRefresh, new StoreCallback() {
            @Override
            public void onEventReceived(StoreEvent event) {
                BusProvider.getInstance().post(event);
            }
        });
    }

    /**
     * Receives successful events and failure events (storeId plus error). It can fire twice for
     * one call: once from cache and once from the network.
     */
    public interface StoreCallback {
        public void onEventReceived(StoreEvent event);
    }

    /**
     * The path depends on the current user. A storekeeper of this store reads the private store
     * from UserManager and refreshes through MerchantStoreManager. Everyone else uses this class's
     * public cache and the API.
     */
    public void getStore(Context context, final String storeId, boolean forceRefresh, final StoreCallback callback) {

        if (UserManager.getInstance().hasUser() && UserManager.getInstance().currentUserIsStorekeeperOfStore(storeId)) {
            PrivateStore store = UserManager.getInstance().getPrivateStore(storeId);
            if (store != null) {
                callback.onEventReceived(new StoreEvent(store));
                if (!forceRefresh) {
                    return;
                }
            }

            // Also reached when no private store is cached. The callback is not handed on here, so
            // the refreshed private store does not arrive through it from this code.
            MerchantStoreManager.getInstance().getPrivateStore(context, storeId);
        } else {
            Store store = storesMap.get(getStoreKey(storeId));
            if (store != null) {
                this.setStoreLastUsed(storeId);
                callback.onEventReceived(new StoreEvent(store));
                if (!forceRefresh) {
                    return;
                }
            }

            // If the same store is already loading, this call adds no callback, so a second caller
            // with its own callback hears only about any cache hit.
            if (!isInOperation(getStoreKey(storeId))) {
                setInOperation(getStoreKey(storeId), true);
                StorefrontApiHelper.getStoreInfo(storeId, new Callback<Store>() {
                    @Override
                    public void success(Store store, Response response) {
                        setInOperation(getStoreKey(storeId), false);
                        // Saved before the callback fires, so listeners already see the cached
                        // store. This save may purge another, older store.
                        saveStore(store);
                        callback.onEventReceived(new StoreEvent(store));
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        setInOperation(getStoreKey(storeId), false);
                        LogHelper.logError("Error", retrofitError.getMessage());
                        callback.onEventReceived(new StoreEvent(storeId, retrofitError));
                    }
                });
            }
        }
    }

    /**
     * Not cached and not de-duplicated. The ReviewSummary object itself is posted as the bus
     * event.
     */
    public void getReviewSummary(String storeId) {
        ReviewApiHelper.getReviewSummary(storeId, new Callback<ReviewSummary>() {
            @Override
            public void success(ReviewSummary reviewSummary, Response response) {
                BusProvider.getInstance().post(reviewSummary);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Failures are ignored
            }
        });
    }

    /**
     * Not cached and not de-duplicated. It posts the same UsersEvent type code as
     * getStoreFollowers, but the result is never saved.
     */
    public void getLastStoreFollowers(Context context, final String storeId, final int followerAmount) {
        StorefrontApiHelper.getLastStoreFollowers(context, storeId, followerAmount, new Callback<ArrayList<User>>() {
            @Override
            public void success(ArrayList<User> users, Response response) {
                BusProvider.getInstance().post(new UsersEvent(9586, storeId, users));
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                LogHelper.logError("Error", retrofitError.getMessage());
            }
        });
    }

    public void getStoreFollowers(Context context, final String storeId, final int followerAmount, boolean forceRefresh) {

        ArrayList<User> followers = storeFollowers.get(this.getStoreKey(storeId));
        if (followers != null) {
            this.setStoreLastUsed(storeId);
            // With 10 followers cached, asking for 15 posts all 10, while asking for 5 posts a new
            // list copied from subList(0, 5). A negative followerAmount would make subList throw.
            if (followerAmount > followers.size()) {
                BusProvider.getInstance().post(new UsersEvent(9586, storeId, followers));
            } else {
                // We have more followers already cached, return less (amount needed)
                BusProvider.getInstance().post(new UsersEvent(9586, storeId, new ArrayList<User>(followers.subList(0, followerAmount))));
            }

            if (!forceRefresh) {
                return;
            }
        }

        // The fetched list replaces the cached one whatever its size, so a later request for more
        // followers than were fetched is served the smaller list.
        if (!isInOperation(this.getFollowerKey(storeId))) {
            this.setInOperation(this.getFollowerKey(storeId), true);
            StorefrontApiHelper.getStoreFollowers(context, storeId, followerAmount, new Callback<ArrayList<User>>() {
                @Override
                public void success(ArrayList<User> users, Response response) {
                    setInOperation(getFollowerKey(storeId), false);
                    BusProvider.getInstance().post(new UsersEvent(9586, storeId, users));
                    saveFollowers(storeId, users);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    setInOperation(getFollowerKey(storeId), false);
                    LogHelper.logError("Error", retrofitError.getMessage());
                }
            });
        }
    }

    /**
     * Product pages for the store itself are cached per page number. A page marked by
     * invalidateProductPages is refetched even without forceRefresh.
     */
    public void getStoreProducts(Context context, final String storeId, final int amountPerPage, final int page, boolean forceRefresh) {
        SparseArray<ArrayList<Product>> products = storeProducts.get(this.getStoreKey(storeId));

        if (products != null) {
            ArrayList<Product> cachedProducts = products.get(page);

            if (cachedProducts != null) {
                this.setStoreLastUsed(storeId);

                LogHelper.logMessage(getClass().getSimpleName(), "getStoreProducts Cache :" + cachedProducts.size());

                // Cached pages always carry false as the last argument, whereas fetched pages
                // compute it from their size.
                BusProvider.getInstance().post(new ProductsForStoreEvent(storeId, cachedProducts, page, false));
                // An invalidated page is still posted from cache first, and the fresh copy follows
                // when the request returns.
                if (!forceRefresh && !isInvalidated(storeId, page)) {
                    return;
                }
            }
        }

        // The in-flight key includes the page, so different pages of one store can load at the
        // same time.
        if (!isInOperation(this.getProductsKey(storeId, page))) {
            this.setInOperation(this.getProductsKey(storeId, page), true);
            StorefrontApiHelper.getProducts(context, storeId, amountPerPage, page, new Callback<ArrayList<Product>>() {
                @Override
                public void success(ArrayList<Product> products, Response response) {

                    // Clears this page's invalidation mark as soon as fresh data arrives, so the
                    // next cache hit returns without a refetch.
                    onProductPageRefreshed(storeId, page);
                    setInOperation(getProductsKey(storeId, page), false);

                    saveProducts(getStoreKey(storeId), products, page);
                    setStoreLastUsed(storeId);
                    // The flag is true when the page came back short. With 12 per page, 7 products
                    // give true and 12 give false.
                    BusProvider.getInstance().post(new ProductsForStoreEvent(storeId, products, page, products.size() < amountPerPage));
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    setInOperation(getProductsKey(storeId, page), false);

                    // Failures are posted as an error event for this page rather than only logged.
                    BusProvider.getInstance().post(new ProductsForStoreEvent(storeId, page, retrofitError));
                }
            });
        }
    }

    public void getStoreProducts(Context context, final String storeId, final int page, boolean forceRefresh) {
        this.getStoreProducts(context, storeId, PRODUCT_PER_PAGE, page, forceRefresh);

    }

    /**
     * The module supplies only the page; the page size is always PRODUCT_PER_PAGE.
     */
    public void getStoreProducts(Context context, String storeId, StoreProductsModule module, boolean forceRefresh) {
        this.getStoreProducts(context, storeId, PRODUCT_PER_PAGE, module.getPage(), forceRefresh);
    }

    /**
     * Reads no cache and uses no in-flight guard, yet it overwrites the same root page cache that
     * getStoreProducts reads. Its short-page flag compares against PRODUCT_PER_PAGE, not
     * amountPerPage. Failures are only logged.
     */
    public void getStoreLatestProducts(Context context, final String storeId, final int amountPerPage, final int page) {
        StorefrontApiHelper.getLatestProducts(context, storeId, amountPerPage, page, new Callback<ArrayList<Product>>() {
            @Override
            public void success(ArrayList<Product> products, Response response) {
                saveProducts(getStoreKey(storeId), products, page);
                setStoreLastUsed(storeId);
                BusProvider.getInstance().post(new ProductsForStoreEvent(storeId, products, page, products.size() < PRODUCT_PER_PAGE));
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                LogHelper.logError("Error", retrofitError.getMessage());
            }
        });
    }

    /**
     * Fetches three similar stores and caches them whole per store. The event is posted before the
     * list is saved.
     */
    public void getStoreRelatedStores(String storeId, boolean forceRefresh) {
        final ArrayList<Store> stores = this.storeRelatedStores.get(this.getStoreKey(storeId));

        if (stores != null) {
            this.setStoreLastUsed(storeId);
            BusProvider.getInstance().post(new SimilarStoreEvent(storeId, stores));
            if (!forceRefresh) {
                return;
            }
        }

        if (!isInOperation(this.getSimilarKey(storeId))) {
            this.setInOperation(this.getSimilarKey(storeId), true);

            StorefrontApiHelper.getSimilarStores(storeId, 3, new Callback<ArrayList<Store>>() {
                @Override
                public void success(ArrayList<Store> stores, Response response) {
                    setInOperation(getSimilarKey(storeId), false);
                    BusProvider.getInstance().post(new SimilarStoreEvent(storeId, stores));
                    saveRelatedStores(storeId, stores);

                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    setInOperation(getSimilarKey(storeId), false);
                    LogHelper.logError("Error", retrofitError.getMessage());
                }
            });

        }
    }

    public void getShippingAlternatives(final String storeId, final String countryCode, boolean forceRefresh) {
        SimpleArrayMap<String, ArrayList<ShippingAlternative>> shippingAlts = this.storeShippingAlternatives.get(this.getStoreKey(storeId));

        // A hit needs an entry for this exact country code. Other countries cached for the same
        // store do not count.
        if (shippingAlts != null && shippingAlts.containsKey(countryCode)) {
            ArrayList<ShippingAlternative> alternatives = shippingAlts.get(countryCode);
            BusProvider.getInstance().post(new ShippingEvent(alternatives, storeId, countryCode));
            setStoreLastUsed(storeId);
            if (!forceRefresh) {
                return;
            }
        }

        if (!isInOperation(this.getShippingKey(storeId, countryCode))) {
            this.setInOperation(this.getShippingKey(storeId, countryCode), true);

            StorefrontApiHelper.getShippingAlternatives(storeId, countryCode, new Callback<ArrayList<ShippingAlternative>>() {
                @Override
                public void success(ArrayList<ShippingAlternative> alternatives, Response response) {
                    setInOperation(getShippingKey(storeId, countryCode), false);
                    BusProvider.getInstance().post(new ShippingEvent(alternatives, storeId, countryCode));
                    // Merges into the store's country map, so alternatives already cached for
                    // other countries stay.
                    saveShippingAlternatives(storeId, countryCode, alternatives);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    setInOperation(getShippingKey(storeId, countryCode), false);
                    LogHelper.logError("Error", retrofitError.getMessage());
                }
            });
        }
    }

    /**
     * Categories are cached per store. Unlike followers, the fetched list is saved before it is
     * posted.
     */
    public void getStoreCategories(Context context, final String storeId, boolean forceRefresh) {
        ArrayList<StoreCategory> categories = this.storeCategories.get(this.getStoreKey(storeId));

        if (categories != null) {
            this.setStoreLastUsed(storeId);
            BusProvider.getInstance().post(new CategoriesForStoreEvent(storeId, categories));
            if (!forceRefresh) {
                return;
            }
        }

        if (!isInOperation(this.getCategoriesKey(storeId))) {
            this.setInOperation(this.getCategoriesKey(storeId), true);
            StorefrontApiHelper.getCategoriesWithStore(context, storeId, new Callback<ArrayList<StoreCategory>>() {
                @Override
                public void success(ArrayList<StoreCategory> categories, Response response) {
                    setInOperation(getCategoriesKey(storeId), false);
                    saveStoreCategories(storeId, categories);
                    BusProvider.getInstance().post(new CategoriesForStoreEvent(storeId, categories));
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    setInOperation(getCategoriesKey(storeId), false);
                    LogHelper.logError("Error", retrofitError.getMessage());

                }
            });
        }
    }

    /**
     * Category pages live in storeProducts under the category key, with a per-page in-flight key.
     * The page size is always PRODUCT_PER_PAGE, and the event carries no short-page flag.
     */
    public void getProductsFromCategory(Context context, final String storeId, final String categoryId, final int page, boolean forceRefresh) {
        SparseArray<ArrayList<Product>> products = this.storeProducts.get(this.getCategoryKey(storeId, categoryId));
        if (products != null) {
            ArrayList<Product> categoryProducts = products.get(page);
            if (categoryProducts != null) {
                this.setStoreLastUsed(storeId);
                BusProvider.getInstance().post(new ProductsForStoreCategoryEvent(storeId, categoryId, page, categoryProducts));
                if (!forceRefresh) {
                    return;
                }
            }
        }

        if (!isInOperation(this.getCategoryProductKey(storeId, categoryId, page))) {
            this.setInOperation(this.getCategoryProductKey(storeId, categoryId, page), true);

            StorefrontApiHelper.getProductsWithCategory(context, storeId, categoryId, PRODUCT_PER_PAGE, page, new Callback<ArrayList<Product>>() {
                @Override
                public void success(ArrayList<Product> products, Response response) {
                    setInOperation(getCategoryProductKey(storeId, categoryId, page), false);
                    saveProducts(getCategoryKey(storeId, categoryId), products, page);
                    setStoreLastUsed(storeId);
                    BusProvider.getInstance().post(new ProductsForStoreCategoryEvent(storeId, categoryId, page, products));
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    setInOperation(getCategoryProductKey(storeId, categoryId, page), false);
                    LogHelper.logError("Error", retrofitError.getMessage());
                }
            });
        }
    }

    /**
     * Not cached. It asks ProfileManager for three liked products with a null Context and posts
     * them keyed by userId; failures post nothing.
     */
    public void getProductsForUsers(final String userId) {
        if (!isInOperation(this.getUserProductsKey(userId))) {
            this.setInOperation(this.getUserProductsKey(userId), true);
            ProfileManager.get().getUserLikes(null, userId, 3, new Callback<ArrayList<Product>>() {
                @Override
                public void success(ArrayList<Product> products, Response response) {
                    setInOperation(getUserProductsKey(userId), false);
                    BusProvider.getInstance().post(new ProductsForUserEvent(userId, products));

                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    setInOperation(getUserProductsKey(userId), false);
                }
            });
        }
    }

    /**
     * Guarded per store and product pair. The likers are posted under the product id with their
     * own UsersEvent type code, and nothing is cached.
     */
    public void getProductLikes(final String storeId, final String productId, final int likesCount) {
        if (!isInOperation(this.getProductLikesKey(storeId, productId))) {
            this.setInOperation(this.getProductLikesKey(storeId, productId), true);
            StorefrontApiHelper.getProductLikes(storeId, productId, likesCount, new Callback<StorefrontApiHelper.ProductLikersResult>() {
                @Override
                public void success(StorefrontApiHelper.ProductLikersResult likers, Response response) {
                    setInOperation(getProductLikesKey(storeId, productId), false);
                    BusProvider.getInstance().post(new UsersEvent(9587, productId, likers.getUsers()));
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    setInOperation(getProductLikesKey(storeId, productId), false);
                    LogHelper.logError("Error", retrofitError.getMessage());
                }
            });
        }
    }

    /**
     * Guarded per store and product pair and never cached, so every call made after the previous
     * one finishes hits the network.
     */
    public void getProductRelatedProducts(final String storeId, final String productId, final int relatedProductsCount) {
        if (!isInOperation(this.getRelatedProductsKey(storeId, productId))) {
            this.setInOperation(this.getRelatedProductsKey(storeId, productId), true);

            StorefrontApiHelper.getRelatedProducts(storeId, productId, relatedProductsCount, new Callback<ArrayList<Product>>() {
                @Override
                public void success(ArrayList<Product> products, Response response) {
                    setInOperation(getRelatedProductsKey(storeId, productId), false);
                    BusProvider.getInstance().post(new RelatedProductsEvent(storeId, productId, products));
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    setInOperation(getRelatedProductsKey(storeId, productId), false);
                    LogHelper.logError("Error", retrofitError.getMessage());
                }
            });
        }
    }


    /**
     * Stamps the time even when the store itself is not in storesMap, for example after a follower
     * or shipping fetch.
     */
    protected void setStoreLastUsed(String storeId) {
        storeTimestampsMap.put(getStoreKey(storeId), System.currentTimeMillis());
    }

    /**
     * Stores or overwrites the store and stamps it. The store's embedded products seed page 1 only
     * when no pages are cached yet, so paged data that is already there is not replaced.
     */
    protected void saveStore(final Store store) {
        storesMap.put(getStoreKey(store.getId()), store);
        setStoreLastUsed(store.getId());

        if (store.hasProducts() && !storeProducts.containsKey(getStoreKey(store.getId()))) {
            this.saveProducts(getStoreKey(store.getId()), store.getProducts(), 1);
        }

        // At most one store is purged per save. The scan keeps the smallest timestamp among keys
        // also in storesMap, and 0 means nothing has been chosen yet. For example, with 21 stores
        // where one was last used at t=100 and the rest later, that one and all its cached data
        // are removed.
        if (storesMap.size() > MAX_CACHED_STORES) {
            // Find the oldest store to purge
            String storeToKick = null;
            long oldestVisit = 0;

            for (String storeKey : storeTimestampsMap.keySet()) {
                if (storesMap.containsKey(storeKey) && (oldestVisit == 0 || storeTimestampsMap.get(storeKey) < oldestVisit)) {
                    storeToKick = storeKey;
                    oldestVisit = storeTimestampsMap.get(storeKey);
                }
            }

            if (storeToKick != null && storesMap.containsKey(storeToKick) && storesMap.get(storeToKick) != null) {
                // The key is rebuilt from the cached Store's own id, so purgeStore clears every
                // map under the same key.
                this.purgeStore(storesMap.get(storeToKick).getId());
            }

        }
    }

    private void saveFollowers(String storeId, ArrayList<User> users) {
        storeFollowers.put(this.getStoreKey(storeId), users);
        this.setStoreLastUsed(storeId);
    }

    /**
     * The first parameter is already a full cache key, either a store key or a category key, not a
     * store id. Saving a page replaces any list held under that page number and leaves other pages
     * untouched.
     */
    private void saveProducts(String getStoreKey, ArrayList<Product> products, int page) {
        SparseArray<ArrayList<Product>> productPages = storeProducts.get(getStoreKey);

        if (productPages == null) {
            productPages = new SparseArray<>();
        }

        productPages.put(page, products);
        storeProducts.put(getStoreKey, productPages);
    }

    /**
     * Each entry is the store key with the page number appended, so store "42" page 3 becomes
     * "STORE:423".
     */
    private HashSet<String> invalidationMap = new HashSet<>();

    private boolean isInvalidated(String storeId, int page) {
        return this.invalidationMap.contains(getStoreKey(storeId) + page);
    }

    /**
     * Marks every page number from 1 up to the highest cached page, including gaps. SparseArray
     * keeps its keys sorted, so keyAt(size - 1) is the highest. With pages 1, 2 and 5 cached,
     * pages 1 through 5 are marked.
     */
    public void invalidateProductPages(String storeId) {
        SparseArray<ArrayList<Product>> array = storeProducts.get(getStoreKey(storeId));

        if (array != null) {
            int lastPage = array.keyAt(array.size() - 1);
            for (int i = 1; i <= lastPage; i++) {
                this.invalidationMap.add(getStoreKey(storeId) + i);
            }
        }

    }

    private void onProductPageRefreshed(String storeId, int page) {
        if (this.invalidationMap.contains(getStoreKey(storeId) + page)) {
            this.invalidationMap.remove(getStoreKey(storeId) + page);
        }

    }

    /**
     * Removes only the first match found by equals, scanning root pages in ascending page order.
     * Category pages keep their copies.
     */
    public void removeProduct(String storeId, Product product) {
        SparseArray<ArrayList<Product>> array = storeProducts.get(getStoreKey(storeId));
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                ArrayList<Product> products = array.get(array.keyAt(i));
                if (products != null && products.contains(product)) {
                    products.remove(product);
                    return;
                }
            }
        }
    }

    /**
     * First upserts each of the product's categories. It then replaces the product in place,
     * matching by id, in the first root page that holds it. With no pages cached, the product
     * becomes the only item of page 1. Category product pages are not updated.
     */
    public void updateProduct(String storeId, Product product) {
        updateCategories(storeId, product.getCategories());
        SparseArray<ArrayList<Product>> array = storeProducts.get(getStoreKey(storeId));
        if (array == null) {
            ArrayList<Product> list = new ArrayList<>();
            list.add(product);
            this.saveProducts(getStoreKey(storeId), list, 1);

        } else {
            for (int i = 0; i < array.size(); i++) {
                ArrayList<Product> products = array.get(array.keyAt(i));
                if (products != null) {
                    for (int j = 0; j < products.size(); j++) {
                        // We found a matching product, replace that one
                        Product p = products.get(j);
                        // Removal followed by insertion at index j keeps the product in its
                        // original position on the page.
                        if (p.getId().equals(product.getId())) {
                            products.remove(j);
                            products.add(j, product);
                            return;
                        }
                    }
                }
            }

            // We did not find a matching product, add this to the list
            ArrayList<Product> products = array.get(array.keyAt(0));
            products.add(0, product);
            this.saveProducts(getStoreKey(storeId), products, 1);
        }
    }

    private void saveRelatedStores(String storeId, ArrayList<Store> stores) {
        storeRelatedStores.put(getStoreKey(storeId), stores);
        this.setStoreLastUsed(storeId);
    }


    /**
     * Creates the country map for the store the first time it is needed, then writes this
     * country's entry.
     */
    private void saveShippingAlternatives(String storeId, String countryCode, ArrayList<ShippingAlternative> alternatives) {
        if (storeShippingAlternatives.containsKey(getStoreKey(storeId))) {
            storeShippingAlternatives.get(getStoreKey(storeId)).put(countryCode, alternatives);
        } else {
            SimpleArrayMap<String, ArrayList<ShippingAlternative>> arrayMap = new SimpleArrayMap<>();
            arrayMap.put(countryCode, alternatives);
            storeShippingAlternatives.put(getStoreKey(storeId), arrayMap);
        }
        this.setStoreLastUsed(storeId);
    }

    /**
     * Drops every country's alternatives for the store, so the next getShippingAlternatives call
     * for any country fetches from the network.
     */
    public void invalidateShippingAlaternative(String storeId) {
        if (storeShippingAlternatives.containsKey(getStoreKey(storeId))) {
            storeShippingAlternatives.remove(getStoreKey(storeId));
        }
    }

    /**
     * Replaces the whole category list for the store and stamps it as used.
     */
    private void saveStoreCategories(String storeId, ArrayList<StoreCategory> categories) {
        storeCategories.put(getStoreKey(storeId), categories);

        this.setStoreLastUsed(storeId);

    }

    /**
     * Each category is inserted or replaced on its own, matched by id, and other cached categories
     * stay.
     */
    public void updateCategories(String storeId, ArrayList<StoreCategory> categories) {
        for (StoreCategory category : categories) {
            this.updateCategoryCache(storeId, category);
        }
    }

    /**
     * Replaces all categories for the given store.
     */
    public void replaceCategories(String storeId, ArrayList<StoreCategory> categories) {
        if (storeCategories.containsKey(getStoreKey(storeId))) {
            storeCategories.remove(getStoreKey(storeId));
        }

        saveStoreCategories(storeId, categories);
    }

    /**
     * A category with the same id is replaced in place, keeping its position. A new one is
     * appended at the end. When no list is cached, a new list is saved holding only this category.
     */
    public void updateCategoryCache(String storeId, StoreCategory category) {
        ArrayList<StoreCategory> categories = storeCategories.get(getStoreKey(storeId));

        if (categories != null) {
            for (int i = 0; i < categories.size(); i++) {
                StoreCategory cat = categories.get(i);
                if (cat.getId().equals(category.getId())) {
                    // Already found, replace this
                    categories.remove(i);
                    categories.add(i, category);
                    return;
                }
            }

            // We did not find a matching category, add this to the list
            categories.add(category);
        } else {
            ArrayList<StoreCategory> list = new ArrayList<>();
            list.add(category);
            saveStoreCategories(storeId, list);
        }
    }

    /**
     * Removes the first category with a matching id. Product pages cached under that category's
     * key stay in storeProducts until the store is purged.
     */
    public void deleteCategoryFromCache(String storeId, String categoryId) {
        if (storeCategories.containsKey(getStoreKey(storeId))) {
            ArrayList<StoreCategory> categories = storeCategories.get(getStoreKey(storeId));

            if (categories != null) {
                for (int i = 0; i < categories.size(); i++) {
                    if (categoryId.equals(categories.get(i).getId())) {
                        categories.remove(i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Removes everything cached under the store's key. Category product pages can be found only
     * through the cached category list, so they must be cleared before that list is removed. Pages
     * for categories missing from the list stay behind.
     */
    private void purgeStore(String storeId) {
        String key = getStoreKey(storeId);
        if (storesMap != null) {
            storesMap.remove(key);
        }

        if (storeTimestampsMap != null) {
            storeTimestampsMap.remove(key);
        }

        if (storeFollowers != null) {
            storeFollowers.remove(key);
        }

        // Clear the products stored in the categories
        ArrayList<StoreCategory> categories = storeCategories.get(getStoreKey(storeId));
        if (categories != null) {
            for (StoreCategory category : categories) {
                if (storeProducts != null) {
                    storeProducts.remove(this.getCategoryKey(storeId, category.getId()));
                }
            }
        }

        if (storeCategories != null) {
            storeCategories.remove(key);
        }

        // Clear the products stored in the store root
        if (storeProducts != null) {
            storeProducts.remove(key);
        }

        if (storeRelatedStores != null) {
            storeRelatedStores.remove(key);
        }

        if (storeShippingAlternatives != null) {
            storeShippingAlternatives.remove(key);
        }

    }

    private String getStoreKey(String storeId) {
        return STORE_PREFIX + storeId;
    }

    private String getFollowerKey(String storeId) {
        return STORE_FOLLOWERS_PREFIX + storeId;
    }

    private String getCategoriesKey(String storeId) {
        return STORE_CATEGORIES_PREFIX + storeId;
    }

    private String getSimilarKey(String storeId) {
        return STORE_SIMILAR_PREFIX + storeId;
    }

    private String getShippingKey(String storeId, String countryCode) {
        return STORE_SHIPPING_PREFIX + storeId + ":" + countryCode;
    }

    private String getProductLikesKey(String storeId, String productId) {
        return PRODUCT_LIKES_PREFIX + storeId + ":" + productId;
    }

    private String getUserProductsKey(String userId) {
        return USER_PRODUCTS_PREFIX + userId;
    }

    private String getRelatedProductsKey(String storeId, String productId) {
        return PRODUCT_SIMILAR_PREFIX + storeId + ":" + productId;
    }

    /**
     * Store "42" and category "7" give "STORE:42CATEGORY:7", which keeps category pages apart from
     * the store's own pages in storeProducts.
     */
    private String getCategoryKey(String storeId, String categoryId) {
        return getStoreKey(storeId) + CATEGORY_PREFIX + categoryId;
    }

    /**
     * Store "42", category "7" and page 2 give "STORE:42CATEGORY:7PRODUCTS:2", a per-page
     * in-flight key.
     */
    private String getCategoryProductKey(String storeId, String categoryId, int page) {
        return getStoreKey(storeId) + CATEGORY_PREFIX + categoryId + PRODUCTS_PREFIX + page;
    }

    /**
     * Store "42" and page 3 give "STORE:42PRODUCTS:3". This is used only as an in-flight key,
     * while the pages themselves are cached under the plain store key.
     */
    private String getProductsKey(String storeId, int page) {
        return getStoreKey(storeId) + PRODUCTS_PREFIX + page;
    }

    /**
     * Returns the number of stores in storesMap, which is what the MAX_CACHED_STORES limit
     * compares against.
     */
    protected int getCachedStoreCount() {
        return storesMap == null ? -1 : storesMap.size();
    }

    /**
     * Returns the cached page 1 list itself, so changes made by a caller change the cache. It
     * returns null when the store has no pages or no page 1.
     */
    public ArrayList<Product> getCachedProductsWithStore(String storeId) {
        SparseArray<ArrayList<Product>> productPages = storeProducts.get(getStoreKey(storeId));
        return productPages == null ? null : productPages.get(1);
    }

}
