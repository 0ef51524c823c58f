/*
 * Holds the payload of one message: text, image, product, order, tracking, discount or list, as
 * chosen by the message's type, with shortcut constructors for the text, image, product and
 * discount cases. It travels between components as a Parcel: the text is written as a string and
 * every nested object through writeParcelable, so a null field is written as null and read back as
 * null. hasListItems is the only derived check and looks inside the list object.
 */
package com.elletor.android.inbox.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elletor.android.model.Product;
import com.elletor.android.tracking.model.tracking.Tracking;

/**
 * Payload of a message; which fields are set depends on the message type.
 */
public class MessageData implements Parcelable {

  private String text;
  private Image image;
  private Product product;
  private Order order;
  private Tracking tracking;
  private Discount discount;
  private ListMessage list;

  /**
   * Empty payload: every field stays null until a setter or deserialization fills it.
   */
  public MessageData() { }

  public MessageData(String text) {
    this.text = text;
  }

  public MessageData(Image image) {
    this.image = image;
  }

  public MessageData(Product product) {
    this.product = product;
  }

  public MessageData(Discount discount) {
    this.discount = discount;
  }

  /**
   * Read order must match writeToParcel field for field.
   */
  protected MessageData(Parcel in) {
    this.text = in.readString();
    // Each readParcelable gets the class loader of that field's declared type so the framework can
    // find the type's CREATOR while unmarshalling.
    this.image = in.readParcelable(Image.class.getClassLoader());
    this.product = in.readParcelable(Product.class.getClassLoader());
    this.order = in.readParcelable(Order.class.getClassLoader());
    this.tracking = in.readParcelable(Tracking.class.getClassLoader());
    this.discount = in.readParcelable(Discount.class.getClassLoader());
    this.list = in.readParcelable(ListMessage.class.getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.text);
    dest.writeParcelable(this.image, flags);
    dest.writeParcelable(this.product, flags);
    dest.writeParcelable(this.order, flags);
    dest.writeParcelable(this.tracking, flags);
    dest.writeParcelable(this.discount, flags);
    dest.writeParcelable(this.list, flags);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<MessageData> CREATOR = new Creator<MessageData>() {
    @Override
    public MessageData createFromParcel(Parcel in) {
      return new MessageData(in);
    }

    @Override
    public MessageData[] newArray(int size) {
      return new MessageData[size];
    }
  };

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public Image getImage() {
    return image;
  }

  public void setImage(Image image) {
    this.image = image;
  }

  public Product getProduct() {
    return product;
  }

  public void setProduct(Product product) {
    this.product = product;
  }

  public Order getOrder() {
    return order;
  }

  public Tracking getTracking() {
    return tracking;
  }

  public Discount getDiscount() {
    return discount;
  }

  public void setDiscount(Discount discount) {
    this.discount = discount;
  }

  public ListMessage getList() {
    return list;
  }

  public void setList(ListMessage list) {
    this.list = list;
  }

  /**
   * A list object whose item collection is null or empty counts as no list, so a caller can rely
   * on at least one item whenever this is true.
   */
  public boolean hasListItems() {
    return list != null && list.getItems() != null && !list.getItems().isEmpty();
  }
}
