/*
 * Fetches a user's profile data through UserApiHelper: the user record, followed stores, liked
 * products, followers and following. Most requests come in two forms: one passes the caller's
 * Callback straight through, and the other builds its own callback and posts the outcome on the
 * shared BusProvider bus, where registered subscribers such as the profile fragments receive it.
 * Bus events carry the userId so a subscriber can match a result to the profile it shows. All
 * callers share one lazily created instance reached through get().
 */
package com.elletor.android.profile;

import android.content.Context;
import android.text.TextUtils;

import com.elletor.android.api.BusProvider;
import com.elletor.android.api.UserApiHelper;
import com.elletor.android.api.event.FollowsEvent;
import com.elletor.android.api.event.LikesEvent;
import com.elletor.android.api.event.UsersEvent;
import com.elletor.android.model.Product;
import com.elletor.android.model.Store;
import com.elletor.android.model.User;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileManager {
    /**
     * Page size sent with the followed-stores and likes requests. The followers and following
     * calls don't pass a page size.
     */
    private static final int PAGE_COUNT = 20;
    private static ProfileManager instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ProfileManager get() {
        if (instance == null) instance = new ProfileManager();
        return instance;
    }

    /**
     * Posts the User object itself on the bus, not a wrapper event. A null body or a failure posts
     * nothing, so subscribers to User hear only of successful fetches.
     */
    public void getUser(String userId) {
        UserApiHelper.getUser(userId, new Callback<User>() {

            @Override
            public void success(User user, Response response) {
                if (user != null) {
                    BusProvider.getInstance().post(user);
                }
            }

            @Override
            public void failure(RetrofitError error) { }
        });
    }

    /**
     * Get a user's followed stores
     * @param context
     * @param userId
     * @param page
     * @param cb
     */
    public void getUserFollowedStores(final Context context, String userId, int page, Callback<ArrayList<Store>> cb) {
        // Callers choose only the page number because the page size is fixed to PAGE_COUNT. The
        // result goes to cb and is not posted on the bus.
        UserApiHelper.getUserFollowedStores(context, userId, page, PAGE_COUNT, cb);
    }

    /**
     * Get a user's followed stores and fire a FollowsEvent with the result.
     * @param context
     * @param userId
     * @param page
     */
    public void getUserFollowedStores(final Context context, final String userId, int page) {
        Context appContext = context.getApplicationContext();

        UserApiHelper.getUserFollowedStores(context, userId, page, PAGE_COUNT, new Callback<ArrayList<Store>>() {
            @Override
            public void success(ArrayList<Store> stores, Response response) {
                // A null body is reported with the same false flag as a failure, but without an
                // error object.
                if (stores == null) {
                    BusProvider.getInstance().post(new FollowsEvent(userId, false));
                } else {
                    BusProvider.getInstance().post(new FollowsEvent(userId, stores));
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                BusProvider.getInstance().post(new FollowsEvent(userId, false, retrofitError));
            }
        });
    }

    /**
     * Get user likes
     * @param context
     * @param userId
     * @param count
     * @param cb
     */
    public void getUserLikes(Context context, String userId, int count, Callback<ArrayList<Product>> cb) {
        // Passing null as the last id requests the first page. This overload uses the caller's
        // count instead of PAGE_COUNT.
        UserApiHelper.getUserLikes(context, userId, null, count, cb);
    }

    /**
     * Get user likes
     * @param context
     * @param userId
     * @param lastId
     * @param cb
     */
    public void getUserLikes(Context context, String userId, String lastId, Callback<ArrayList<Product>> cb) {
        // Turns an empty string into null, so "" and null both request the first page. The
        // fragment's paginator starts out with "" as its last id.
        lastId = TextUtils.isEmpty(lastId) ? null : lastId;
        UserApiHelper.getUserLikes(context, userId, lastId, PAGE_COUNT, cb);
    }

    /**
     * Get user likes and fire a LikesEvent with the result.
     * @param context
     * @param userId
     * @param lastId
     */
    public void getUserLikes(Context context, final String userId, String lastId) {
        // Same normalisation as the callback overload. Any other lastId is passed on as the
        // cursor; the fragment sets it to the id of the last product it received.
        lastId = TextUtils.isEmpty(lastId) ? null : lastId;
        context.getApplicationContext();

        UserApiHelper.getUserLikes(context, userId, lastId, PAGE_COUNT, new Callback<ArrayList<Product>>() {

            @Override
            public void success(ArrayList<Product> products, Response response) {
                // A null body gives a LikesEvent with the false flag and no error. A failure gives
                // the same flag plus the RetrofitError.
                if (products == null) {
                    BusProvider.getInstance().post(new LikesEvent(userId, false));
                } else {
                    BusProvider.getInstance().post(new LikesEvent(userId, products));
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                BusProvider.getInstance().post(new LikesEvent(userId, false, retrofitError));
            }
        });
    }

    /**
     * Get user's followers
     * @param context
     * @param userId
     * @param page
     */
    public void getUserFollowers(Context context, final String userId, int page) {
        // Unlike the likes and stores calls, this call passes no page size.
        UserApiHelper.getUserFollowers(context, userId, page, new Callback<ArrayList<User>>() {

            @Override
            public void success(ArrayList<User> userArrayList, Response response) {
                // Posts the list as it arrives, even if it is null. The event is tagged 4875,
                // while getUserFollowing uses 9584, so both kinds of list travel as UsersEvent.
                BusProvider.getInstance().post(new UsersEvent(4875, userId, userArrayList));
            }

            @Override
            public void failure(RetrofitError error) {
                BusProvider.getInstance().post(new UsersEvent(4875, userId, error));
            }
        });
    }

    /**
     * Get user's following
     * @param context
     * @param userId
     * @param page
     */
    public void getUserFollowing(Context context, String userId, int page, Callback<ArrayList<User>> cb) {
        // Hands the result to cb; no bus event is posted.
        UserApiHelper.getUserFollowing(context, userId, page, cb);
    }

    /**
     * Get user's following
     * @param context
     * @param userId
     * @param page
     */
    public void getUserFollowing(Context context, final String userId, int page) {
        context.getApplicationContext();
        UserApiHelper.getUserFollowing(context, userId, page, new Callback<ArrayList<User>>() {

            @Override
            public void success(ArrayList<User> userArrayList, Response response) {
                // Tagged 9584, which separates these events from the followers events tagged 4875.
                BusProvider.getInstance().post(new UsersEvent(9584, userId, userArrayList));
            }

            @Override
            public void failure(RetrofitError error) {
                BusProvider.getInstance().post(new UsersEvent(9584, userId, error));
            }
        });
    }
}
