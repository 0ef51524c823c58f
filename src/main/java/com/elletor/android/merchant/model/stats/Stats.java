/*
 * Holds a snapshot of store statistics: a creation time string, a day count and four Stat values.
 * The snapshot can be passed through a Parcel. writeToParcel and readFromParcel must handle the
 * fields in the same order. The Parcel constructor and CREATOR both rebuild an instance by
 * delegating to readFromParcel.
 */
package com.elletor.android.merchant.model.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Stats implements Parcelable {
    @SuppressWarnings({"unused"})
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<Stats>() {
        @Override
        public Stats createFromParcel(Parcel in) {
            return new Stats(in);
        }

        @Override
        public Stats[] newArray(int size) {
            return new Stats[size];
        }
    };
    private String createdAt;
    private int days;
    private Stat followers;
    private Stat orders;
    private Stat visits;
    /**
     * Gson takes this field's JSON key from the annotation instead of from the field name.
     */
    @SerializedName("marketplace_visits")
    private Stat marketplaceVisits;

    public Stats() {

    }

    /**
     * Leaves all field setup to readFromParcel so that subclasses can override the read.
     */
    public Stats(Parcel in) {
        readFromParcel(in);
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public Stat getFollowers() {
        return followers;
    }

    public void setFollowers(Stat followers) {
        this.followers = followers;
    }

    public Stat getOrders() {
        return orders;
    }

    public void setOrders(Stat orders) {
        this.orders = orders;
    }

    public Stat getVisits() {
        return visits;
    }

    public Stat getMarketplaceVisits() {
        return marketplaceVisits;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(createdAt);
        parcel.writeInt(days);
        // Each Stat is written with flags 0, and a null Stat is written as null. The four writes
        // must stay in the order readFromParcel reads them.
        parcel.writeParcelable(followers, 0);
        parcel.writeParcelable(orders, 0);
        parcel.writeParcelable(visits, 0);
        parcel.writeParcelable(marketplaceVisits, 0);
    }

    protected void readFromParcel(Parcel in) {
        createdAt = in.readString();
        days = in.readInt();
        // Stat's class loader lets readParcelable locate Stat's CREATOR. A null written for a Stat
        // is read back as null.
        followers = in.readParcelable(Stat.class.getClassLoader());
        orders = in.readParcelable(Stat.class.getClassLoader());
        visits = in.readParcelable(Stat.class.getClassLoader());
        marketplaceVisits = in.readParcelable(Stat.class.getClassLoader());
    }
}
