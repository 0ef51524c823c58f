/*
 * Models a user profile, with Gson field mappings for the server's JSON and Parcelable support for
 * passing it between components. The Parcel constructor and writeToParcel keep one field order;
 * the avatar goes through writeParcelable and the liked products through writeTypedList. Helper
 * methods derive display values: getDefaultName chooses the name or the username, hasAvatar and
 * getAvatarThumbnailUrl guard against a missing avatar, and getFollowerCountLabel formats the
 * follower count as a plural string.
 */
package com.elletor.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.R;

import java.util.ArrayList;

public class User implements Parcelable {

    private String id;

    private String name;

    private String username;

    private String email;

    private ElletorImage avatar;

    /**
     * Gson fills bio from the JSON key short_bio; link and likedProducts likewise come from url
     * and products.
     */
    @SerializedName("short_bio")
    private String bio;

    @SerializedName("url")
    private String link;

    private int follows;

    private int likes;

    /**
     * Filled from user_follows and user_followers; userFollowers also drives
     * getFollowerCountLabel.
     */
    @SerializedName("user_follows")
    private int userFollows;

    @SerializedName("user_followers")
    private int userFollowers;

    @SerializedName("products")
    private ArrayList<Product> likedProducts;

    public User() {
    }

    public User(String id) {
        this.id = id;
    }

    public User(String id, String username, String name) {
        this.id = id;
        this.username = username;
        this.name = name;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them.
     */
    protected User(Parcel in) {
        id = in.readString();
        name = in.readString();
        username = in.readString();
        email = in.readString();
        // The ElletorImage class loader resolves the class name that writeParcelable stored,
        // including an ElletorImage subclass.
        avatar = in.readParcelable(ElletorImage.class.getClassLoader());
        bio = in.readString();
        link = in.readString();
        follows = in.readInt();
        likes = in.readInt();
        userFollows = in.readInt();
        userFollowers = in.readInt();
        // Product.CREATOR rebuilds each element, and a list written as null comes back null.
        likedProducts = in.createTypedArrayList(Product.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(username);
        dest.writeString(email);
        dest.writeParcelable(avatar, flags);
        dest.writeString(bio);
        dest.writeString(link);
        dest.writeInt(follows);
        dest.writeInt(likes);
        dest.writeInt(userFollows);
        dest.writeInt(userFollowers);
        dest.writeTypedList(likedProducts);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean hasName() {
        // Null and "" both count as no name.
        return !TextUtils.isEmpty(name);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Falls back to the username when there is no name.
     */
    public String getDefaultName() {
        // E.g. name "" with username "shop1" gives "shop1"; with neither set, the username is
        // returned even when it is null.
        return hasName() ? name : username;
    }

    public String getEmail() {
        return email;
    }

    public ElletorImage getAvatar() {
        return avatar;
    }

    public boolean hasAvatar() {
        // An avatar object without a URL also counts as no avatar.
        return avatar != null && avatar.hasUrl();
    }

    public String getAvatarThumbnailUrl() {
        // Null whenever hasAvatar is false, so callers must handle a missing thumbnail.
        return hasAvatar() ? avatar.getUrl(142) : null;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getFollows() {
        return follows;
    }

    public void setFollows(int follows) {
        this.follows = follows;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getUserFollows() {
        return userFollows;
    }

    public void setUserFollows(int userFollows) {
        this.userFollows = userFollows;
    }

    public int getUserFollowers() {
        return userFollowers;
    }

    public ArrayList<Product> getLikedProducts() {
        return likedProducts;
    }

    public void setLikedProducts(ArrayList<Product> likedProducts) {
        this.likedProducts = likedProducts;
    }

    public boolean hasLikedProducts() {
        // False for both a null list and an empty one.
        return likedProducts != null && !likedProducts.isEmpty();
    }

    public String getFollowerCountLabel(Context context) {
        // userFollowers is passed twice, once to choose the locale's plural form and once as the
        // format argument; e.g. in English, 1 picks the "one" quantity and 5 the "other", each
        // showing its own number.
        return context.getResources().getQuantityString(R.plurals.label_follower_count, userFollowers, userFollowers);
    }
}
