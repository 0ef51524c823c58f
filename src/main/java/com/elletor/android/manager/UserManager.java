/*
 * Holds the signed-in user's data in memory (the Me summary, the PrivateUser profile, private
 * stores by id and one address) and mirrors the first three into Snappy so they survive restarts.
 * Getters reload a field from Snappy when it is empty, and setters change the field and then write
 * it back. Network fetches run in order: fetchMe saves Me, then fetchUserInfo requests the private
 * user and each store, and every successful response posts USER_UPDATED on the bus. signout clears
 * this state, other managers and stored keys, then restarts at the home screen. Snappy.init must
 * have run first, since the constructor reads from Snappy.get().
 */
package com.elletor.android.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elletor.android.BaseDrawerActivity;
import com.elletor.android.HomeActivity;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.UserApiHelper;
import com.elletor.android.api.event.UserAddressEvent;
import com.elletor.android.consumer.manager.CartManager;
import com.elletor.android.consumer.manager.CollectionManager;
import com.elletor.android.discover.NewForYouManager;
import com.elletor.android.gcm.GcmHelper;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.inbox.InboxManager;
import com.elletor.android.inbox.PusherService;
import com.elletor.android.insight.InsightTrackerManager;
import com.elletor.android.merchant.api.MerchantApiHelper;
import com.elletor.android.merchant.api.event.PrivateStoreEvent;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.model.Address;
import com.elletor.android.model.Me;
import com.elletor.android.model.PrivateUser;
import com.elletor.android.model.UserAddress;
import com.elletor.android.ui.dialog.RateDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserManager {

    private static final String SHOPPER_WELCOME = "SHOPPER_WELCOME";
    private static final String IS_FIRST_TIME = "IS_FIRST_TIME";
    private static final String SNAPPY_ME = "SNAPPY_ME";
    private static final String SNAPPY_PRIVATE_USER = "SNAPPY_PRIVATE_USER";
    private static final String SNAPPY_PRIVATE_STORES_LIST = "SNAPPY_PRIVATE_STORES_LIST";
    /**
     * Each store is saved under this prefix plus its id, e.g. "SNAPPY_PRIVATE_STORE:42", while
     * SNAPPY_PRIVATE_STORES_LIST holds the array of ids used to find them again.
     */
    private static final String SNAPPY_PRIVATE_STORE_PREFIX = "SNAPPY_PRIVATE_STORE:";
    private static final String DEFAULT_ADDRESS_INDEX_KEY = "DEFAULT_ADDRESS_INDEX_KEY";
    private static final String ADDRESSES_KEY = "ADDRESSES_KEY";

    private Me me;
    private PrivateUser privateUser;
    /**
     * Keyed by store id. Loading from Snappy happens again whenever the map is empty.
     */
    private HashMap<String, PrivateStore> privateStores = new HashMap<>();
    /**
     * Posted on the bus after Me, the private user or a private store changes.
     */
    public static final String USER_UPDATED = "USER_UPDATED";
    private static UserManager instance;
    private Gson gson;
    /**
     * Kept only in memory: it is never written to Snappy and is lost on restart or signout.
     */
    private UserAddress userAddress;

    /**
     * Loads any saved Me at once, so methods that read me directly see the stored user.
     */
    private UserManager() {
        getMeFromSnappy();
    }

    private Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    public static UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    /**
     * Defaults to true, so the splash shows on a fresh install until disableLoginSplash stores
     * false.
     */
    public boolean shouldShowLoginSplash(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(IS_FIRST_TIME, true);
    }

    public void disableLoginSplash(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(IS_FIRST_TIME, false).apply();
    }

    public boolean shouldShowShopperWelcome (Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(SHOPPER_WELCOME, true);
    }

    public void disableShopperWelcome(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(SHOPPER_WELCOME, false).apply();
    }

    /**
     * Order matters: stored user data and other caches are cleared before the config refresh and
     * the restart. NEW_TASK is needed to start an activity from an application context, and
     * CLEAR_TASK drops the existing back stack so no screen of the old session remains.
     */
    public static void signout(Context appContext) {
        UserManager.getInstance().getMeFromSnappy();
        InboxManager.getInstance().clearCache();
        MerchantStoreManager.clearCache(appContext);
        UserManager.getInstance().eraseUserInfo(appContext);
        LoginManager.getInstance().logOut();
        ConfigManager.getInstance().updateConfig(appContext);
        BaseDrawerActivity.clearStartPage(appContext);
        Intent homeActivity = new Intent(appContext, HomeActivity.class);
        homeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        appContext.startActivity(homeActivity);
        PusherService.stop();
    }

    /**
     * Needed because cachePrivateStores rewrites only the ids still present and never deletes a
     * removed store's own key; that key is removed explicitly at the end.
     */
    public void eraseStoreInfo(String storeId) {
        if(privateStores!=null){
            privateStores.remove(storeId);
            cachePrivateStores(privateStores);
        }
        if(me!=null){
            ArrayList<Me.StorePreview> privateStore = me.getStores();
            // Removing through the iterator avoids a ConcurrentModificationException while looping
            // over the list.
            Iterator<Me.StorePreview> iterator = privateStore.iterator();
            while (iterator.hasNext()) {
                Me.StorePreview pStore = iterator.next();
                if(pStore.getId().equals(storeId)){
                    iterator.remove();
                }
            }
            cacheMe(me);
        }
        Snappy.get().remove(SNAPPY_PRIVATE_STORE_PREFIX + storeId);
    }

    /**
     * Also clears app-wide helpers, other managers and preference keys, sharing one editor with
     * the cart and rate-dialog helpers.
     */
    private void eraseUserInfo(Context context) {
        GcmHelper.erasePushToken(context);
        MixpanelHelper.trackSignout(context);
        InsightTrackerManager.get().signout(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("TOKEN_KEY").apply();
        // Reset to an empty map rather than null, so later puts and lookups still work.
        privateStores = new HashMap<>();
        privateUser = null;
        me = null;
        userAddress = null;
        MyProfileManager.get().clear();
        CartManager.getInstance().clear();
        CartManager.getInstance().clearCartTokens(editor);
        NewForYouManager.getInstance().clear();
        RateDialogFragment.clearEvents(editor);
        CollectionManager.getInstance().clear();
        RecentlyViewedManager.get().clear();
        Snappy.get().remove(SNAPPY_ME);
        Snappy.get().remove(SNAPPY_PRIVATE_USER);
        // The id list is read before its key is deleted, since it is the only record of which
        // per-store keys exist.
        String[] ids = Snappy.get().retrieve(SNAPPY_PRIVATE_STORES_LIST, String.class);
        if(ids!=null){
            for(String id : ids){
                Snappy.get().remove(SNAPPY_PRIVATE_STORE_PREFIX + id);
            }
        }
        Snappy.get().remove(SNAPPY_PRIVATE_STORES_LIST);
    }

    /**
     * These counter updates apply only to a private user already in memory; they do nothing if it
     * was never loaded and write each change to Snappy at once.
     */
    void decreaseFollowsByOne() {
        if (privateUser != null) {
            privateUser.setFollows(privateUser.getFollows() - 1);
            cachePrivateUser(privateUser);
        }
    }

    void decreaseLikesByOne() {
        if (privateUser != null) {
            privateUser.setLikes(privateUser.getLikes() - 1);
            cachePrivateUser(privateUser);
        }
    }

    void decreaseUserFollowingByOne() {
        if (privateUser != null) {
            privateUser.setUserFollows(privateUser.getUserFollows() - 1);
            cachePrivateUser(privateUser);
        }
    }

    void increaseFollowsByOne() {
        if (privateUser != null) {
            privateUser.setFollows(privateUser.getFollows() + 1);
            cachePrivateUser(privateUser);
        }
    }

    void increaseLikesByOne() {
        if (privateUser != null) {
            privateUser.setLikes(privateUser.getLikes() + 1);
            cachePrivateUser(privateUser);
        }
    }

    void increaseUserFollowingByOne() {
        if (privateUser != null) {
            privateUser.setUserFollows(privateUser.getUserFollows() + 1);
            cachePrivateUser(privateUser);
        }
    }

    public void setMe(Me me) {
        this.me = me;
        cacheMe(this.me);
    }

    /**
     * Replaces any store with the same id, rewrites the whole saved set, then posts a
     * PrivateStoreEvent carrying the new store.
     */
    public void privateStoreWasUpdated(PrivateStore privateStore) {
        privateStores.put(privateStore.getId(), privateStore);
        cachePrivateStores(privateStores);
        BusProvider.getInstance().post(new PrivateStoreEvent(privateStore));
    }

    /**
     * Sets the version on the in-memory Me only and returns its user preview; null when no Me is
     * loaded.
     */
    public Me.UserPreview updateUserWithTos() {
        if (me != null) {
            me.setTosVersion(3);
            return me.getUser();
        }
        return null;
    }

    /**
     * Does nothing without a loaded Me; otherwise the store is added both to Me's previews and to
     * the private store map before both are saved.
     */
    void updateUserWithNewStore(PrivateStore privateStore) {
        if (me != null) {
            me.addStore(privateStore);
            if(privateStores==null){
                privateStores = new HashMap<>();
            }
            privateStores.put(privateStore.getId(), privateStore);
            cachePrivateStores(privateStores);
            cacheMe(me);
            BusProvider.getInstance().post(USER_UPDATED);
        }
    }

    /**
     * Me must be loaded, as it is used without a check. Me keeps only name and username; bio and
     * link go to the private user, and the return value is null when that user is not loaded.
     */
    public PrivateUser updateUser(String newName, String newUsername, String newBio, String newLink) {
        me.getUser().setName(newName);
        me.getUser().setUsername(newUsername);
        if (privateUser != null) {
            privateUser.setName(newName);
            privateUser.setUsername(newUsername);
            privateUser.setBio(newBio);
            privateUser.setLink(newLink);
        }
        cacheMe(me);
        cachePrivateUser(privateUser);
        BusProvider.getInstance().post(USER_UPDATED);
        return privateUser;
    }

    /**
     * Same as the four-argument version but leaves bio and link untouched.
     */
    public PrivateUser updateUser(String newName, String newUsername) {
        me.getUser().setName(newName);
        me.getUser().setUsername(newUsername);
        if (privateUser != null) {
            privateUser.setName(newName);
            privateUser.setUsername(newUsername);
        }
        cacheMe(me);
        cachePrivateUser(privateUser);
        BusProvider.getInstance().post(USER_UPDATED);
        return privateUser;
    }

    /**
     * Reloads from Snappy first, so this is true after a restart if a Me was saved.
     */
    public boolean hasUser() {
        getMeFromSnappy();
        return me != null && me.getUser() != null;
    }

    public boolean hasStores() {
        getMeFromSnappy();
        return me != null && me.getStores() != null && !me.getStores().isEmpty();
    }

    /**
     * Exact match; isUser below ignores case, so "AbC" against "abc" gives false here and true
     * there.
     */
    public boolean isMyself(String id) {
        return hasUser() && me.getUser().getId().equals(id);
    }

    public boolean isUser(String userId) {
        return hasUser() && me.getUser().getId().equalsIgnoreCase(userId);
    }

    /**
     * Reads only the in-memory Me, with no reload from Snappy; false when no Me or no stores.
     */
    public boolean currentUserIsStorekeeperOfStore(String storeId){
        if(me!=null){
            ArrayList<Me.StorePreview> stores = me.getStores();
            if(stores!=null) {
                for (Me.StorePreview privateStore : stores) {
                    if(privateStore.getId().equals(storeId)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public PrivateUser getPrivateUser() {
        getPrivateUserFromSnappy();
        return privateUser;
    }

    public Me getMe() {
        getMeFromSnappy();
        return me;
    }

    /**
     * Null for an id that is neither in memory nor listed in Snappy.
     */
    public PrivateStore getPrivateStore(String storeId) {
        getPrivateStoresFromSnappy();
        return privateStores == null ? null : privateStores.get(storeId);
    }

    /**
     * Callbacks hold the application context rather than the caller's, which may be an activity.
     */
    public void fetchMe(final Context context) {
        final Context applicationContext = context.getApplicationContext();
        UserApiHelper.getMe(context, new Callback<Me>() {
            @Override
            public void success(Me user, Response response) {
                setMe(user);
                // Starts the private user and store requests; each sends its own USER_UPDATED when
                // it completes, after the one posted here.
                fetchUserInfo(applicationContext);
                BusProvider.getInstance().post(USER_UPDATED);
            }

            @Override
            public void failure(RetrofitError error) {
                // A 403 or 404 for the current user signs out; other failures are only logged.
                if (error != null && error.getResponse() != null
                        && (error.getResponse().getStatus() == 403 || error.getResponse().getStatus() == 404)) {
                    signout(applicationContext);
                }
                LogHelper.logError("Error", error.getMessage());
            }
        });
    }

    /**
     * Precondition: Me must be set, usually by fetchMe's success callback, or this throws
     * IllegalStateException.
     */
    public void fetchUserInfo(Context applicationContext) {
        if (me == null) {
            throw new IllegalStateException("Fetch Me first");
        }
        fetchPrivateUser(applicationContext, me.getUser());
        fetchPrivateStores(applicationContext, me.getStores());
    }

    private void fetchPrivateStores(Context applicationContext, ArrayList<Me.StorePreview> storesPreview) {
        // One request per store preview; each success merges its store and rewrites the full saved
        // set, while failures are ignored and leave any cached copy.
        for (Me.StorePreview store : storesPreview) {
            MerchantApiHelper.getPrivateStore(applicationContext, store.getId(), new Callback<PrivateStore>() {
                @Override
                public void success(PrivateStore privateStore, Response response) {
                    privateStores.put(privateStore.getId(), privateStore);
                    cachePrivateStores(privateStores);
                    BusProvider.getInstance().post(USER_UPDATED);
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
    }

    private void fetchPrivateUser(Context applicationContext, Me.UserPreview userPreview) {
        UserApiHelper.getPrivateUser(applicationContext, userPreview.getId(), new Callback<PrivateUser>() {
            @Override
            public void success(PrivateUser pUser, Response response) {
                privateUser = pUser;
                cachePrivateUser(privateUser);
                BusProvider.getInstance().post(USER_UPDATED);
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    private void getMeFromSnappy() {
        if (me == null ) {
            me =  Snappy.get().retrieveObject(SNAPPY_ME, Me.class);
        }
    }

    private void getPrivateUserFromSnappy() {
        if (privateUser == null) {
            privateUser = Snappy.get().retrieveObject(SNAPPY_PRIVATE_USER, PrivateUser.class);
        }
    }

    private void getPrivateStoresFromSnappy() {
        // Only ids in the saved list are loaded, and an id whose store object is missing is
        // skipped.
        if (privateStores == null || privateStores.isEmpty()) {
            privateStores = new HashMap<>();
            String[] ids = Snappy.get().retrieve(SNAPPY_PRIVATE_STORES_LIST, String.class);
            if (ids != null) {
                for (String id : ids) {
                    String key = SNAPPY_PRIVATE_STORE_PREFIX + id;
                    PrivateStore privateStore = Snappy.get().retrieveObject(key, PrivateStore.class);
                    if (privateStore != null) {
                        privateStores.put(id, privateStore);
                    }
                }
            }
        }
    }

    /**
     * A null argument is ignored, so the previously saved value stays in Snappy.
     */
    private void cacheMe(Me me) {
        if (me != null) {
            Snappy.get().saveObject(SNAPPY_ME, me);
        }
    }

    private void cachePrivateUser(PrivateUser privateUser) {
        if (privateUser != null) {
            Snappy.get().saveObject(SNAPPY_PRIVATE_USER, privateUser);
        }
    }

    /**
     * Writes the id list first, then every store; for stores "a" and "b" that is the list
     * ["a","b"] plus the keys "SNAPPY_PRIVATE_STORE:a" and "SNAPPY_PRIVATE_STORE:b".
     */
    private void cachePrivateStores(HashMap<String, PrivateStore> privateStores) {
        if (privateStores != null) {
            String[] keys = privateStores.keySet().toArray(new String[privateStores.keySet().size()]);
            Snappy.get().save(SNAPPY_PRIVATE_STORES_LIST, keys);
            for (String storeId : privateStores.keySet()) {
                String key = SNAPPY_PRIVATE_STORE_PREFIX + storeId;
                Snappy.get().saveObject(key, privateStores.get(storeId));
            }
        }
    }

    /**
     * Reads an address list saved as JSON in preferences; returns null when the key is absent or
     * the list is empty, otherwise the entry at the saved default index, which is 0 if none was
     * stored.
     */
    public Address getDeprecatedAddress(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<Address> addresses;
        if (preferences.contains(ADDRESSES_KEY)) {
            String storedAddresses = preferences.getString(ADDRESSES_KEY, "");
            addresses = getGson().fromJson(storedAddresses, new TypeToken<List<Address>>() {
            }.getType());
        } else {
            addresses = new ArrayList<>();
        }

        if (addresses.isEmpty()) {
            return null;
        } else {
            int defaultAddressIndex = preferences.getInt(DEFAULT_ADDRESS_INDEX_KEY, 0);
            return addresses.get(defaultAddressIndex);
        }
    }

    /**
     * Removes only the address list; the default index key stays.
     */
    public void clearDeprecatedAddresses(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().remove(ADDRESSES_KEY).apply();
    }

    public UserAddress getUserAddress() {
        return userAddress;
    }

    public void saveUserAddress(UserAddress address) {
        userAddress = address;
    }

    public void updateUserAddress(Context context, UserAddress newAddress) {
        // On success the server's returned address replaces the local one before the event is
        // posted; failure posts a UserAddressEvent built with false.
        UserApiHelper.updateAddress(context, newAddress, new Callback<UserAddress>() {
            @Override
            public void success(UserAddress userAddress, Response response) {
                saveUserAddress(userAddress);
                BusProvider.getInstance().post(new UserAddressEvent(userAddress));
            }

            @Override
            public void failure(RetrofitError error) {
                BusProvider.getInstance().post(new UserAddressEvent(false));
            }
        });
    }

    public void addUserAddress(Context context, UserAddress newAddress) {
        // Same handling as updateUserAddress, but for creating a new address on the server.
        UserApiHelper.addAddress(context, newAddress, new Callback<UserAddress>() {
            @Override
            public void success(UserAddress userAddress, Response response) {
                saveUserAddress(userAddress);
                BusProvider.getInstance().post(new UserAddressEvent(userAddress));
            }

            @Override
            public void failure(RetrofitError error) {
                BusProvider.getInstance().post(new UserAddressEvent(false));
            }
        });
    }

    public void fetchAddressOnFile(Context context) {
        UserApiHelper.getAddresses(context, new Callback<ArrayList<UserAddress>>() {
            @Override
            public void success(ArrayList<UserAddress> userAddresses, Response response) {
                // Only the first address returned is kept, and the bus receives the UserAddress
                // itself rather than a UserAddressEvent; an empty list or a failure changes
                // nothing.
                if (userAddresses != null && !userAddresses.isEmpty()) {
                    saveUserAddress(userAddresses.get(0));
                    BusProvider.getInstance().post(userAddress);
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    public void deleteAddressOnFile(Context context, UserAddress address) {
        UserApiHelper.deleteAddress(context, address.getId(), new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                // The local address is cleared whichever address was deleted. The event's second
                // argument is true here and false in the failure branch.
                userAddress = null;
                BusProvider.getInstance().post(new UserAddressEvent(true, true));
            }

            @Override
            public void failure(RetrofitError error) {
                BusProvider.getInstance().post(new UserAddressEvent(true, false));
            }
        });
    }
}
