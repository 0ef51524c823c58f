/*
 * Holds a note tied to an order and a user, deserialized by Gson from snake_case keys and passed
 * around as a Parcelable with no setters. Only the protected Parcel constructor is declared, so
 * other code gets instances through CREATOR or reflective deserialization.
 */
package com.elletor.android.tracking.model.order;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class InternalNote implements Parcelable {

    @SerializedName("order_id")
    private String orderId;
    private String text;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("created_at")
    private String createdAt;
    private String id;

    /**
     * Field order here (orderId, text, userId, createdAt, id) must match writeToParcel, which
     * writes id last.
     */
    protected InternalNote(Parcel in) {
        orderId = in.readString();
        text = in.readString();
        userId = in.readString();
        createdAt = in.readString();
        id = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderId);
        dest.writeString(text);
        dest.writeString(userId);
        dest.writeString(createdAt);
        dest.writeString(id);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getText() {
        return text;
    }

    public String getUserId() {
        return userId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getId() {
        return id;
    }

    public static final Creator<InternalNote> CREATOR = new Creator<InternalNote>() {
        @Override
        public InternalNote createFromParcel(Parcel in) {
            return new InternalNote(in);
        }

        @Override
        public InternalNote[] newArray(int size) {
            return new InternalNote[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
