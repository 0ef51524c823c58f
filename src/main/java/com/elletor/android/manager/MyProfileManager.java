/*
 * Keeps in memory the signed-in user's followed store ids, liked product ids and followed user
 * ids. It loads each set from the API page by page and applies follows, likes and their reversals
 * optimistically. fetchData clears forceRefresh and starts the three loads, and each load keeps
 * its own isLoading flag. notifyLoadDone calls MyProfileIntentService.isDone only once all three
 * flags are false. While forceRefresh is true, every membership check launches
 * MyProfileIntentService. Toggles first change the local set and the UserManager counts, then call
 * the API; on failure they restore the set and post a MyProfileEvent with the restored state on
 * the bus.
 */
package com.elletor.android.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.elletor.android.MyProfileIntentService;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.UserApiHelper;
import com.elletor.android.api.event.MyProfileEvent;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.discover.NewForYouManager;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.model.Product;
import com.elletor.android.model.Store;
import com.elletor.android.model.User;

import java.util.ArrayList;
import java.util.HashSet;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyProfileManager {
    private static MyProfileManager instance;

    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static MyProfileManager get() {
        if (instance == null) {
            instance = new MyProfileManager();
        }
        return instance;
    }

    // Update view events
    public static final String EVENT_FOLLOWED_STORES = "EVENT_FOLLOWED_STORES";
    public static final String EVENT_LIKED_PRODUCTS = "EVENT_LIKED_PRODUCTS";
    public static final String EVENT_FOLLOWED_USERS = "EVENT_FOLLOWED_USERS";

    // Saved events keys
    private static final String SAVE_LIKES_KEY = "SAVE_LIKES_KEY";
    /**
     * Preference keys that eraseOldSavedFavorites removes; nothing in this class writes to them.
     */
    private static final String SAVE_FOLLOWS_KEY = "SAVE_FOLLOWS_KEY";

    /**
     * MAX_RETRY bounds failed attempts per page: retry counts 0 to 3 are sent, so a page gets four
     * requests before its load gives up. MAX_RETRY_ADD bounds how often a pending store follow
     * waits for a running store load. PAGE_COUNT is the page size passed with each id request.
     */
    public static final int MAX_RETRY = 3;
    private static final int MAX_RETRY_ADD = 5;
    private static final int PAGE_COUNT = 100;

    /**
     * Starts true, so the first membership check launches MyProfileIntentService. fetchData sets
     * it to false, and any load that gives up sets it back to true.
     */
    private boolean forceRefresh = true;
    /**
     * Each flag is set while the paged load of its set runs. It stops a second load of that set
     * from starting, and all three together decide when notifyLoadDone reports completion.
     */
    private boolean isLoadingFollowedStores = false;
    private boolean isLoadingLikedProducts = false;
    private boolean isLoadingFollowedUsers = false;

    /**
     * Each set is replaced by an empty one when its load starts, so a check made during a load
     * sees only the pages received so far.
     */
    private HashSet<String> followedStoreIds;
    private HashSet<String> likedProductIds;
    private HashSet<String> followedUserIds;

    /**
     * Set true when a local change is applied (for stores only on add, for products and users on
     * add and remove) and cleared only through the setters below.
     */
    private boolean invalidateFollowedStores = false;
    private boolean invalidateLikedProducts = false;
    private boolean invalidateFollowedUsers = false;

    /**
     * Starts with three empty sets, so checks and log() never meet a null set before the first
     * load.
     */
    public MyProfileManager() {
        clear();
    }

    ////////////////////////////////////////
    /////////   -- Followed Stores   ///////
    //////////////////////////////////////

    public boolean isStoreFollowed(Context context, String storeId) {
        // Launching happens on every check while forceRefresh is true; the returned answer still
        // comes from the current set.
        if (forceRefresh) {
            MyProfileIntentService.launch(context);
        }

        return followedStoreIds != null && !followedStoreIds.isEmpty() && followedStoreIds.contains(storeId);
    }

    public boolean isFollowedStoresInvalidated() {
        return invalidateFollowedStores;
    }

    public void setInvalidateFollowedStores(boolean newState) {
        invalidateFollowedStores = newState;
    }

    // Fetch All
    private void fetchAllFollowedStoreIds(final Context context) {
        // A call made while a store load runs is ignored, so the set is not reset in the middle of
        // a load.
        if (!isLoadingFollowedStores) {
            isLoadingFollowedStores = true;
            followedStoreIds = new HashSet<>();
            // Page numbering starts at 1, with a fresh retry count.
            fetchFollowedStoreIdsPage(context, 1, 0);
        }
    }

    private void fetchFollowedStoreIdsPage(final Context context, final int page, final int retryCount) {
        // The else branch ends the load when a page has failed MAX_RETRY + 1 times or when no user
        // is signed in.
        if (retryCount <= MAX_RETRY && UserManager.getInstance().hasUser()) {
            final Context applicationContext = context.getApplicationContext();
            // The user id is read again for each page, so each request uses whoever is signed in
            // at that moment.
            String userId = UserManager.getInstance().getMe().getUser().getId();
            UserApiHelper.getFollowedStoreIds(applicationContext, userId, page, PAGE_COUNT, new Callback<ArrayList<String>>() {
                @Override
                public void success(ArrayList<String> storeIds, Response response) {
                    // Ids from every page are merged into the same set.
                    for (String id : storeIds) {
                        if (!followedStoreIds.contains(id)) {
                            followedStoreIds.add(id);
                        }
                    }

                    // An empty page marks the end. For example, page 1 with 40 ids requests page
                    // 2, and an empty page 2 clears the loading flag and posts
                    // EVENT_FOLLOWED_STORES. A non-empty page passes retry count 0, so each page
                    // gets its own four attempts.
                    if (storeIds.size() != 0) {
                        fetchFollowedStoreIdsPage(applicationContext, page + 1, 0);
                    } else {
                        isLoadingFollowedStores = false;
                        BusProvider.getInstance().post(EVENT_FOLLOWED_STORES);
                        notifyLoadDone();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // Retries the same page after ApiUtil.getDelayMillis(retryCount), on the
                    // looper of the thread running this callback, with the retry count raised by
                    // one.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fetchFollowedStoreIdsPage(applicationContext, page, retryCount + 1);
                        }
                    }, ApiUtil.getDelayMillis(retryCount));
                }
            });
        } else {
            // Giving up posts no EVENT_FOLLOWED_STORES. Setting forceRefresh back to true makes
            // the next membership check launch the service again.
            isLoadingFollowedStores = false;
            notifyLoadDone();
            forceRefresh = true;
        }
    }

    // Follow/Unfollow
    public boolean toggleFollowStore(Context context, String storeId, String source) {
        // Returns true only when a follow was started. An unfollow, or having no signed-in user,
        // returns false; without a user nothing changes at all.
        boolean isFollowed = false;
        if (UserManager.getInstance().hasUser()) {
            if (isStoreFollowed(context, storeId)) {
                unfollowStore(context, storeId, source);
            } else {
                isFollowed = true;
                followStore(context, storeId, source);
            }
        }

        return isFollowed;
    }

    private void unfollowStore(final Context context, final String storeId, String source) {
        MixpanelHelper.track(context, "Store: Unfollow", MixpanelHelper.createJson("Source", source));
        final Context applicationContext = context.getApplicationContext();

        // The id leaves the local set before the request is sent. On failure it is added back and
        // the event reports the store as followed again.
        removeStoreFollow(applicationContext, storeId);
        UserApiHelper.unfollowStore(context, storeId, new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                BusProvider.getInstance().post(new MyProfileEvent(storeId, 0, false));
                // Only a successful unfollow invalidates NewForYouManager.
                NewForYouManager.getInstance().invalidate();
            }

            @Override
            public void failure(RetrofitError error) {
                // addStoreFollow may postpone the re-add while a store load runs; see its retry
                // rule.
                addStoreFollow(applicationContext, storeId);
                BusProvider.getInstance().post(new MyProfileEvent(storeId, 0, true));
            }
        });
    }

    public void followStore(final Context context, final String storeId, String source) {
        MixpanelHelper.track(context, "Store: Follow", MixpanelHelper.getStoreFollowParams(storeId, source));
        final Context applicationContext = context.getApplicationContext();

        // Added locally before the request. On failure the add is undone and the posted event
        // reports the store as not followed.
        addStoreFollow(applicationContext, storeId);
        UserApiHelper.followStore(context, storeId, new Callback<Store>() {
            @Override
            public void success(Store store, Response response) {
                BusProvider.getInstance().post(new MyProfileEvent(storeId, 0, true));
                // Only a successful follow invalidates NewForYouManager.
                NewForYouManager.getInstance().invalidate();
            }

            @Override
            public void failure(RetrofitError error) {
                removeStoreFollow(applicationContext, storeId);
                BusProvider.getInstance().post(new MyProfileEvent(storeId, 0, false));
            }
        });
    }

    private void addStoreFollow(final Context context, final String storeId) {
        addStoreFollow(context, storeId, 0);
    }

    /**
     * While a store load runs, the add is retried after ApiUtil.getDelayMillis(retryCount). Retry
     * counts 0 to 4 may wait, and a call with count 5 does nothing, so after five waits the id is
     * not added.
     */
    private void addStoreFollow(final Context context, final String storeId, final int retryCount) {
        if (retryCount < MAX_RETRY_ADD) {
            final Context applicationContext = context.getApplicationContext();
            if (isLoadingFollowedStores) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addStoreFollow(applicationContext, storeId, retryCount + 1);
                    }
                }, ApiUtil.getDelayMillis(retryCount));
            } else {
                // Only a new id raises the follow count and sets invalidateFollowedStores, so
                // adding an id twice counts once. The check goes through isStoreFollowed, so it
                // may launch the service while forceRefresh is true.
                if (!isStoreFollowed(context, storeId)) {
                    if (followedStoreIds == null) {
                        followedStoreIds = new HashSet<>();
                    }
                    followedStoreIds.add(storeId);

                    UserManager.getInstance().increaseFollowsByOne();
                    invalidateFollowedStores = true;
                }
            }
        }
    }

    /**
     * Lowers the follow count only when the id was present. Unlike the product and user removals,
     * it leaves invalidateFollowedStores unchanged.
     */
    private void removeStoreFollow(Context context, String storeId) {
        if (followedStoreIds != null && followedStoreIds.contains(storeId)) {
            followedStoreIds.remove(storeId);
            UserManager.getInstance().decreaseFollowsByOne();
        }
    }

    ////////////////////////////////////////
    /////////   -- Liked Products   ///////
    //////////////////////////////////////

    public boolean isProductLiked(Context context, String productId) {
        // Same rule as for stores: while forceRefresh is true each check launches the service, and
        // the answer comes from the current set.
        if (forceRefresh) {
            MyProfileIntentService.launch(context);
        }

        return likedProductIds != null && !likedProductIds.isEmpty() && likedProductIds.contains(productId);
    }

    public boolean isLikedProductsInvalidated() {
        return invalidateLikedProducts;
    }

    public void setInvalidateLikedProducts(boolean newState) {
        invalidateLikedProducts = newState;
    }

    // Fetch All
    private void fetchAllLikedProductIds(final Context context) {
        // A call made while a product load runs is ignored, so the set is not reset mid-load.
        if (!isLoadingLikedProducts) {
            isLoadingLikedProducts = true;
            likedProductIds = new HashSet<>();
            // Liked products are paged by cursor instead of page number; the first request passes
            // null as lastId.
            fetchLikedProductIdsPage(context, null, 0);
        }
    }

    private void fetchLikedProductIdsPage(final Context context, final String lastId, final int retryCount) {
        // When retries are exhausted or the user is missing, the load stops with forceRefresh set.
        if (retryCount > MAX_RETRY || !UserManager.getInstance().hasUser()) {
            isLoadingLikedProducts = false;
            notifyLoadDone();
            forceRefresh = true;
        } else {
            final Context applicationContext = context.getApplicationContext();
            // The user id is read again for each page request.
            String userId = UserManager.getInstance().getMe().getUser().getId();
            UserApiHelper.getLikedProductIds(applicationContext, userId, lastId, PAGE_COUNT, new Callback<ArrayList<String>>() {
                @Override
                public void success(ArrayList<String> productIds, Response response) {
                    for (String id : productIds) {
                        if (!likedProductIds.contains(id)) {
                            likedProductIds.add(id);
                        }
                    }

                    // The next request passes this page's last id as its cursor, so a page ending
                    // in id X asks for what comes after X. An empty page ends the load and posts
                    // EVENT_LIKED_PRODUCTS. A non-empty page resets the retry count to 0.
                    if (productIds.size() != 0) {
                        fetchLikedProductIdsPage(applicationContext, productIds.get(productIds.size() - 1), 0);
                    } else {
                        isLoadingLikedProducts = false;
                        BusProvider.getInstance().post(EVENT_LIKED_PRODUCTS);
                        notifyLoadDone();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Retries the same cursor with the retry count raised by one. After
                            // four failed attempts the first branch above ends the load.
                            fetchLikedProductIdsPage(applicationContext, lastId, retryCount + 1);
                        }
                    }, ApiUtil.getDelayMillis(retryCount));
                }
            });
        }
    }

    // Like/Unlike
    public boolean toggleProductLike(Context context, String productId, String storeId) {
        // Returns true only when a like was started. An unlike, or having no signed-in user,
        // returns false.
        boolean likeAction = false;
        if (UserManager.getInstance().hasUser()) {
            if (isProductLiked(context, productId)) {
                unlikeProduct(context, productId, storeId);
            } else {
                likeAction = true;
                likeProduct(context, productId, storeId);
            }
        }

        return likeAction;
    }

    private void likeProduct(final Context context, final String productId, final String storeId) {
        MixpanelHelper.track(context, "Product: Like", MixpanelHelper.createProductIdAndStoreIdParams(productId, storeId));
        final Context applicationContext = context.getApplicationContext();

        // Added locally before the request. On failure it is removed and the posted event, which
        // carries both the store id and the product id, reports the product as not liked.
        addProductLike(applicationContext, productId);
        UserApiHelper.likeProduct(context, productId, new Callback<Product>() {
            @Override
            public void success(Product product, Response response) {
                BusProvider.getInstance().post(new MyProfileEvent(storeId, productId, true));
            }

            @Override
            public void failure(RetrofitError error) {
                removeProductLike(applicationContext, productId);
                BusProvider.getInstance().post(new MyProfileEvent(storeId, productId, false));
            }
        });
    }

    private void unlikeProduct(final Context context, final String productId, final String storeId) {
        MixpanelHelper.track(context, "Product: Unlike");
        final Context applicationContext = context.getApplicationContext();

        // Removed locally first. A failed request adds the like back and posts an event with liked
        // true.
        removeProductLike(applicationContext, productId);
        UserApiHelper.unlikeProduct(context, productId, new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                BusProvider.getInstance().post(new MyProfileEvent(storeId, productId, false));
            }

            @Override
            public void failure(RetrofitError error) {
                addProductLike(applicationContext, productId);
                BusProvider.getInstance().post(new MyProfileEvent(storeId, productId, true));
            }
        });
    }

    /**
     * Going through isProductLiked means a product already liked changes nothing, which keeps the
     * likes count in step with the set. Unlike addStoreFollow, this applies at once even while a
     * product load runs.
     */
    private void addProductLike(Context context, String productId) {
        if (!isProductLiked(context, productId)) {
            if (likedProductIds == null) {
                likedProductIds = new HashSet<>();
            }

            likedProductIds.add(productId);
            UserManager.getInstance().increaseLikesByOne();
            invalidateLikedProducts = true;
        }
    }

    /**
     * Only an id that is present lowers the likes count and marks liked products invalidated.
     */
    private void removeProductLike(Context context, String productId) {
        if (likedProductIds != null && likedProductIds.contains(productId)) {
            likedProductIds.remove(productId);
            UserManager.getInstance().decreaseLikesByOne();
            invalidateLikedProducts = true;
        }
    }

    ////////////////////////////
    /////// -- Followed Users  /
    ///////////////////////////

    public boolean isUserFollower(Context context, String userId) {
        if (forceRefresh) {
            MyProfileIntentService.launch(context);
        }

        // The null and empty checks come before contains, so an empty set always answers false.
        return followedUserIds != null && !followedUserIds.isEmpty() && followedUserIds.contains(userId);
    }

    public boolean isFollowedUsersInvalidated() {
        return invalidateFollowedUsers;
    }

    public void setInvalidateFollowedUsers(boolean newState) {
        invalidateFollowedUsers = newState;
    }

    // Fetch
    private void fetchAllFollowedUserIds(final Context context) {
        // A call made while a user load runs is ignored, so the set is not reset mid-load.
        if (!isLoadingFollowedUsers) {
            isLoadingFollowedUsers = true;
            followedUserIds = new HashSet<>();
            // Page numbering starts at 1, with a fresh retry count.
            fetchFollowedUserIdsPage(context, 1, 0);
        }
    }

    /**
     * Same page-number scheme as stores. With no signed-in user the load ends as when retries
     * are exhausted.
     */
    private void fetchFollowedUserIdsPage(final Context context, final int page, final int retryCount) {
        if (retryCount > MAX_RETRY || !UserManager.getInstance().hasUser()) {
            isLoadingFollowedUsers = false;
            notifyLoadDone();
            forceRefresh = true;
        } else {
            final Context applicationContext = context.getApplicationContext();
            String userId = UserManager.getInstance().getMe().getUser().getId();
            UserApiHelper.getFollowedUserIds(applicationContext, userId, page, PAGE_COUNT, new Callback<ArrayList<String>>() {
                @Override
                public void success(ArrayList<String> userIds, Response response) {
                    for (String id : userIds) {
                        if (!followedUserIds.contains(id)) {
                            followedUserIds.add(id);
                        }
                    }

                    // A non-empty page requests the next page number with retry count 0. An empty
                    // page ends the load and posts EVENT_FOLLOWED_USERS.
                    if (userIds.size() > 0) {
                        fetchFollowedUserIdsPage(applicationContext, page + 1, 0);
                    } else {
                        isLoadingFollowedUsers = false;
                        BusProvider.getInstance().post(EVENT_FOLLOWED_USERS);
                        notifyLoadDone();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Retries the same page number after the delay, with the retry count
                            // raised by one.
                            fetchFollowedUserIdsPage(applicationContext, page, retryCount + 1);
                        }
                    }, ApiUtil.getDelayMillis(retryCount));
                }
            });
        }
    }

    // Follow/Unfollow
    public boolean toggleFollowUser(Context context, String userId, String source) {
        // Returns true only when a follow was started. An unfollow, or having no signed-in user,
        // returns false.
        boolean isFollowed = false;
        if (UserManager.getInstance().hasUser()) {
            if (isUserFollower(context, userId)) {
                unfollowUser(context, userId, source);
            } else {
                isFollowed = true;
                followUser(context, userId, source);
            }
        }
        return isFollowed;
    }

    private void followUser(final Context context, final String userId, String source) {
        MixpanelHelper.track(context, "Profile: Follow", MixpanelHelper.getUserFollowParams(userId, source));
        final Context applicationContext = context.getApplicationContext();

        // Added locally before the request. On failure it is removed and the posted event reports
        // the user as not followed.
        addFollowUser(applicationContext, userId);
        UserApiHelper.followUser(context, userId, new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                BusProvider.getInstance().post(new MyProfileEvent(userId, 2, true));
            }

            @Override
            public void failure(RetrofitError error) {
                removeFollowUser(applicationContext, userId);
                BusProvider.getInstance().post(new MyProfileEvent(userId, 2, false));
            }
        });
    }

    private void unfollowUser(final Context context, final String userId, String source) {
        MixpanelHelper.track(context, "Profile: Unfollow", MixpanelHelper.getUserFollowParams(userId, source));
        final Context applicationContext = context.getApplicationContext();

        // Removed locally first. A failed request re-adds the user and posts an event reporting
        // the user as followed.
        removeFollowUser(applicationContext, userId);
        UserApiHelper.unfollowUser(context, userId, new Callback<Void>() {
            @Override
            public void success(Void result, Response response) {
                BusProvider.getInstance().post(new MyProfileEvent(userId, 2, false));
            }

            @Override
            public void failure(RetrofitError error) {
                addFollowUser(applicationContext, userId);
                BusProvider.getInstance().post(new MyProfileEvent(userId, 2, true));
            }
        });
    }

    /**
     * The following count is raised and the set updated only for a user not already in the set, so
     * two adds count once.
     */
    private void addFollowUser(Context context, String userId) {
        if (!isUserFollower(context, userId)) {
            UserManager.getInstance().increaseUserFollowingByOne();

            if (followedUserIds == null) {
                followedUserIds = new HashSet<>();
            }

            followedUserIds.add(userId);
            invalidateFollowedUsers = true;
        }
    }

    /**
     * Only a present id lowers the following count and marks followed users invalidated.
     */
    private void removeFollowUser(Context context, String userId) {
        if (followedUserIds != null && followedUserIds.contains(userId)) {
            followedUserIds.remove(userId);
            UserManager.getInstance().decreaseUserFollowingByOne();
            invalidateFollowedUsers = true;
        }
    }

    /////////////////////////
    ///// -- Other Stuff --//
    ///////////////////////

    public void clear() {
        // Replaces all three sets with empty ones. The loading, forceRefresh and invalidation
        // flags are left as they are.
        followedStoreIds = new HashSet<>();
        likedProductIds = new HashSet<>();
        followedUserIds = new HashSet<>();
    }

    /**
     * forceRefresh is cleared first, so membership checks made while these loads run do not
     * relaunch the service. Each fetchAll call is skipped if its load is already running.
     */
    public void fetchData(final Context context) {
        forceRefresh = false;
        eraseOldSavedFavorites(context);
        fetchAllFollowedStoreIds(context);
        fetchAllLikedProductIds(context);
        fetchAllFollowedUserIds(context);
    }

    // Removes favorites stored in preferences by the former local cache
    private void eraseOldSavedFavorites(Context context) {
        // Removes both keys from the default shared preferences, applying the changes
        // asynchronously.
        SharedPreferences.Editor editPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editPrefs.remove(SAVE_LIKES_KEY).apply();
        editPrefs.remove(SAVE_FOLLOWS_KEY).apply();
    }

    private void notifyLoadDone() {
        // Only the last of the three loads to finish, whether by an empty page or by giving up,
        // triggers isDone.
        if (!isLoadingFollowedStores && !isLoadingLikedProducts && !isLoadingFollowedUsers) {
            MyProfileIntentService.isDone();
        }
    }

    public void log() {
        // Passes only the sizes of the three sets, labelled MyProfile, to LogHelper.logBundle.
        Bundle bundle = new Bundle();
        bundle.putInt("count of Stores", followedStoreIds.size());
        bundle.putInt("count of Products", likedProductIds.size());
        bundle.putInt("count of Users", followedUserIds.size());
        LogHelper.logBundle("MyProfile", bundle);
    }
}
