package com.elletor.android.inbox.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A list message a store sent to a segment, with how many it was sent to and how many saw it. A
 * promotion made on the device from its message has no counts yet. Identity is the message.
 */
public class Promotion implements Parcelable {

  private Message message;

  @SerializedName("sent_to")
  private int sentTo;

  @SerializedName("sent_to_name")
  private String sentToName;

  @SerializedName("seen_by")
  private int seenBy;

  public Promotion() { }

  /**
   * Counts stay 0 and sentToName null until the server provides them.
   */
  public Promotion(Message message) {
    this.message = message;
  }

  protected Promotion(Parcel in) {
    // The message is read first, as writeToParcel writes it, and may be null.
    this.message = in.readParcelable(Message.class.getClassLoader());
    this.sentTo = in.readInt();
    this.sentToName = in.readString();
    this.seenBy = in.readInt();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(this.message, flags);
    dest.writeInt(this.sentTo);
    dest.writeString(this.sentToName);
    dest.writeInt(this.seenBy);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<Promotion> CREATOR = new Creator<Promotion>() {
    @Override
    public Promotion createFromParcel(Parcel in) {
      return new Promotion(in);
    }

    @Override
    public Promotion[] newArray(int size) {
      return new Promotion[size];
    }
  };

  public Message getMessage() {
    return message;
  }

  public void setMessage(Message message) {
    this.message = message;
  }

  public int getSentTo() {
    return sentTo;
  }

  public String getSentToName() {
    return sentToName;
  }

  public int getSeenBy() {
    return seenBy;
  }

  /**
   * Complete once the server has marked the message's list complete.
   */
  public boolean isComplete() {
    // Any missing link in the chain from message to list means not complete.
    return message != null && message.getData() != null && message.getData().getList() != null
        && message.getData().getList().isComplete();
  }

  /**
   * A promotion can be shown only when its message is a list message with at least one item.
   */
  public void validate() throws PromotionException {
    // Checked before the list items so a null message gets its own error instead of a
    // NullPointerException.
    if (message == null) {
      throw new PromotionException("promotion has no message");
    }
    if (!message.hasListMessages()) {
      throw new PromotionException("promotion message " + message.getId() + " has no list items");
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Promotion promotion = (Promotion) o;

    // Equality follows Message.equals, which compares ids only, so differing counts do not make
    // promotions unequal.
    return !(message != null ? !message.equals(promotion.message) : promotion.message != null);
  }

  @Override
  public int hashCode() {
    return message != null ? message.hashCode() : 0;
  }

  public static class PromotionException extends Exception {

    public PromotionException(String detailMessage) {
      super(detailMessage);
    }
  }
}
