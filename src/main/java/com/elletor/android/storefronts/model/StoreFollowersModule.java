/*
 * Holds a preview list of a store's followers and each follower's liked products. fetchData asks
 * StorefrontManager for RelatedStoresModule.COUNT followers, and the list arrives through
 * setFollowers. setFollowersProducts then attaches products to the matching user. The stored total
 * decides whether a view-all option applies.
 */
package com.elletor.android.storefronts.model;

import android.content.Context;

import com.elletor.android.model.Product;
import com.elletor.android.model.User;
import com.elletor.android.storefronts.StorefrontManager;

import java.util.ArrayList;

public class StoreFollowersModule extends StorefrontModule {

    private ArrayList<User> followersList;
    private int followersCount;

    public StoreFollowersModule(String storeId, int followerCount) {
        super("Followers", storeId);
        // With a -1 argument followersCount stays at 0, so showViewAll returns false until
        // setFollowersCount supplies a total.
        if (followerCount != -1) {
            this.followersCount = followerCount;
        }
    }

    @Override
    public void fetchData(Context context, boolean force) {
        fetchFollowers(context, force);
    }

    private void fetchFollowers(Context context, boolean force) {
        // Force does not bypass this check: once a list is set no request is made, and force only
        // reaches the manager on the first request.
        if (followersList == null) {
            // Fetch followers
            StorefrontManager.get().getStoreFollowers(context, storeId, RelatedStoresModule.COUNT,
                                                      force);
        }
    }

    public ArrayList<User> getFollowers() {
        return followersList;
    }

    public void setFollowersCount(int followersCount){
        this.followersCount = followersCount;
    }

    public void setFollowers(ArrayList<User> followers) {
        this.followersList = followers;
    }

    public void setFollowersProducts(String followerUserId, ArrayList<Product> products) {
        if (followersList != null) {
            for (User user : followersList) {
                // Only the first user with a matching id is updated; an unknown id or a null list
                // changes nothing.
                if (user.getId().equals(followerUserId)) {
                    user.setLikedProducts(products);
                    break;
                }
            }
        }
    }

    @Override
    public boolean show() {
        return followersList != null && !followersList.isEmpty();
    }

    public boolean showViewAll() {
        // With COUNT at 3, a total of 4 or more returns true and 3 or fewer returns false.
        return followersCount > RelatedStoresModule.COUNT;
    }

}
