/*
 * Holds the shipping company and tracking number of an order's fulfillment, filled from JSON and
 * parceled as two strings in a fixed order. The has-checks treat null and empty strings alike, and
 * hasData is true as soon as either value is present.
 */
package com.elletor.android.inbox.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * Shipping details of an order shown in a message.
 */
public class OrderFulfillment implements Parcelable {

  @SerializedName("shipping_company")
  private String shippingCompany;

  @SerializedName("tracking_number")
  private String trackingNumber;

  public OrderFulfillment() { }

  /**
   * Reads company first, then tracking number, the same order writeToParcel uses.
   */
  protected OrderFulfillment(Parcel in) {
    this.shippingCompany = in.readString();
    this.trackingNumber = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.shippingCompany);
    dest.writeString(this.trackingNumber);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<OrderFulfillment> CREATOR = new Creator<OrderFulfillment>() {
    @Override
    public OrderFulfillment createFromParcel(Parcel in) {
      return new OrderFulfillment(in);
    }

    @Override
    public OrderFulfillment[] newArray(int size) {
      return new OrderFulfillment[size];
    }
  };

  public String getShippingCompany() {
    return shippingCompany;
  }

  public String getTrackingNumber() {
    return trackingNumber;
  }

  public boolean hasShippingCompany() {
    return !TextUtils.isEmpty(shippingCompany);
  }

  public boolean hasTrackingNumber() {
    return !TextUtils.isEmpty(trackingNumber);
  }

  /**
   * False only when both values are null or empty; for example, a tracking number without a
   * company still counts as data.
   */
  public boolean hasData() {
    return hasShippingCompany() || hasTrackingNumber();
  }
}
