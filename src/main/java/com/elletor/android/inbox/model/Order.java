/*
 * Holds an order summary from a message's JSON and parcels it field by field in a fixed order. The
 * first item supplies the order's picture: hasFirstImageUrl guards getFirstImageUrl and getColors,
 * so both return null instead of failing when there are no items, the first item has no image, or
 * that image has no url. Item count and item list are kept independently and never checked against
 * each other.
 */
package com.elletor.android.inbox.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Summary of an order carried by an order message: its first items, totals and the latest
 * fulfillment or refund. Amounts stay the Strings received.
 */
public class Order implements Parcelable {

  private String id;
  private String number;
  private String status;
  private String currency;
  private String token;

  @SerializedName("grand_total")
  private String grandTotal;

  /**
   * Both a null list and an empty list count as no items in hasTopItems.
   */
  @SerializedName("top_items")
  private ArrayList<OrderItem> topItems;

  /**
   * A plain int, so it stays 0 when the JSON omits it.
   */
  @SerializedName("total_item_count")
  private int totalItemCount;

  private OrderFulfillment fulfillment;
  private OrderRefund refund;

  public Order() { }

  /**
   * Read order must match writeToParcel field for field.
   */
  protected Order(Parcel in) {
    this.id = in.readString();
    this.number = in.readString();
    this.status = in.readString();
    this.currency = in.readString();
    this.token = in.readString();
    this.grandTotal = in.readString();
    // Pairs with writeTypedList: a null list is written as a marker and comes back as null, not as
    // an empty list.
    this.topItems = in.createTypedArrayList(OrderItem.CREATOR);
    this.totalItemCount = in.readInt();
    this.fulfillment = in.readParcelable(OrderFulfillment.class.getClassLoader());
    this.refund = in.readParcelable(OrderRefund.class.getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.id);
    dest.writeString(this.number);
    dest.writeString(this.status);
    dest.writeString(this.currency);
    dest.writeString(this.token);
    dest.writeString(this.grandTotal);
    dest.writeTypedList(this.topItems);
    dest.writeInt(this.totalItemCount);
    dest.writeParcelable(this.fulfillment, flags);
    dest.writeParcelable(this.refund, flags);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<Order> CREATOR = new Creator<Order>() {
    @Override
    public Order createFromParcel(Parcel in) {
      return new Order(in);
    }

    @Override
    public Order[] newArray(int size) {
      return new Order[size];
    }
  };

  public String getId() {
    return id;
  }

  public String getNumber() {
    return number;
  }

  public String getStatus() {
    return status;
  }

  public String getCurrency() {
    return currency;
  }

  public String getToken() {
    return token;
  }

  /**
   * Only an order with a token can be tracked by the shopper.
   */
  public boolean hasToken() {
    return !TextUtils.isEmpty(token);
  }

  public String getGrandTotal() {
    return grandTotal;
  }

  public ArrayList<OrderItem> getTopItems() {
    return topItems;
  }

  public boolean hasTopItems() {
    return topItems != null && !topItems.isEmpty();
  }

  public int getTotalItemCount() {
    return totalItemCount;
  }

  /**
   * Only the first item is checked; a later item with an image does not make this true.
   */
  public boolean hasFirstImageUrl() {
    return hasTopItems() && topItems.get(0).getImage() != null && topItems.get(0).getImage().hasUrl();
  }

  /**
   * size is passed unchanged to the first image's getUrl; without a usable first image the result
   * is null.
   */
  public String getFirstImageUrl(int size) {
    return hasFirstImageUrl() ? topItems.get(0).getImage().getUrl(size) : null;
  }

  /**
   * The colors of the first item's image, or null when it has none.
   */
  public Colors getColors() {
    // Also null when the first image has a url but no colors.
    return hasFirstImageUrl() && topItems.get(0).getImage().hasColors() ? topItems.get(0).getImage().getColors() : null;
  }

  public OrderFulfillment getFulfillment() {
    return fulfillment;
  }

  public OrderRefund getRefund() {
    return refund;
  }
}
