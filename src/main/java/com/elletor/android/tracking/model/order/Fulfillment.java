/*
 * Holds one shipment record of an order, with its tracking number, tracking status, tracking id
 * and shipping company, filled by Gson from snake_case JSON keys and passed between Android
 * components as a Parcelable. All fields are strings read back through getters. Only
 * trackingStatus can be changed after loading, and writeToParcel includes it, so a changed status
 * survives parceling. The two status constants are not read anywhere in this class.
 */
package com.elletor.android.tracking.model.order;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Fulfillment implements Parcelable {

    public static final String STATUS_FULFILLED = "fulfilled";
    public static final String STATUS_UNFULFILLED = "unfulfilled";

    private String id;
    @SerializedName("order_id")
    private String orderId;
    @SerializedName("modified_at")
    private String modifiedAt;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("tracking_number")
    private String trackingNumber;
    @SerializedName("tracking_status")
    private String trackingStatus;
    @SerializedName("tracking_id")
    private String trackingId;
    @SerializedName("shipping_company")
    private String shippingCompany;

    public Fulfillment() {
    }

    /**
     * Reads the eight strings in the same order writeToParcel writes them; the two methods must
     * change together.
     */
    protected Fulfillment(Parcel in) {
        id = in.readString();
        orderId = in.readString();
        modifiedAt = in.readString();
        createdAt = in.readString();
        trackingNumber = in.readString();
        trackingStatus = in.readString();
        trackingId = in.readString();
        shippingCompany = in.readString();
    }

    public String getId() {
        return id;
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

    public String getTrackingNumber() {
        return trackingNumber;
    }

    public String getTrackingStatus() {
        return trackingStatus;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public String getShippingCompany() {
        return shippingCompany;
    }

    /**
     * Only changes this in-memory object; nothing here sends the new status anywhere.
     */
    public void setTrackingStatus(String trackingStatus) {
        this.trackingStatus = trackingStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(orderId);
        dest.writeString(modifiedAt);
        dest.writeString(createdAt);
        dest.writeString(trackingNumber);
        dest.writeString(trackingStatus);
        dest.writeString(trackingId);
        dest.writeString(shippingCompany);
    }

    /**
     * Android uses CREATOR to rebuild instances, and arrays of them, from a Parcel through the
     * protected constructor.
     */
    public static final Parcelable.Creator<Fulfillment> CREATOR = new Parcelable.Creator<Fulfillment>() {
        public Fulfillment createFromParcel(Parcel source) {
            return new Fulfillment(source);
        }

        public Fulfillment[] newArray(int size) {
            return new Fulfillment[size];
        }
    };
}
