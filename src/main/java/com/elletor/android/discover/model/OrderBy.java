/*
 * Describes a sort option: a key, a field to sort by, a direction string and an int id. All four
 * are set in the constructor and none has a setter. The Parcel constructor reads them in the order
 * writeToParcel writes them.
 */
package com.elletor.android.discover.model;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderBy implements Parcelable {
    private String key;
    private String orderBy;
    private String order;
    private int resId;

    public OrderBy(String key, String orderBy, String order, int resId) {
        this.key = key;
        this.orderBy = orderBy;
        this.order = order;
        this.resId = resId;
    }

    protected OrderBy(Parcel in) {
        key = in.readString();
        orderBy = in.readString();
        order = in.readString();
        resId = in.readInt();
    }

    public String getKey() {
        return key;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public String getOrder() {
        return order;
    }

    public int getResId() {
        return resId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is key, orderBy, order, resId, and the Parcel constructor must match it. The first
        // three are all strings, so swapping any two of them would exchange their values without
        // an error.
        dest.writeString(key);
        dest.writeString(orderBy);
        dest.writeString(order);
        dest.writeInt(resId);
    }

    public static final Parcelable.Creator<OrderBy> CREATOR = new Parcelable.Creator<OrderBy>() {
        @Override
        public OrderBy createFromParcel(Parcel source) {
            return new OrderBy(source);
        }

        @Override
        public OrderBy[] newArray(int size) {
            return new OrderBy[size];
        }
    };
}
