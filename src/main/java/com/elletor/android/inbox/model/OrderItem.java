/*
 * Holds one order line with title, quantity and image, parceled as title, quantity, image; the
 * Parcel constructor reads them in that same order.
 */
package com.elletor.android.inbox.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One line of an order shown in a message.
 */
public class OrderItem implements Parcelable {

  private String title;
  /**
   * A plain int, so it reads as 0 when the JSON omits it.
   */
  private int quantity;
  private Image image;

  public OrderItem() { }

  protected OrderItem(Parcel in) {
    this.title = in.readString();
    this.quantity = in.readInt();
    // A missing image is written as null and read back as null.
    this.image = in.readParcelable(Image.class.getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.title);
    dest.writeInt(this.quantity);
    dest.writeParcelable(this.image, flags);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<OrderItem> CREATOR = new Creator<OrderItem>() {
    @Override
    public OrderItem createFromParcel(Parcel in) {
      return new OrderItem(in);
    }

    @Override
    public OrderItem[] newArray(int size) {
      return new OrderItem[size];
    }
  };

  public String getTitle() {
    return title;
  }

  public int getQuantity() {
    return quantity;
  }

  public Image getImage() {
    return image;
  }
}
