/*
 * Holds the refund amount of an order as a single string, filled from JSON and parceled as that
 * one string.
 */
package com.elletor.android.inbox.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A refund on an order shown in a message; the amount stays the String received.
 */
public class OrderRefund implements Parcelable {

  /**
   * No parsing is done here, so any format received passes through unchanged.
   */
  private String amount;

  public OrderRefund() { }

  protected OrderRefund(Parcel in) {
    this.amount = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.amount);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<OrderRefund> CREATOR = new Creator<OrderRefund>() {
    @Override
    public OrderRefund createFromParcel(Parcel in) {
      return new OrderRefund(in);
    }

    @Override
    public OrderRefund[] newArray(int size) {
      return new OrderRefund[size];
    }
  };

  public String getAmount() {
    return amount;
  }
}
