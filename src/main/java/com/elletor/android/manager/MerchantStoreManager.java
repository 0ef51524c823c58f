/*
 * Keeps a merchant's store data in step between the server API, a local Snappy cache and the event
 * bus. Public methods start requests through MerchantApiHelper, ReviewApiHelper or ImageApiHelper.
 * Their Retrofit callbacks update the caches, pass the result to UserManager, StorefrontManager or
 * CacheHelper, and post a success or failure event on BusProvider for screens to consume. Many
 * reads post cached data first and go to the network only when the cache is missing or ignoreCache
 * is set. One in-memory set of string keys marks requests in flight, so repeated calls for the
 * same store, page or item are skipped until the callback clears the key.
 */
package com.elletor.android.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.ImageApiHelper;
import com.elletor.android.api.ReviewApiHelper;
import com.elletor.android.api.event.InsightsEvent;
import com.elletor.android.api.event.SimpleObjectEvent;
import com.elletor.android.api.event.StoreCategoryOrderEvent;
import com.elletor.android.api.exception.ProductUpdateException;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.api.util.MerchantAuthCallback;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.merchant.api.MerchantApiHelper;
import com.elletor.android.merchant.api.event.CategoriesEvent;
import com.elletor.android.merchant.api.event.CategoryAddEvent;
import com.elletor.android.merchant.api.event.CategoryDeleteEvent;
import com.elletor.android.merchant.api.event.CategoryUpdateEvent;
import com.elletor.android.merchant.api.event.DiscountDeleteEvent;
import com.elletor.android.merchant.api.event.DiscountSaveEvent;
import com.elletor.android.merchant.api.event.DiscountsEvent;
import com.elletor.android.merchant.api.event.PrivateStoreEvent;
import com.elletor.android.merchant.api.event.ProductSortEvent;
import com.elletor.android.merchant.api.event.ProductsEvent;
import com.elletor.android.merchant.api.event.StatsEvent;
import com.elletor.android.merchant.api.event.StorePaymentAlternativeEvent;
import com.elletor.android.merchant.api.event.StorePaymentAlternativesEvent;
import com.elletor.android.merchant.api.event.StoreShippingAlternativeDeleteEvent;
import com.elletor.android.merchant.api.event.StoreShippingAlternativeSaveEvent;
import com.elletor.android.merchant.api.event.StoreShippingAlternativesEvent;
import com.elletor.android.merchant.api.event.StoreUpdateErrorEvent;
import com.elletor.android.merchant.api.event.StoreVatEvent;
import com.elletor.android.merchant.api.event.TermsOptionsEvent;
import com.elletor.android.merchant.api.event.TermsSaveEvent;
import com.elletor.android.merchant.api.exception.ProductException;
import com.elletor.android.merchant.manager.CacheHelper;
import com.elletor.android.merchant.model.Discount;
import com.elletor.android.merchant.model.PaymentAlternative;
import com.elletor.android.merchant.model.PrimaryAddress;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.merchant.model.StoreVat;
import com.elletor.android.merchant.model.TaxSettingsUpdateError;
import com.elletor.android.merchant.model.stats.Stats;
import com.elletor.android.merchant.model.terms.Terms;
import com.elletor.android.merchant.model.terms.TermsOptions;
import com.elletor.android.merchant.ui.event.TooltipEvent;
import com.elletor.android.model.Insights;
import com.elletor.android.model.Me;
import com.elletor.android.model.Product;
import com.elletor.android.model.ProductImage;
import com.elletor.android.model.ReviewSummary;
import com.elletor.android.model.Reviews;
import com.elletor.android.model.ShippingAlternative;
import com.elletor.android.model.StoreCategory;
import com.elletor.android.model.ElletorImage;
import com.elletor.android.storefronts.StorefrontManager;
import com.elletor.android.storefronts.event.UpdateCoverImageEvent;
import com.elletor.android.util.DateUtil;
import com.elletor.android.util.aFileChooser.FileUtils;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressWarnings("UnnecessaryLocalVariable")
public class MerchantStoreManager {
    /**
     * Carries the inputs of one background filter pass in postCachedProducts across the AsyncTask
     * boundary. The task fills doInBackground's result from it and hands it back to onPostExecute.
     */
    static class ProductFilterJob {
        /**
         * Copied into the posted ProductsEvent, so subscribers can tell which store the filtered
         * list belongs to.
         */
        String storeId;
        /**
         * Filtered in place by the background task, then replaced with a new list holding at most
         * limit items.
         */
        ArrayList<Product> cachedProducts;
        /**
         * Receives the filter argument of getProductsWithStore. Null keeps every product; any
         * other value keeps only products whose getStatus() equals it exactly, compared with
         * TextUtils.equals.
         */
        String status;
        /**
         * Upper bound on how many filtered products are posted. With 20 cached products, 8
         * matching the status and a limit of 5, the first 5 matches are posted.
         */
        int limit;

        public ProductFilterJob(String storeId, ArrayList<Product> cachedProducts, String status, int limit) {
            this.storeId = storeId;
            this.cachedProducts = cachedProducts;
            this.status = status;
            this.limit = limit;
        }
    }

    /**
     * Extra step that getGenericPrivateStoreCallback runs after a settings update succeeds. It is
     * given the id of the store that changed and is never called on failure.
     */
    private interface StoreUpdateCallback {
        void onFinished(String storeId);
    }

    /**
     * The prefixes from here to CATEGORY_ORDER build the keys stored in operations. Each key is a
     * prefix plus a store id, and sometimes an item id or page. The key says which request is in
     * flight and must be built the same way when the flag is set and when it is cleared.
     */
    private static final String PRIVATE_STORE = "PRIVATE_STORE:";
    private static final String SETTINGS = "SETTINGS:";
    private static final String PRODUCTS = "PRODUCTS:";
    private static final String DISCOUNT = "DISCOUNT:";
    private static final String SHIPPINGS = "SHIPPINGS:";
    private static final String SHIPPING = "SHIPPING:";
    private static final String PRODUCT_SORT = "PRODUCT_SORT:";
    private static final String TERMS = "TERMS:";
    /**
     * Starts with the same text as TERMS but adds a segment, so loading the terms options and
     * saving the terms use different busy flags and cannot block each other.
     */
    private static final String TERMS_SAVE = "TERMS:SAVE:";
    private static final String CATEGORY = "CATEGORY:";
    /**
     * Used in place of a category id, so the order update gets its own key under the store's
     * category prefix, for example "CATEGORY:42:ORDER:".
     */
    private static final String CATEGORY_ORDER = "ORDER:";
    private static final String STORE_VAT = "STORE_VAT:";
    /**
     * Prefix of the SharedPreferences key that holds, per store, the time in milliseconds of the
     * last activity report that succeeded.
     */
    private static final String LAST_ACTIVITY_TRACK_PREFIX = "LAST_ACTIVITY_TRACK_PREFIX_";

    /**
     * Snappy list keys for the product and shipping caches. The store id is appended to each. Bare
     * keys with no store id are also removed from SharedPreferences by eraseOldCache and
     * clearCache.
     */
    private static final String KEY_PRODUCTS = "merchant_product_cache";
    private static final String KEY_SHIPPING = "merchant_shipping_cache";

    /**
     * Public because the event posted by getStoreSavesCount uses this prefix plus the store id as
     * its key, and subscribers compare against the same string.
     */
    public static final String KEY_STORE_SAVES_COUNT = "STORE_SAVES_COUNT";
    /**
     * Snappy object keys, with the store id appended, for the cached review summary and the latest
     * reviews.
     */
    private static final String REVIEW_SUMMARY = "REVIEW_SUMMARY";
    private static final String LAST_REVIEWS = "LAST_REVIEWS";

    /**
     * getStats the ceiling for refetches in updateProduct. A retry count above it fails the
     * update, so counts 0 to 3 may proceed and the fifth attempt, at count 4, fails with "Max
     * retry".
     */
    private static final int MAX_RETRY_UPDATE_PRODUCT = 3;
    /**
     * Most products kept per store in the Snappy cache. saveProductCache cuts any longer list to
     * its first 20 entries.
     */
    private static final int PRODUCT_CACHE_LIMIT = 20;

    /**
     * Static store creation state. staticCallback is the listener that gets the result of the one
     * createStore request allowed at a time. createdStore holds the created store so later calls
     * get it at once. clearCache resets both.
     */
    private static CreateStoreCallback staticCallback;
    private static PrivateStore createdStore;

    /**
     * Shared busy flags for every operation in this class. A key is added when a request starts
     * and removed in both success and failure. Flags live only in this instance's memory, so they
     * are empty again after the process restarts.
     */
    private HashSet<String> operations = new HashSet<>();

    // Singleton instance
    private static MerchantStoreManager instance;

    /**
     * Creates the single instance on first use and returns that same instance after that.
     */
    public static MerchantStoreManager getInstance() {
        if (instance == null)
            instance = new MerchantStoreManager();
        return instance;
    }

    private MerchantStoreManager() {

    }

    /**
     * Reports store activity to the server at most once per 24 hours per store. The stored time
     * changes only when the request succeeds, so after a failure the next call tries again.
     */
    public void recordActivity(Context context, final String storeId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A store that has never been recorded reads as 0, which the check below treats as due.
        long lastUpdate = prefs.getLong(LAST_ACTIVITY_TRACK_PREFIX + storeId, 0);

        final long now = System.currentTimeMillis();
        long difference = now - lastUpdate;

        // If no information exists OR if we're more than 24 hours since last record, track storefront
        if (lastUpdate == 0 || difference > 1000 * 60 * 60 * 24){
            MerchantApiHelper.recordStoreActivity(context, storeId, new Callback<Void>() {
                @Override
                public void success(Void aVoid, Response response) {
                    // Saves the time taken before the request, not the time of the reply, so the
                    // 24-hour window is measured from when the report was sent.
                    prefs.edit().putLong(LAST_ACTIVITY_TRACK_PREFIX + storeId, now).apply();
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        }
    }

    /**
     * Runs at most one store creation request at a time. If a store was already created, the
     * callback gets it at once. If a request is pending, the new callback replaces the old one, so
     * only the latest caller is told the result. Otherwise the request starts.
     */
    public void createStore(Context context, final CreateStoreCallback callback) {
        if (createdStore != null)
            callback.onStoreCreated(createdStore);
        else if (staticCallback != null)
            staticCallback = callback;
        else {
            staticCallback = callback;
            // The application context is kept for the callbacks, which may run after the calling
            // screen is gone.
            final Context applicationContext = context.getApplicationContext();
            MerchantApiHelper.createStore(context, LocaleManager.getUserLocale().toString(), new Callback<PrivateStore>() {
                @Override
                public void success(PrivateStore privateStore, Response response) {
                    // Set before any other step, so any createStore call from now on returns this
                    // store without a new request.
                    createdStore = privateStore;

                    MixpanelHelper.track(applicationContext, "Start Store: Success", MixpanelHelper.createJson("Store ID", privateStore.getId()));

                    // Right after creation, the store's contact email is registered as its PayPal
                    // payment alternative, unless one exists already.
                    MerchantStoreManager.getInstance().initialSetPayPalEmail(applicationContext, privateStore.getId(), privateStore.getContactEmail());
                    UserManager.getInstance().updateUserWithNewStore(privateStore);
                    MixpanelHelper.identifyUser(applicationContext, UserManager.getInstance().getMe());

                    // Checks for null because clearCache may have reset the listener while the
                    // request was running.
                    if (staticCallback != null)
                        staticCallback.onStoreCreated(privateStore);
                }

                @Override
                public void failure(RetrofitError error) {
                    if (staticCallback != null)
                        staticCallback.onStoreCreateError();
                    // Clearing the listener lets a later createStore call start a new request,
                    // since createdStore is still null after a failure.
                    staticCallback = null;

                    JSONObject data = null;
                    if (error != null && error.getMessage() != null) {
                        data = MixpanelHelper.createJson("Reason", error.getMessage());
                    }

                    MixpanelHelper.track(applicationContext, "Start Store: Failure", data);
                }
            });
        }
    }

    /**
     * Answers from the Snappy cache only. It makes no request, so it is false until products have
     * been loaded or added.
     */
    public boolean hasProducts(String storeId) {
        ArrayList<Product> products = getCachedProducts(storeId);
        return (products != null && products.size() > 0);
    }

    /**
     * Cache-only check. Both a missing list and an empty list give false.
     */
    public boolean hasShippingAlternatives(String storeId) {
        ArrayList<ShippingAlternative> shippingAlternatives = getCachedShippingAlternative(storeId);
        return !(shippingAlternatives == null || shippingAlternatives.size() <= 0);
    }

    /**
     * Posts the cached list at once when there is one. Without ignoreCache that is the whole
     * answer. With ignoreCache, or when nothing is cached, the list is fetched, saved and posted
     * again. A failed fetch posts an event with a null list and success false.
     */
    public void getShippingAlternatives(Context context, final String storeId, boolean ignoreCache) {
        ArrayList<ShippingAlternative> shippingAlternatives = getCachedShippingAlternative(storeId);
        if (shippingAlternatives != null) {
            BusProvider.getInstance().post(new StoreShippingAlternativesEvent(storeId, shippingAlternatives, true));
            if (!ignoreCache) {
                return;
            }
        }
        // Only one shipping list fetch per store runs at a time. A call made while one is running
        // returns after posting any cached data.
        if (!isShippingAlternativesLoadingInOperation(storeId)) {
            setShippingAlternativesLoadingInOperation(storeId, true);
            MerchantApiHelper.getShippingAlternatives(context, storeId, new Callback<ArrayList<ShippingAlternative>>() {
                @Override
                public void success(ArrayList<ShippingAlternative> shippingAlternatives, Response response) {
                    setShippingAlternativesLoadingInOperation(storeId, false);
                    saveShippingAlternatives(storeId, shippingAlternatives);
                    BusProvider.getInstance().post(new StoreShippingAlternativesEvent(storeId, shippingAlternatives, true));
                }

                @Override
                public void failure(RetrofitError error) {
                    setShippingAlternativesLoadingInOperation(storeId, false);
                    BusProvider.getInstance().post(new StoreShippingAlternativesEvent(storeId, null, false));
                }
            });
        }
    }

    /**
     * isNew chooses add or update on the server. Both paths share one callback, which writes the
     * returned alternative into the cache and invalidates the storefront's copy. The per-store
     * save flag is raised here so callers can query it through
     * isShippingAlternativeSavingInOperation.
     */
    public void saveShippingAlternative(Context context, final String storeId, final ShippingAlternative shippingAlternative, boolean isNew) {
        setShippingAlternativeSavingInOperation(storeId, true);
        Callback<ShippingAlternative> callback = new Callback<ShippingAlternative>() {
            @Override
            public void success(ShippingAlternative shippingAlternative, Response response) {
                setShippingAlternativeSavingInOperation(storeId, false);
                insertShippingAlternative(storeId, shippingAlternative);
                // The storefront manager keeps its own shipping data, so it is invalidated after
                // every successful save.
                StorefrontManager.get().invalidateShippingAlaternative(storeId);
                BusProvider.getInstance().post(new StoreShippingAlternativeSaveEvent(storeId, shippingAlternative, true));
            }

            @Override
            public void failure(RetrofitError error) {
                setShippingAlternativeSavingInOperation(storeId, false);
                BusProvider.getInstance().post(new StoreShippingAlternativeSaveEvent(storeId, shippingAlternative, false));
            }
        };

        if (isNew) {
            MerchantApiHelper.addShippingAlternatives(context, storeId, shippingAlternative, callback);
        } else {
            MerchantApiHelper.updateShippingAlternatives(context, storeId, shippingAlternative, callback);
        }
    }

    /**
     * Marks the deletion busy under a key made of the store and alternative ids, so deletions of
     * different alternatives in one store are tracked apart. The id is read once so the same key
     * is cleared in both callbacks.
     */
    public void deleteShippingAlternative(Context context, final String storeId, final ShippingAlternative shippingAlternative) {
        final String shippingAlternativeId = shippingAlternative.getId();
        setShippingAlternativeDeletionInOperation(storeId, shippingAlternativeId, true);
        MerchantApiHelper.deleteShippingAlternative(context, storeId, shippingAlternative, new Callback<Object>() {
            @Override
            public void success(Object aVoid, Response response) {
                setShippingAlternativeDeletionInOperation(storeId, shippingAlternativeId, false);
                removeShippingAlternative(storeId, shippingAlternative);
                StorefrontManager.get().invalidateShippingAlaternative(storeId);
                BusProvider.getInstance().post(new StoreShippingAlternativeDeleteEvent(storeId, shippingAlternative, true));
            }

            @Override
            public void failure(RetrofitError error) {
                setShippingAlternativeDeletionInOperation(storeId, shippingAlternativeId, false);
                BusProvider.getInstance().post(new StoreShippingAlternativeDeleteEvent(storeId, shippingAlternative, false));
            }
        });
    }

    /**
     * Replaces the cached element that equals() matches with the server's version, or appends it
     * when there is none. A missing cache starts as an empty list.
     */
    private void insertShippingAlternative(String storeId, ShippingAlternative shippingAlternative) {
        ArrayList<ShippingAlternative> shippingAlternatives = getCachedShippingAlternative(storeId);
        if (shippingAlternatives == null)
            shippingAlternatives = new ArrayList<>();
        int index = shippingAlternatives.indexOf(shippingAlternative);
        if (index == -1) {
            shippingAlternatives.add(shippingAlternative);
        } else {
            shippingAlternatives.set(index, shippingAlternative);
        }
        saveShippingAlternatives(storeId, shippingAlternatives);
    }

    /**
     * Does nothing when there is no cache or no equal element, so the cache is written only when
     * it really changes.
     */
    private void removeShippingAlternative(String storeId, ShippingAlternative shippingAlternative) {
        ArrayList<ShippingAlternative> shippingAlternatives = getCachedShippingAlternative(storeId);
        if (shippingAlternatives != null) {
            int index = shippingAlternatives.indexOf(shippingAlternative);
            if (index != -1) {
                shippingAlternatives.remove(index);
                saveShippingAlternatives(storeId, shippingAlternatives);
            }
        }
    }

    private void saveShippingAlternatives(String storeId, ArrayList<ShippingAlternative> shippingAlternatives) {
        Snappy.get().saveList(KEY_SHIPPING + storeId, shippingAlternatives);
    }

    private ArrayList<ShippingAlternative> getCachedShippingAlternative(String storeId) {
        return Snappy.get().retrieveList(KEY_SHIPPING + storeId, ShippingAlternative.class);
    }

    /**
     * Returns the first cached alternative without any request, or null when the cache is missing
     * or empty.
     */
    public ShippingAlternative getFirstCachedShippingAlternative(String storeId) {
        ArrayList<ShippingAlternative> shippingAlternatives = getCachedShippingAlternative(storeId);
        if (shippingAlternatives != null && !shippingAlternatives.isEmpty())
            return shippingAlternatives.get(0);
        return null;
    }

    private static void clearShippingCache(String storeId) {
        Snappy.get().remove(KEY_SHIPPING + storeId);
    }

    /**
     * A null previousEmail means the store has no alternative of this type yet, so the email is
     * added. Otherwise the existing one is updated. The event carries previousEmail so its
     * receiver can tell which case it was. The settings busy flag covers the request.
     */
    public void updatePaymentAlternativeEmail(Context context, final String storeId, final String alternativeType, final String email, final String previousEmail) {
        setSettingsInOperation(storeId, true);
        Callback<PaymentAlternative> callback = new Callback<PaymentAlternative>() {
            @Override
            public void success(PaymentAlternative paymentAlternative, Response response) {
                // Cached before the busy flag is cleared, so a screen that sees the flag drop
                // reads the new value.
                CacheHelper.updatePaymentAlternativeCache(storeId, paymentAlternative);
                setSettingsInOperation(storeId, false);
                BusProvider.getInstance().post(new StorePaymentAlternativeEvent(storeId, alternativeType, previousEmail, true));
            }

            @Override
            public void failure(RetrofitError error) {
                setSettingsInOperation(storeId, false);
                BusProvider.getInstance().post(new StorePaymentAlternativeEvent(storeId, alternativeType, previousEmail, false));
            }
        };

        if (previousEmail == null) {
            MerchantApiHelper.addPaymentAlternativeEmail(context, storeId, alternativeType, email, callback);
        } else {
            MerchantApiHelper.updatePaymentAlternativeEmail(context, storeId, alternativeType, email, callback);
        }
    }

    /**
     * Fetches, replaces the cached list and posts the event. The optional callback then gets the
     * same outcome, which lets initialSetPayPalEmail act once the cache is fresh.
     */
    private void getPaymentAlternatives(Context context, final String storeId, final Callback<ArrayList<PaymentAlternative>> callback) {
        MerchantApiHelper.getPaymentAlternatives(context, storeId, new Callback<ArrayList<PaymentAlternative>>() {
            @Override
            public void success(ArrayList<PaymentAlternative> paymentAlternatives, Response response) {
                CacheHelper.setPaymentAlternativeCache(storeId, paymentAlternatives);
                BusProvider.getInstance().post(new StorePaymentAlternativesEvent(storeId, paymentAlternatives, true));
                if (callback != null)
                    callback.success(paymentAlternatives, response);
            }

            @Override
            public void failure(RetrofitError error) {
                BusProvider.getInstance().post(new StorePaymentAlternativesEvent(storeId, null, false));
                if (callback != null)
                    callback.failure(error);
            }
        });
    }

    /**
     * Unlike getDiscounts, an empty cached list counts as missing here. Both null and a size below
     * 1 send a request.
     */
    public void getPaymentAlternatives(Context context, String storeId, boolean ignoreCache) {
        ArrayList<PaymentAlternative> paymentAlternatives = CacheHelper.getPaymentAlternatives(storeId);
        if (ignoreCache || (paymentAlternatives == null || paymentAlternatives.size() < 1)) {
            getPaymentAlternatives(context, storeId, null);
        } else {
            BusProvider.getInstance().post(new StorePaymentAlternativesEvent(storeId, paymentAlternatives, true));
        }
    }

    /**
     * Registers email as the store's PayPal address only when no "paypal" alternative is known. It
     * checks the cache, and on a miss fetches the list and checks again before adding, so an
     * address already on the server is not added twice. Every failure is ignored with no event.
     */
    public void initialSetPayPalEmail(Context context, final String storeId, final String email) {
        PaymentAlternative paymentAlternative = getCachedPaymentAlternative(storeId, "paypal");
        if (paymentAlternative == null) {
            final Context applicationContext = context.getApplicationContext();
            getPaymentAlternatives(context, storeId, new Callback<ArrayList<PaymentAlternative>>() {
                @Override
                public void success(ArrayList<PaymentAlternative> paymentAlternatives, Response response) {
                    // Reads the cache that getPaymentAlternatives just refreshed, not the returned
                    // list, since both hold the same data by now.
                    PaymentAlternative paymentAlternative = getCachedPaymentAlternative(storeId, "paypal");
                    if (paymentAlternative == null) {
                        MerchantApiHelper.addPaymentAlternativeEmail(applicationContext, storeId, "paypal", email, new Callback<PaymentAlternative>() {
                            @Override
                            public void success(PaymentAlternative paymentAlternative, Response response) {
                                CacheHelper.updatePaymentAlternativeCache(storeId, paymentAlternative);
                            }

                            @Override
                            public void failure(RetrofitError error) {

                            }
                        });
                    }
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        }
    }

    /**
     * Matches the type against each alternative's id, so "paypal" finds the one whose getId() is
     * "paypal". Returns null when the cache is missing or nothing matches.
     */
    public PaymentAlternative getCachedPaymentAlternative(String storeId, String alternativeType) {
        List<PaymentAlternative> paymentAlternatives = CacheHelper.getPaymentAlternatives(storeId);
        if (paymentAlternatives != null) {
            for (PaymentAlternative paymentAlternative : paymentAlternatives) {
                if (alternativeType.equals(paymentAlternative.getId()))
                    return paymentAlternative;
            }
        }
        return null;
    }

    /**
     * On success the new product goes to the storefront manager and to the front of the cached
     * list, where the newest product belongs. Non-network failures are logged before the caller's
     * optional callback is told.
     */
    public void addNewProduct(Context context, final String storeId, final Product product, final Callback<Product> callback) {
        MerchantApiHelper.addNewProduct(context, storeId, product, new Callback<Product>() {
            @Override
            public void success(Product returnProduct, Response response) {
                StorefrontManager.get().updateProduct(storeId, returnProduct);
                insertProductToCache(storeId, returnProduct, true);
                if (callback != null)
                    callback.success(returnProduct, response);
            }

            @Override
            public void failure(RetrofitError error) {
                logProductException(error, storeId, product);
                if (callback != null)
                    callback.failure(error);
            }
        });
    }

    public void updateProduct(Context context, final String storeId, final Product product, final Callback<Product> callback) {
        updateProduct(context, storeId, product, callback, 0);
    }

    /**
     * Before the update is sent, every image must have an id. If any lacks one, the product is
     * fetched again, the ids are copied across by matching getRowUrl values, and this method runs
     * again with the count raised by one. After MAX_RETRY_UPDATE_PRODUCT refetches the next call
     * gives up.
     */
    private void updateProduct(final Context context, final String storeId, final Product product, final Callback<Product> callback, final int retryCount) {
        if (retryCount > MAX_RETRY_UPDATE_PRODUCT) {
            ProductUpdateException exception = new ProductUpdateException("Max retry", storeId, product);
            // The failure is wrapped as a RetrofitError so the caller handles it like any other
            // failed request.
            callback.failure(RetrofitError.unexpectedError("", exception));
            LogHelper.logExceptionToFabric(exception);
            return;
        }
        //Check if there are images without ID
        boolean hasImageWithoutId = false;
        for (ProductImage productImage : product.getImages()) {
            if (TextUtils.isEmpty(productImage.getId())) {
                hasImageWithoutId = true;
                break;
            }
        }

        final Context applicationContext = context.getApplicationContext();

        if (hasImageWithoutId) {
            //Fetch product again to get the IDs of the images
            MerchantApiHelper.getProduct(context, storeId, product.getId(), new Callback<Product>() {
                @Override
                public void success(Product dbProduct, Response response) {
                    //Check for id to every image without ID
                    for (ProductImage productImage : product.getImages()) {
                        if (productImage.getId() == null) {
                            //Match images by row URL
                            for (ProductImage dbImage : dbProduct.getImages()) {
                                // Copies the id of each server image with the same getRowUrl into
                                // the local image. The caller's product object is changed
                                // directly.
                                if (productImage.getRowUrl().equals(dbImage.getRowUrl())) {
                                    productImage.setId(dbImage.getId());
                                }
                            }
                        }
                    }
                    // Recursion, not a direct update, so the id check runs again on the patched
                    // product.
                    updateProduct(applicationContext, storeId, product, callback, retryCount + 1);
                }

                @Override
                public void failure(RetrofitError error) {
                    if (callback != null)
                        callback.failure(error);
                }
            });
            return;
        }

        MerchantApiHelper.updateProduct(context, storeId, product, new Callback<Product>() {
            @Override
            public void success(Product returnProduct, Response response) {
                StorefrontManager.get().updateProduct(storeId, returnProduct);
                // false keeps the product at its current cache position, or appends it if it is
                // not cached.
                insertProductToCache(storeId, returnProduct, false);
                if (callback != null)
                    callback.success(returnProduct, response);
            }

            @Override
            public void failure(RetrofitError error) {
                logProductException(error, storeId, product);
                if (callback != null)
                    callback.failure(error);
            }
        });
    }

    /**
     * Reports only non-network failures, and only when Fabric has been started. The product
     * exception carries the store id, the product id and the server's error body as a string.
     */
    private void logProductException(RetrofitError error, String storeId, Product product) {
        if (error.getKind() != RetrofitError.Kind.NETWORK && Fabric.isInitialized()) {
            String response = ApiUtil.getErrorResponseAsString(error);
            Crashlytics.getInstance().core.logException(new ProductException(storeId, product.getId(), response));
        }
    }

    /**
     * The busy key includes newPosition, so a repeat request to move the same product to the same
     * place is ignored while one is running, but a move to another position is sent. On success
     * the cached order is updated and the storefront's product pages are invalidated.
     */
    public void setProductPosition(Context context, final String storeId, final String productId, final int newPosition, final int oldPosition) {
        if (isProductPositionUpdateInOperation(storeId, productId, newPosition))
            return;
        setProductPositionUpdateInOperation(storeId, productId, newPosition, true);

        MerchantApiHelper.setProductPosition(context, storeId, productId, newPosition, new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                setProductPositionUpdateInOperation(storeId, productId, newPosition, false);
                StorefrontManager.get().invalidateProductPages(storeId);
                updateStoreProductPosition(storeId, productId, newPosition, oldPosition);
                BusProvider.getInstance().post(new ProductSortEvent(storeId, productId, oldPosition, newPosition, true));
            }

            @Override
            public void failure(RetrofitError error) {
                setProductPositionUpdateInOperation(storeId, productId, newPosition, false);
                BusProvider.getInstance().post(new ProductSortEvent(storeId, productId, oldPosition, newPosition, false));
            }
        });
    }

    /**
     * Posts cached products first, unless ignoreCache is set. It then fetches a page when the
     * cache cannot cover it. With limit 10, page 1 and 20 cached, 20 < 10 is false and no request
     * is made. At page 3, 20 < 30 sends one. Only unfiltered results are written to the cache.
     */
    public void getProductsWithStore(final Context context, final String storeId, final String filter, final int limit, final int page, final boolean needsFullProductObject, final boolean ignoreCache) {
        final ArrayList<Product> cachedProducts = getCachedProducts(storeId);
        if (!ignoreCache && cachedProducts != null) {
            postCachedProducts(storeId, cachedProducts, filter, limit);
        }
        if (ignoreCache || cachedProducts == null || cachedProducts.size() < page * limit) {
            // Busy flags are kept per store and page, so different pages may load at the same time
            // but the same page is not requested twice.
            if (!isProductsInOperation(storeId, page)) {
                setProductInOperation(storeId, page, true);

                MerchantApiHelper.getProductsWithStore(context, needsFullProductObject, storeId, filter, limit, page, new Callback<ArrayList<Product>>() {
                    @Override
                    public void success(ArrayList<Product> productList, Response response) {
                        setProductInOperation(storeId, page, false);
                        // Filtered results are never cached, so the cache always holds the
                        // unfiltered list in server order.
                        if (filter == null) {
                            // A forced reload of page 1 replaces the cache. Every other page is
                            // merged into it by product id.
                            if (ignoreCache && page == 1) {
                                saveProductCache(storeId, productList);
                            } else {
                                addStoreProductsToCache(storeId, productList);
                            }
                        }

                        BusProvider.getInstance().post(new ProductsEvent(storeId, productList, true, ignoreCache));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        setProductInOperation(storeId, page, false);
                        BusProvider.getInstance().post(new ProductsEvent(storeId, null, false, ignoreCache));
                    }
                });
            }
        }
    }

    /**
     * A single id uses the single-product endpoint and wraps the result in a one-item list, so
     * subscribers always get a list. Every event from here has ignoreCache false and does not
     * touch the cache.
     */
    public void getProductsWithIds(Context context, final String storeId, String[] productIds) {
        if (productIds.length == 1) {
            MerchantApiHelper.getProduct(context, storeId, productIds[0], new Callback<Product>() {
                @Override
                public void success(Product product, Response response) {
                    ArrayList<Product> productList = new ArrayList<>();
                    productList.add(product);
                    BusProvider.getInstance().post(new ProductsEvent(storeId, productList, true, false));
                }

                @Override
                public void failure(RetrofitError error) {
                    BusProvider.getInstance().post(new ProductsEvent(storeId, null, false, false));
                }
            });
        } else {
            MerchantApiHelper.getProductsWithIds(context, storeId, productIds, new Callback<ArrayList<Product>>() {
                @Override
                public void success(ArrayList<Product> products, Response response) {
                    BusProvider.getInstance().post(new ProductsEvent(storeId, products, true, false));
                }

                @Override
                public void failure(RetrofitError error) {
                    BusProvider.getInstance().post(new ProductsEvent(storeId, null, false, false));
                }
            });
        }
    }

    /**
     * Filters and trims on a background thread, then posts on the main thread through
     * onPostExecute. The event uses ignoreCache false, like a cached answer. Products that do not
     * match are removed from the list that was passed in.
     */
    private void postCachedProducts(final String storeId, final ArrayList<Product> cachedProducts, final String filter, final int limit) {
        new AsyncTask<ProductFilterJob, Void, ProductFilterJob>() {
            @Override
            protected ProductFilterJob doInBackground(ProductFilterJob... params) {
                if (params == null || params.length < 1)
                    return null;

                ProductFilterJob job = params[0];

                if (job.status != null) {
                    Iterator<Product> itr = job.cachedProducts.iterator();
                    Product product;
                    while(itr.hasNext()) {
                        product = itr.next();
                        if (! TextUtils.equals(job.status, product.getStatus())) {
                            itr.remove();
                        }
                    }
                }

                // The sublist is copied into a new ArrayList, so the posted list does not depend
                // on the filtered list behind it.
                job.cachedProducts = new ArrayList<>(job.cachedProducts.subList(0, Math.min(job.cachedProducts.size(), job.limit)));

                return job;
            }

            @Override
            public void onPostExecute(ProductFilterJob params) {
                if (params != null)
                    BusProvider.getInstance().post(new ProductsEvent(params.storeId, params.cachedProducts, true, false));
            }
        }.execute(new ProductFilterJob(storeId, cachedProducts, filter, limit));
    }

    /**
     * On success the product is removed from the storefront manager and from the local cache. The
     * callback then gets the product that was passed in, not the response body. The caller's
     * callback is required.
     */
    public void deleteProduct(Context context, final String storeId, final Product product, final Callback<Product> callback) {
        Callback<Product> internalCallback = new Callback<Product>() {
            @Override
            public void success(Product resultProduct, Response response) {
                StorefrontManager.get().removeProduct(storeId, product);
                removeProductFromStore(product, storeId);
                callback.success(product, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        };
        MerchantApiHelper.deleteProduct(context, storeId, product, new MerchantAuthCallback<>(context.getApplicationContext(), storeId, internalCallback));
    }

    /**
     * Returns whatever Snappy stored under the store's product key. With nothing saved the result
     * is null, which callers treat as no cache.
     */
    private ArrayList<Product> getCachedProducts(String storeId) {
        return Snappy.get().retrieveList(KEY_PRODUCTS + storeId, Product.class);
    }

    public Product getFirstCachedProduct(String storeId) {
        ArrayList<Product> products = getCachedProducts(storeId);
        if (products != null && !products.isEmpty())
            return products.get(0);
        return null;
    }

    /**
     * Does nothing while a load for this store is running. If the store is not among the user's
     * private stores, a failure event is posted and no request is made. Otherwise the options are
     * fetched for the user's locale, with no caching.
     */
    public void loadTermsOptions(Context context, String storeId) {
        if (!isTermsLoading(storeId)) {
            //Check that user is owner of this store for safety
            PrivateStore store = UserManager.getInstance().getPrivateStore(storeId);
            if (store == null) {
                BusProvider.getInstance().post(new TermsOptionsEvent(storeId, null, false));
                return;
            }
            setTermsLoadingInOperation(storeId, true);

            String userLocale = LocaleManager.getUserLocale().toString();
            MerchantApiHelper.getTermsOptions(context, storeId, userLocale, new Callback<TermsOptions>() {
                @Override
                public void success(TermsOptions termsOptions, Response response) {
                    setTermsLoadingInOperation(storeId, false);
                    BusProvider.getInstance().post(new TermsOptionsEvent(storeId, termsOptions, true));
                }

                @Override
                public void failure(RetrofitError error) {
                    setTermsLoadingInOperation(storeId, false);
                    BusProvider.getInstance().post(new TermsOptionsEvent(storeId, null, false));
                }
            });
        }
    }

    public boolean isTermsLoading(String storeId) {
        String key = getTermsKey(storeId);
        return isKeyInOperation(key);
    }

    private void setTermsLoadingInOperation(String storeId, boolean isLoading) {
        String key = getTermsKey(storeId);
        setKeyInOperation(key, isLoading);
    }

    public boolean isTermsSaving(String storeId) {
        String key = getTermsSaveKey(storeId);
        return isKeyInOperation(key);
    }

    private void setTermsSaveInOperation(String storeId, boolean isSaving) {
        String key = getTermsSaveKey(storeId);
        setKeyInOperation(key, isSaving);
    }

    /**
     * Unlike loadTermsOptions, this does not check the busy flag first. It only sets it, so a
     * second save may start while one is running.
     */
    public void setTerms(Context context, final String storeId, String value) {
        //Check that user is owner of this store for safety
        PrivateStore store = UserManager.getInstance().getPrivateStore(storeId);
        if (store == null) {
            BusProvider.getInstance().post(new TermsSaveEvent(storeId, null, false));
            return;
        }
        setTermsSaveInOperation(storeId, true);

        MerchantApiHelper.setTerms(context, storeId, value, new Callback<Terms>() {
            @Override
            public void success(Terms terms, Response response) {
                setTermsSaveInOperation(storeId, false);
                BusProvider.getInstance().post(new TermsSaveEvent(storeId, terms, true));
            }

            @Override
            public void failure(RetrofitError error) {
                setTermsSaveInOperation(storeId, false);
                BusProvider.getInstance().post(new TermsSaveEvent(storeId, null, false));
            }
        });
    }

    /**
     * Moves the product to newPosition within the cached list. A position past the end puts it
     * last. With 5 products, moving index 1 to position 7 removes it first, leaving 4 items, then
     * inserts it at 4, the end. An unknown product or an empty cache leaves the cache as it is.
     */
    private void updateStoreProductPosition(String storeId, String productId, int newPosition, int oldPosition) {
        ArrayList<Product> products = getCachedProducts(storeId);
        if (products == null || products.isEmpty())
            return;

        int index = -1;
        for (int i=0;i<products.size();i++) {
            Product product = products.get(i);
            if (TextUtils.equals(productId, product.getId())) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            final Product product = products.remove(index);
            products.add(newPosition > products.size() ? products.size() : newPosition, product);
            saveProductCache(storeId, products);
        }
    }

    /**
     * first puts a new product at index 0 without checking for duplicates. Otherwise the equals()
     * match is replaced, or the product is appended. The 20-item cap then drops products from the
     * end.
     */
    private void insertProductToCache(String storeId, Product product, boolean first) {
        ArrayList<Product> products = getCachedProducts(storeId);
        if (products == null)
            products = new ArrayList<>();
        if (first) {
            products.add(0, product);
        } else {
            int index = products.indexOf(product);
            if (index == -1) {
                products.add(product);
            } else {
                products.set(index, product);
            }
        }
        saveProductCache(storeId, products);
    }

    /**
     * Merges a fetched page by product id. Known ids are replaced in place, unknown ones are
     * appended in the order they arrive. With 20 cached and 10 new unseen products the merged list
     * has 30, and saveProductCache keeps only the first 20.
     */
    private void addStoreProductsToCache(String storeId,  ArrayList<Product> newProducts) {
        ArrayList<Product> products = getCachedProducts(storeId);
        if (products == null || products.isEmpty()) {
            saveProductCache(storeId, newProducts);
        } else {
            // Maps each cached product id to its index once, so each new product is found without
            // searching the whole list.
            SimpleArrayMap<String, Integer> productMap = new SimpleArrayMap<>();
            ArrayList<Product> list = new ArrayList<>(products);
            for (int i=0;i<products.size();i++) {
                Product p = products.get(i);
                productMap.put(p.getId(), i);
            }
            for (Product newProduct : newProducts) {
                Integer index = productMap.get(newProduct.getId());
                if (index == null) {
                    list.add(newProduct);
                } else {
                    list.set(index, newProduct);
                }
            }
            saveProductCache(storeId, list);
        }
    }

    private void removeProductFromStore(Product product, String storeId) {
        ArrayList<Product> products = getCachedProducts(storeId);
        if (products == null || products.isEmpty())
            return;
        int index = products.indexOf(product);
        if (index != -1) {
            products.remove(index);
            saveProductCache(storeId, products);
        }
    }

    /**
     * Removes entries stored in SharedPreferences under the bare cache keys, which hold no store
     * id. The Snappy caches are not touched.
     */
    public void eraseOldCache(Context context) {
        //Remove the old cache entries from the shared preferences
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().remove(KEY_PRODUCTS).remove(KEY_SHIPPING).apply();
    }

    /**
     * The cap makes a copied sublist and leaves the caller's list at full length. 25 products are
     * saved as the first 20.
     */
    private void saveProductCache(String storeId, ArrayList<Product> products) {
        if (products.size() > PRODUCT_CACHE_LIMIT) {
            products = new ArrayList<>(products.subList(0, PRODUCT_CACHE_LIMIT));
        }
        Snappy.get().saveList(KEY_PRODUCTS + storeId, products);
    }

    private static void clearProductCache(String storeId) {
        Snappy.get().remove(KEY_PRODUCTS + storeId);
    }

    /**
     * Fetches only when forced or when nothing is cached. An empty cached list is a valid answer
     * and is posted as a success.
     */
    public void getDiscounts(Context context, final String storeId, boolean ignoreCache) {
        ArrayList<Discount> cachedDiscounts = CacheHelper.getDiscountsCache(storeId);
        if (ignoreCache || cachedDiscounts == null) {
            MerchantApiHelper.getStoresDiscounts(context, storeId, new Callback<ArrayList<Discount>>() {
                @Override
                public void success(ArrayList<Discount> discounts, Response response) {
                    CacheHelper.setDiscountsCache(storeId, discounts);
                    BusProvider.getInstance().post(new DiscountsEvent(storeId, discounts, true));
                }

                @Override
                public void failure(RetrofitError error) {
                    BusProvider.getInstance().post(new DiscountsEvent(storeId, null, false));
                }
            });
        } else {
            BusProvider.getInstance().post(new DiscountsEvent(storeId, cachedDiscounts, true));
        }
    }

    /**
     * Marks the discount busy, normalizes it and sends it. A use limit of -1 becomes null on the
     * caller's own object. Dates are converted on a new Discount built from it, so the caller's
     * dates stay in their original form. A discount with a dummy id is created with its id
     * cleared, any other is updated.
     */
    public void saveDiscount(Context context, final String storeId, final Discount discount) {
        setDiscountInOperation(storeId, discount, true);
        Callback<Discount> callback = new Callback<Discount>() {
            @Override
            public void success(Discount returnDiscount, Response response) {
                // Clears the busy key using the original discount's ID. After a create, this is
                // still the placeholder ID set at the start, so the same key is cleared.
                setDiscountInOperation(storeId, discount, false);
                CacheHelper.updateDiscountCache(storeId, returnDiscount);
                BusProvider.getInstance().post(new DiscountSaveEvent(storeId, returnDiscount, true));
            }

            @Override
            public void failure(RetrofitError error) {
                setDiscountInOperation(storeId, discount, false);
                BusProvider.getInstance().post(new DiscountSaveEvent(storeId, null, false));
            }
        };

        // -1 is the value that becomes null. The conversion is made on discount itself before the
        // copy is taken, so the copy carries null as well.
        if (discount.getUseLimit() == -1) {
            discount.setUseLimit(null);
        }

        // Convert dates using current local time zone
        Discount convertedDiscount = new Discount(discount);
        convertedDiscount.setValidFrom(DateUtil.convertApiDateWithTimezone(discount.getValidFrom()));
        convertedDiscount.setValidTo(DateUtil.convertApiDateWithTimezone(discount.getValidTo()));

        if (discount.hasDummyId()) {
            convertedDiscount.setId(null);
            MerchantApiHelper.createStoresDiscount(context, storeId, convertedDiscount, callback);
        } else {
            MerchantApiHelper.updateStoresDiscount(context, storeId, convertedDiscount, callback);
        }
    }

    /**
     * Keyed by store and discount id, the same key saveDiscount uses, so screens see the discount
     * as busy during either request. On success the discount is removed from CacheHelper's cache.
     */
    public void deleteStoresDiscount(Context context, final String storeId, final Discount discount) {
        setDiscountInOperation(storeId, discount, true);
        MerchantApiHelper.deleteStoresDiscount(context, storeId, discount.getId(), new Callback<Object>() {
            @Override
            public void success(Object object, Response response) {
                setDiscountInOperation(storeId, discount, false);
                CacheHelper.deleteDiscountFromCache(storeId, discount);
                BusProvider.getInstance().post(new DiscountDeleteEvent(storeId, discount, true));
            }

            @Override
            public void failure(RetrofitError error) {
                setDiscountInOperation(storeId, discount, false);
                BusProvider.getInstance().post(new DiscountDeleteEvent(storeId, discount, false));
            }
        });
    }

    /**
     * Ignored while an update for the store is running. A success hands the returned store to
     * UserManager. A failure posts an error event, and for status 400 the body is parsed as
     * TaxSettingsUpdateError so screens can show its details. Any other failure carries null.
     */
    public void updateStoreVat(Context context, final String storeId, StoreVat storeVat) {
        if (isStoreVatInOperation(storeId))
            return;

        // The request is given the application context, not the caller's.
        final Context applicationContext = context.getApplicationContext();

        setStoreVatInOperation(storeId, true);
        MerchantApiHelper.updateStoreVat(applicationContext, storeId, storeVat, new Callback<PrivateStore>() {
            @Override
            public void success(PrivateStore privateStore, Response response) {
                setStoreVatInOperation(storeId, false);
                UserManager.getInstance().privateStoreWasUpdated(privateStore);
                BusProvider.getInstance().post(new StoreVatEvent(storeId, true));
            }

            @Override
            public void failure(RetrofitError error) {
                setStoreVatInOperation(storeId, false);
                TaxSettingsUpdateError e = null;
                if (error.getResponse() != null && error.getResponse().getStatus() == 400) {
                    e = (TaxSettingsUpdateError) error.getBodyAs(TaxSettingsUpdateError.class);
                }
                BusProvider.getInstance().post(new StoreVatEvent(storeId, false, e));
            }
        });
    }

    public boolean isStoreVatInOperation(String storeId) {
        return isKeyInOperation(getStoreVatOperationKey(storeId));
    }

    private void setStoreVatInOperation(String storeId, boolean isStoreVatLoading) {
        String key = getStoreVatOperationKey(storeId);
        setKeyInOperation(key, isStoreVatLoading);
    }

    private String getStoreVatOperationKey(String storeId) {
        return STORE_VAT + storeId;
    }

    public boolean hasDiscounts(String storeId) {
        List<Discount> discounts = CacheHelper.getDiscountsCache(storeId);
        return discounts != null && discounts.size() > 0;
    }

    /**
     * A null discount reads as not busy, and no key is built from it.
     */
    public boolean isDiscountInOperation(String storeId, Discount discount) {
        if (discount == null)
            return false;

        String key = getOperationsKey(storeId, discount);
        return isKeyInOperation(key);
    }

    private void setDiscountInOperation(String storeId, Discount discount, boolean status) {
        String key = getOperationsKey(storeId, discount);
        setKeyInOperation(key, status);
    }

    public boolean isPrivateStoreInOperation(String storeId) {
        String key = getPrivateStoreOperationsKey(storeId);
        return isKeyInOperation(key);
    }

    private void setPrivateStoreInOperation(String storeId, boolean status) {
        String key = getPrivateStoreOperationsKey(storeId);
        setKeyInOperation(key, status);
    }

    public boolean isSettingsInOperation(String storeId) {
        String key = getSettingsOperationsKey(storeId);
        return isKeyInOperation(key);
    }

    private void setSettingsInOperation(String storeId, boolean status) {
        String key = getSettingsOperationsKey(storeId);
        setKeyInOperation(key, status);
    }

    public boolean isShippingAlternativeSavingInOperation(String storeId) {
        String key = getShippingAlternativeSaveOperationsKey(storeId);
        return isKeyInOperation(key);
    }

    private void setShippingAlternativeSavingInOperation(String storeId, boolean status) {
        String key = getShippingAlternativeSaveOperationsKey(storeId);
        setKeyInOperation(key, status);
    }

    public boolean isShippingAlternativesLoadingInOperation(String storeId) {
        String key = getShippingAlternativesLoadingOperationsKey(storeId);
        return isKeyInOperation(key);
    }

    private void setShippingAlternativesLoadingInOperation(String storeId, boolean status) {
        String key = getShippingAlternativesLoadingOperationsKey(storeId);
        setKeyInOperation(key, status);
    }

    public boolean isShippingAlternativeDeletionInOperation(String storeId, String shippingAlternativeId) {
        String key = getShippingAlternativeDeleteOperationsKey(storeId, shippingAlternativeId);
        return isKeyInOperation(key);
    }

    private void setShippingAlternativeDeletionInOperation(String storeId, String shippingAlternativeId, boolean status) {
        String key = getShippingAlternativeDeleteOperationsKey(storeId, shippingAlternativeId);
        setKeyInOperation(key, status);
    }

    /**
     * Gives keys such as "PRODUCTS:42:2" for store 42, page 2.
     */
    private String getProductsKey(String storeId, int page) {
        return PRODUCTS + storeId + ":" + page;
    }

    private boolean isProductsInOperation(String storeId, int page) {
        String key = getProductsKey(storeId, page);
        return isKeyInOperation(key);
    }

    private void setProductInOperation(String storeId, int page, boolean status) {
        String key = getProductsKey(storeId, page);
        setKeyInOperation(key, status);
    }

    /**
     * Gives keys such as "PRODUCT_SORT:42:p7:3" for moving product p7 in store 42 to position 3.
     */
    private String getProductPositionUpdateKey(String storeId, String productId, int newPosition) {
        return PRODUCT_SORT + storeId + ":" + productId + ":" + newPosition;
    }

    private boolean isProductPositionUpdateInOperation(String storeId, String productId, int newPosition) {
        String key = getProductPositionUpdateKey(storeId, productId, newPosition);
        return isKeyInOperation(key);
    }

    private void setProductPositionUpdateInOperation(String storeId, String productId, int newPosition, boolean status) {
        String key = getProductPositionUpdateKey(storeId, productId, newPosition);
        setKeyInOperation(key, status);
    }

    /**
     * true adds the key and false removes it. Adding a key that is already there, or removing one
     * that is missing, leaves the set unchanged, so a flag is just present or absent and is not a
     * counter.
     */
    private void setKeyInOperation(String key, boolean status) {
        if (status) {
            operations.add(key);
        } else {
            operations.remove(key);
        }
    }

    private boolean isKeyInOperation(String key) {
        return operations.contains(key);
    }

    /**
     * Sets the per-store busy flag without checking it first. A success only passes the store to
     * UserManager and posts nothing here. A failure posts a PrivateStoreEvent marked as failed.
     */
    public void getPrivateStore(Context context, final String storeId) {
        setPrivateStoreInOperation(storeId, true);
        final Context applicationContext = context.getApplicationContext();

        MerchantApiHelper.getPrivateStore(context, storeId, new Callback<PrivateStore>() {
            @Override
            public void success(PrivateStore privateStore, Response response) {
                setPrivateStoreInOperation(storeId, false);
                UserManager.getInstance().privateStoreWasUpdated(privateStore);
            }

            @Override
            public void failure(RetrofitError error) {
                setPrivateStoreInOperation(storeId, false);
                BusProvider.getInstance().post(new PrivateStoreEvent(storeId, false));
            }
        });
    }

    /**
     * This and the other single-field settings updates below share the per-store settings flag and
     * the generic callback. Only one flag exists per store, so when two updates overlap, the first
     * reply clears the flag while the second is still running.
     */
    public void updateStoreOnlineStatus(Context context, final String storeId, final boolean online) {
        setSettingsInOperation(storeId, true);
        MerchantApiHelper.updateStoreOnlineStatus(context, storeId, online, getGenericPrivateStoreCallback(context, storeId));
    }

    public void updateStoreSubdomain(Context context, final String storeId, final String subdomain) {
        setSettingsInOperation(storeId, true);
        MerchantApiHelper.updateStoreSubdomain(context, storeId, subdomain, getGenericPrivateStoreCallback(context, storeId));
    }

    public void updateStoreContactEmail(Context context, final String storeId, final String contactEmail) {
        setSettingsInOperation(storeId, true);
        MerchantApiHelper.updateStoreContactEmail(context, storeId, contactEmail, getGenericPrivateStoreCallback(context, storeId));
    }

    /**
     * After a successful currency change, the store's product, shipping and discount caches are
     * dropped, so their next reads come from the server.
     */
    public void updateStoreCurrency(Context context, final String storeId, final String currency) {
        setSettingsInOperation(storeId, true);
        MerchantApiHelper.updateStoreCurrency(context, storeId, currency, getGenericPrivateStoreCallback(context, storeId, new StoreUpdateCallback() {
            @Override
            public void onFinished(String storeId) {
                clearProductCache(storeId);
                clearShippingCache(storeId);
                CacheHelper.clearDiscountsCache(storeId);
            }
        }));
    }

    public void updateStoreCountry(Context context, final String storeId, final String countryCode) {
        setSettingsInOperation(storeId, true);
        MerchantApiHelper.updateStoreCountry(context, storeId, countryCode, getGenericPrivateStoreCallback(context, storeId));
    }

    public void updateStoreState(Context context, final String storeId, final String stateCode) {
        setSettingsInOperation(storeId, true);
        MerchantApiHelper.updateStoreState(context, storeId, stateCode, getGenericPrivateStoreCallback(context, storeId));
    }

    public void updatePrimaryAddress(Context context, final String storeId, final PrimaryAddress primaryAddress) {
        setSettingsInOperation(storeId, true);
        MerchantApiHelper.updateStorePrimaryAddress(context, storeId, primaryAddress, getGenericPrivateStoreCallback(context, storeId));
    }

    private Callback<PrivateStore> getGenericPrivateStoreCallback(Context applicationContext, final String storeId) {
        return getGenericPrivateStoreCallback(applicationContext, storeId, null);
    }

    /**
     * Clears the settings flag in both cases. A success passes the store to UserManager and then
     * runs the optional follow-up. A failure posts StoreUpdateErrorEvent and skips the follow-up.
     */
    private Callback<PrivateStore> getGenericPrivateStoreCallback(final Context applicationContext, final String storeId, final StoreUpdateCallback callback) {
        return new Callback<PrivateStore>() {
            @Override
            public void success(PrivateStore privateStore, Response response) {
                setSettingsInOperation(storeId, false);
                UserManager.getInstance().privateStoreWasUpdated(privateStore);

                if (callback != null){
                    callback.onFinished(storeId);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                setSettingsInOperation(storeId, false);
                BusProvider.getInstance().post(new StoreUpdateErrorEvent(storeId));
            }
        };
    }

    /**
     * Starts two independent requests, one for orders and one for store views. Each posts its own
     * InsightsEvent, tagged "INSIGHTS_ORDERS" or "INSIGHTS_VIEWS_STORE", so they may arrive in
     * either order. Nothing is cached, and failures post nothing.
     */
    public void getInsights(Context context, final String storeId, boolean ignoreCache) {
        MerchantApiHelper.getStoreInsightsOrders(context, storeId, new Callback<Insights>() {
            @Override
            public void success(Insights insights, Response response) {
                BusProvider.getInstance().post(new InsightsEvent(storeId, "INSIGHTS_ORDERS", insights));
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

        MerchantApiHelper.getStoreInsightsViewsStore(context, storeId, new Callback<Insights>() {
            @Override
            public void success(Insights insights, Response response) {
                BusProvider.getInstance().post(new InsightsEvent(storeId, "INSIGHTS_VIEWS_STORE", insights));
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * The count comes from the X-Total-Count response header and is cached as a string. A missing
     * or empty cached value, or ignoreCache, sends the request. A failure posts nothing.
     */
    public void getStoreSavesCount(Context context, final String storeId, boolean ignoreCache) {
        final String key = KEY_STORE_SAVES_COUNT + storeId;
        String cachedCount = Snappy.get().retrieveObject(key, String.class);
        if (TextUtils.isEmpty(cachedCount) || ignoreCache) {
            MerchantApiHelper.getStoreSavesCount(context, storeId, new Callback<Void>() {
                @Override
                public void success(Void aVoid, Response response) {
                    String count = ApiUtil.getHeader(response.getHeaders(), "X-Total-Count");
                    Snappy.get().saveObject(key, count);
                    BusProvider.getInstance().post(new SimpleObjectEvent(key, count));
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        } else {
            BusProvider.getInstance().post(new SimpleObjectEvent(key, cachedCount));
        }
    }

    /**
     * Uses CacheHelper's stats cache. A miss or ignoreCache fetches, stores and posts the stats,
     * and a failure posts a StatsEvent with null stats.
     */
    public void getStats(Context context, final String storeId, boolean ignoreCache) {
        Stats stats = CacheHelper.getStats(storeId);
        if (ignoreCache || stats == null) {
            MerchantApiHelper.getStoreStats(context, storeId, new Callback<Stats>() {
                @Override
                public void success(Stats stats, Response response) {
                    CacheHelper.updateStats(storeId, stats);
                    BusProvider.getInstance().post(new StatsEvent(storeId, stats, true));
                }

                @Override
                public void failure(RetrofitError error) {
                    BusProvider.getInstance().post(new StatsEvent(storeId, null, false));
                }
            });
        } else {
            BusProvider.getInstance().post(new StatsEvent(storeId, stats, true));
        }
    }

    /**
     * Posts the ReviewSummary object itself on the bus, not wrapped in an event, so subscribers
     * listen for that type. The summary is cached in Snappy per store, and failures post nothing.
     */
    public void getReviewSummary(String storeId, boolean ignoreCache) {
        final String key = REVIEW_SUMMARY + storeId;
        ReviewSummary reviewSummary = Snappy.get().retrieveObject(key, ReviewSummary.class);
        if (ignoreCache || reviewSummary == null) {
            ReviewApiHelper.getReviewSummary(storeId, new Callback<ReviewSummary>() {
                @Override
                public void success(ReviewSummary reviewSummary, Response response) {
                    Snappy.get().saveObject(key, reviewSummary);
                    BusProvider.getInstance().post(reviewSummary);
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        } else {
            BusProvider.getInstance().post(reviewSummary);
        }
    }

    /**
     * Works like getReviewSummary, with two differences: it posts a Reviews object, and the
     * request goes through MerchantAuthCallback around the callback that caches the result.
     */
    public void getLastReviews(final Context context, final String storeId, boolean ignoreCache) {
        final String key = LAST_REVIEWS + storeId;

        Reviews reviews = Snappy.get().retrieveObject(key, Reviews.class);
        if (ignoreCache || reviews == null) {
            Callback<Reviews> internalCallback = new Callback<Reviews>() {
                @Override
                public void success(Reviews reviews, Response response) {
                    Snappy.get().saveObject(key, reviews);
                    BusProvider.getInstance().post(reviews);
                }

                @Override
                public void failure(RetrofitError error) {
                }
            };
            ReviewApiHelper.getReviews(context, storeId, new MerchantAuthCallback<>(context.getApplicationContext(), storeId, internalCallback));
        } else {
            BusProvider.getInstance().post(reviews);
        }
    }

    private String getPrivateStoreOperationsKey(String storeId) {
        return PRIVATE_STORE + storeId;
    }

    private String getSettingsOperationsKey(String storeId) {
        return SETTINGS + storeId;
    }

    /**
     * No separator sits between the store id and the discount id. Store "42" with discount "7"
     * gives "DISCOUNT:427".
     */
    private String getOperationsKey(String storeId, Discount discount) {
        return DISCOUNT + storeId + discount.getId();
    }

    private String getShippingAlternativesLoadingOperationsKey(String storeId) {
        return SHIPPINGS + storeId;
    }

    private String getShippingAlternativeSaveOperationsKey(String storeId) {
        return SHIPPING + storeId;
    }

    /**
     * Adds ":" and the alternative id to the save key, so a deletion never shares a flag with a
     * save of the same store.
     */
    private String getShippingAlternativeDeleteOperationsKey(String storeId, String shippingAlternativeId) {
        return SHIPPING + storeId + ":" + shippingAlternativeId;
    }

    private String getTermsKey(String storeId) {
        return TERMS + storeId;
    }

    private String getTermsSaveKey(String storeId) {
        return TERMS_SAVE + storeId;
    }

    /**
     * Resolves the Uri to a file, reads only the image's dimensions, uploads the file with them,
     * then sets the first returned image as the wallpaper. If the upload returns a null or empty
     * list, the flow ends with no event.
     */
    public void uploadNewWallpaper(Context appContext, final String storeId, Uri uri) {
        File file = new File(FileUtils.getPath(appContext, uri));

        //Get image dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the width and height are decoded, not the pixels, so even a large image costs no
        // bitmap memory here.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        final Context applicationContext = appContext.getApplicationContext();

        ImageApiHelper.uploadWallpaperImage(appContext, storeId, file, imageWidth, imageHeight, new Callback<List<ElletorImage>>() {
            @Override
            public void success(List<ElletorImage> elletorImages, Response response) {
                if (elletorImages != null && elletorImages.size() > 0) {
                    setStoreWallpaper(applicationContext, storeId, elletorImages.get(0));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                BusProvider.getInstance().post(new UpdateCoverImageEvent(false));
            }
        });
    }

    /**
     * On success the updated store goes to UserManager, and a success event with the store is
     * posted. A TooltipEvent(null, false) follows. A failure posts only the failed cover image
     * event.
     */
    public void setStoreWallpaper(Context applicationContext, final String storeId, ElletorImage image) {
        MerchantApiHelper.setStoresWallpaper(applicationContext, storeId, image, new Callback<PrivateStore>() {
            @Override
            public void success(PrivateStore privateStore, Response response) {
                UserManager.getInstance().privateStoreWasUpdated(privateStore);
                BusProvider.getInstance().post(new UpdateCoverImageEvent(true, privateStore));
                BusProvider.getInstance().post(new TooltipEvent(null, false));
            }

            @Override
            public void failure(RetrofitError error) {
                BusProvider.getInstance().post(new UpdateCoverImageEvent(false));
            }
        });
    }

    private String getCategoriesKey(String storeId) {
        return CATEGORY + storeId;
    }

    private String getCategoryKey(String storeId, String categoryId) {
        return CATEGORY + storeId + ":" + categoryId;
    }

    /**
     * One category list fetch per store at a time. The result replaces CacheHelper's category
     * cache before the event is posted.
     */
    public void getStoreCategories(final Context appContext, final String storeId) {
        if (!isKeyInOperation(getCategoriesKey(storeId))) {
            setKeyInOperation(getCategoriesKey(storeId), true);
            MerchantApiHelper.getStoreCategories(appContext, storeId, new Callback<ArrayList<StoreCategory>>() {
                @Override
                public void success(ArrayList<StoreCategory> storeCategories, Response response) {
                    setKeyInOperation(getCategoriesKey(storeId), false);
                    CacheHelper.setCategoryCache(storeId, storeCategories);
                    BusProvider.getInstance().post(new CategoriesEvent(storeId, storeCategories, true));
                }

                @Override
                public void failure(RetrofitError error) {
                    setKeyInOperation(getCategoriesKey(storeId), false);
                    BusProvider.getInstance().post(new CategoriesEvent(storeId, null, false));
                }
            });
        }
    }

    /**
     * The busy key is built from the parent id, so only one add per parent runs at a time, while
     * adds under different parents may overlap. The saved category updates both the storefront and
     * CacheHelper caches. A failure event carries the title the caller asked for.
     */
    public void addStoreCategory(final Context appContext, final String storeId, final String parentId, final StoreCategory category) {
        if (!isKeyInOperation(getCategoryKey(storeId, parentId))) {
            setKeyInOperation(getCategoryKey(storeId, parentId), true);
            Callback<StoreCategory> internalCallback = new Callback<StoreCategory>() {
                @Override
                public void success(StoreCategory storeCategory, Response response) {
                    setKeyInOperation(getCategoryKey(storeId, parentId), false);
                    StorefrontManager.get().updateCategoryCache(storeId, storeCategory);
                    CacheHelper.updateCategoryCache(storeId, storeCategory);
                    BusProvider.getInstance().post(new CategoryAddEvent(true, storeId, storeCategory.getTitle(), parentId, storeCategory));
                }

                @Override
                public void failure(RetrofitError error) {
                    setKeyInOperation(getCategoryKey(storeId, parentId), false);
                    BusProvider.getInstance().post(new CategoryAddEvent(false, storeId, category.getTitle(), parentId, null));
                }
            };
            MerchantApiHelper.addStoreCategory(appContext, storeId, parentId, category, new MerchantAuthCallback<>(appContext.getApplicationContext(), storeId, internalCallback));
        }
    }

    /**
     * Keyed by the category's id, so one update per category runs at a time. A success writes the
     * server's version to both caches, and a failure posts the caller's category back.
     */
    public void updateStoreCategory(final Context appContext, final String storeId, final StoreCategory category) {
        if (!isKeyInOperation(getCategoryKey(storeId, category.getId()))) {
            setKeyInOperation(getCategoryKey(storeId, category.getId()), true);
            Callback<StoreCategory> internalCallback = new Callback<StoreCategory>() {
                @Override
                public void success(StoreCategory storeCategory, Response response) {
                    setKeyInOperation(getCategoryKey(storeId, storeCategory.getId()), false);
                    StorefrontManager.get().updateCategoryCache(storeId, storeCategory);
                    CacheHelper.updateCategoryCache(storeId, storeCategory);
                    BusProvider.getInstance().post(new CategoryUpdateEvent(true, storeId, storeCategory));
                }

                @Override
                public void failure(RetrofitError error) {
                    setKeyInOperation(getCategoryKey(storeId, category.getId()), false);
                    BusProvider.getInstance().post(new CategoryUpdateEvent(false, storeId, category));
                }
            };
            MerchantApiHelper.updateStoreCategory(appContext, storeId, category, new MerchantAuthCallback<>(appContext.getApplicationContext(), storeId, internalCallback));
        }
    }

    /**
     * Sends the full ordered list. On success the caller's list becomes the cached order in
     * CacheHelper and StorefrontManager before the flag is cleared and the event posted. A 409
     * reply sets the event's conflict flag, so screens can tell a conflict from other failures.
     */
    public void updateCategoryOrder(final Context appContext, final String storeId, final ArrayList<StoreCategory> categories) {
        if (!isKeyInOperation(getCategoryKey(storeId, CATEGORY_ORDER))) {
            setKeyInOperation(getCategoryKey(storeId, CATEGORY_ORDER), true);
            Callback<Object> internalCallback = new Callback<Object>() {
                @Override
                public void success(Object o, Response response) {
                    CacheHelper.setCategoryCache(storeId, categories);
                    StorefrontManager.get().replaceCategories(storeId, categories);
                    setKeyInOperation(getCategoryKey(storeId, CATEGORY_ORDER), false);
                    BusProvider.getInstance().post(new StoreCategoryOrderEvent(storeId, true, false));
                }

                @Override
                public void failure(RetrofitError error) {
                    setKeyInOperation(getCategoryKey(storeId, CATEGORY_ORDER), false);
                    boolean conflict;
                    if (error != null && error.getResponse() != null && error.getResponse().getStatus() == 409) {
                        conflict = true;
                    } else {
                        conflict = false;
                    }
                    BusProvider.getInstance().post(new StoreCategoryOrderEvent(storeId, false, conflict));
                }
            };
            MerchantApiHelper.updateCategoryOrder(appContext, storeId, categories, new MerchantAuthCallback<>(appContext.getApplicationContext(), storeId, internalCallback));
        }
    }

    /**
     * Keyed per category, the same key updateStoreCategory uses, so a category cannot be updated
     * and deleted at once. On success it is removed from both caches.
     */
    public void deleteCategory(final Context appContext, final String storeId, final String categoryId) {
        if (!isKeyInOperation(getCategoryKey(storeId, categoryId))) {
            setKeyInOperation(getCategoryKey(storeId, categoryId), true);
            Callback<Object> internalCallback = new Callback<Object>() {
                @Override
                public void success(Object o, Response response) {
                    setKeyInOperation(getCategoryKey(storeId, categoryId), false);
                    StorefrontManager.get().deleteCategoryFromCache(storeId, categoryId);
                    CacheHelper.deleteCategoryFromCache(storeId, categoryId);
                    BusProvider.getInstance().post(new CategoryDeleteEvent(true, storeId, categoryId));
                }

                @Override
                public void failure(RetrofitError error) {
                    setKeyInOperation(getCategoryKey(storeId, categoryId), false);
                    BusProvider.getInstance().post(new CategoryDeleteEvent(false, storeId, categoryId));
                }
            };
            MerchantApiHelper.deleteCategory(appContext, storeId, categoryId, new MerchantAuthCallback<>(appContext.getApplicationContext(), storeId, internalCallback));
        }
    }

    /**
     * Drops only one store's product, shipping and CacheHelper caches. Busy flags and the store
     * creation state are left as they are.
     */
    public static void clearCacheForStore(String storeId) {
        clearProductCache(storeId);
        clearShippingCache(storeId);
        CacheHelper.clean(storeId);
    }

    /**
     * Drops the bare SharedPreferences keys and the caches of every store the user owns. Without a
     * context, only the store creation state is reset. That reset always runs, so a later
     * createStore call makes a new request.
     */
    public static void clearCache(Context context) {
        if (context != null) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().remove(KEY_PRODUCTS).remove(KEY_SHIPPING).apply();
            if (UserManager.getInstance().hasStores()) {
                for (Me.StorePreview store : UserManager.getInstance().getMe().getStores()) {
                    clearProductCache(store.getId());
                    clearShippingCache(store.getId());
                    CacheHelper.clean(store.getId());
                }
            }
        }
        createdStore = null;
        staticCallback = null;
    }

    /**
     * Tracks the action with MixpanelHelper before sending. Only the name is passed, and the other
     * basic info argument is null. A success goes to UserManager, and a failure posts
     * StoreUpdateErrorEvent.
     */
    public void saveName(Context context, String storeId, String name) {
        MixpanelHelper.track(
                context,
                "Store Settings: Save Name",
                MixpanelHelper.createJson("Store ID", storeId));

        MerchantApiHelper.updateStoreBasicInfo(context, storeId, name, null, new Callback<PrivateStore>() {
            @Override
            public void success(PrivateStore privateStore, Response response) {
                UserManager.getInstance().privateStoreWasUpdated(privateStore);
            }

            @Override
            public void failure(RetrofitError error) {
                BusProvider.getInstance().post(new StoreUpdateErrorEvent(storeId));
            }
        });
    }

    /**
     * Receives the result of createStore. onStoreCreated may be called at once when a store was
     * already created in this process. onStoreCreateError comes only from a failed request.
     */
    public interface CreateStoreCallback {
        void onStoreCreated(PrivateStore store);
        void onStoreCreateError();
    }
}
