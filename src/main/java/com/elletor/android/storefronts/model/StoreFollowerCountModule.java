/*
 * Tracks a store's follower total and a short list of follower users for the storefront. fetchData
 * requests as many followers as the storefront_follower_avatar_count resource gives, and the list
 * arrives through setFollowersList. The module shows only when that list is non-empty. The total
 * is kept separately and can be replaced or adjusted in place.
 */
package com.elletor.android.storefronts.model;

import android.content.Context;

import com.elletor.android.R;
import com.elletor.android.model.User;
import com.elletor.android.storefronts.StorefrontManager;

import java.util.ArrayList;

public class StoreFollowerCountModule extends StorefrontModule {

    /**
     * The -1 initializer is always overwritten by the constructor argument.
     */
    private int followersCount = -1;
    private ArrayList<User> followersList;

    public StoreFollowerCountModule(String storeId, int followerCount) {
        super("Follower count", storeId);
        this.followersCount = followerCount;
    }

    public ArrayList<User> getFollowersList() {
        return followersList;
    }

    public void setFollowersList(ArrayList<User> followersList) {
        this.followersList = followersList;
    }

    @Override
    public boolean show() {
        return followersList != null && !followersList.isEmpty();
    }

    @Override
    public void fetchData(Context context, boolean force) {
        fetchFollowers(context, force);
    }

    private void fetchFollowers(Context context, boolean force) {
        // A forced refresh requests again even when a list is already held; the force flag is also
        // passed on to the manager.
        if (followersList == null || force) {
            // Fetch followers
            StorefrontManager.get().getStoreFollowers(context, storeId,
                                                      context.getResources().getInteger(R.integer.storefront_follower_avatar_count),
                                                      force);
        }
    }

    public void setFollowersCount(int followersCount){
        this.followersCount = followersCount;
    }

    public int getFollowersCount(){
        return followersCount;
    }

    /**
     * Adds a signed delta to the current total; for example a total of 10 with increment -1
     * becomes 9.
     */
    public void updateFollowersCount(int increment){
        followersCount+=increment;
    }
}
