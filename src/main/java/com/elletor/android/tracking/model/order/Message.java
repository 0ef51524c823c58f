/*
 * Holds one message tied to a store and an order, with its author id and body text, filled by Gson
 * from snake_case keys and carried between Android components as a Parcelable. It has no setters,
 * so values stay as deserialized or unparceled.
 */
package com.elletor.android.tracking.model.order;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Message implements Parcelable {

    private String id;
    private String body;
    @SerializedName("store_id")
    private String storeId;
    @SerializedName("order_id")
    private String orderId;
    @SerializedName("modified_at")
    private String modifiedAt;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("author_id")
    private String authorId;

    public Message() {
    }

    /**
     * Reads the seven strings in the order writeToParcel writes them; adding a field means adding
     * it at the same position in both methods.
     */
    protected Message(Parcel in) {
        id = in.readString();
        body = in.readString();
        storeId = in.readString();
        orderId = in.readString();
        modifiedAt = in.readString();
        createdAt = in.readString();
        authorId = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getModifiedAt() {
        return modifiedAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getAuthorId() {
        return authorId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(body);
        dest.writeString(storeId);
        dest.writeString(orderId);
        dest.writeString(modifiedAt);
        dest.writeString(createdAt);
        dest.writeString(authorId);
    }

    /**
     * Android calls CREATOR to rebuild a Message from a Parcel, or to size an array of them.
     */
    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
