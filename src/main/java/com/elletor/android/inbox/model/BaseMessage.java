/*
 * Models one inbox message as an id, a type string and a MessageData payload, and answers which
 * payload it carries. Most has* methods pair a type test with null checks on data and the matching
 * MessageData part, so a caller can read that part once the check is true. Prefix tests group
 * related types, and getImages gathers images from the message itself or from the items of a list
 * message.
 */
package com.elletor.android.inbox.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

public class BaseMessage implements Parcelable {

  public static final String TYPE_TEXT = "text";
  public static final String TYPE_IMAGE = "image";
  public static final String TYPE_PRODUCT = "product";
  public static final String TYPE_ORDER_PLACEMENT = "order:placement";
  public static final String TYPE_ORDER_FULFILLMENT = "order:fulfillment";
  public static final String TYPE_ORDER_REFUND = "order:refund";
  public static final String TYPE_TRACKING = "order:tracking";
  public static final String TYPE_DISCOUNT = "discount";
  public static final String TYPE_LIST = "list";
  public static final String TYPE_LIST_PROMOTION = "list:promotion";
  public static final String TYPE_ORDER = "order";
  /**
   * Holds ten of the eleven type constants; TYPE_ORDER is not among them, so hasKnownType returns
   * false for a bare "order" type.
   */
  public static final String[] KNOWN_TYPES = {
      TYPE_TEXT, TYPE_IMAGE, TYPE_PRODUCT, TYPE_ORDER_PLACEMENT, TYPE_ORDER_FULFILLMENT,
      TYPE_ORDER_REFUND, TYPE_DISCOUNT, TYPE_LIST, TYPE_LIST_PROMOTION, TYPE_TRACKING
  };

  protected String id;
  protected String type;
  protected MessageData data;

  public BaseMessage() { }

  public BaseMessage(String id, String type, MessageData data) {
    this(type, data);
    this.id = id;
  }

  public BaseMessage(String type, MessageData data) {
    this.type = type;
    this.data = data;
  }

  public BaseMessage(Message message) {
    this.id = message.getId();
    this.type = message.getType();
    this.data = message.getData();
  }

  /**
   * Reads in the same order writeToParcel writes: id, type, then data; changing one order without
   * the other misaligns the fields.
   */
  protected BaseMessage(Parcel in) {
    this.id = in.readString();
    this.type = in.readString();
    this.data = in.readParcelable(MessageData.class.getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.id);
    dest.writeString(this.type);
    dest.writeParcelable(this.data, flags);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public String getType() {
    return type;
  }

  public MessageData getData() {
    return data;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public boolean isTypeText() {
    return TYPE_TEXT.equals(type);
  }

  /**
   * Checks only the data, not the type, so any message whose payload has non-empty text passes.
   */
  public boolean hasText() {
    return data != null && !TextUtils.isEmpty(data.getText());
  }

  public boolean hasImage() {
    return TYPE_IMAGE.equals(type) && data != null && data.getImage() != null;
  }

  public boolean hasProduct() {
    return TYPE_PRODUCT.equals(type) && data != null && data.getProduct() != null;
  }

  /**
   * Accepts any type starting with "order", such as "order", "order:placement", "order:refund" and
   * "order:tracking"; a null type fails.
   */
  public boolean hasOrder() {
    return (isTypeOrder() || isTypeTracking()) && data != null && data.getOrder() != null;
  }

  public boolean hasTracking() {
    return isTypeTracking() && data != null && data.getTracking() != null;
  }

  public boolean isTypeOrder() {
    return type != null && type.startsWith("order");
  }

  public boolean isTypeTracking() {
    return TYPE_TRACKING.equals(type);
  }

  /**
   * hasImage has already ensured data and its image are non-null, so the chained calls reach no
   * null reference.
   */
  public boolean hasImageUrl() {
    return hasImage() && data.getImage().hasUrl();
  }

  public boolean hasDiscount() {
    return type != null && type.equals(BaseMessage.TYPE_DISCOUNT)
        && data != null && data.getDiscount() != null;
  }

  /**
   * Scans KNOWN_TYPES with null-safe TextUtils.equals and stops at the first match; a null type
   * matches nothing, since every entry is non-null.
   */
  public boolean hasKnownType() {
    boolean hasKnownType = false;
    for (String knownType : KNOWN_TYPES) {
      hasKnownType = TextUtils.equals(type, knownType);
      if (hasKnownType) {
        break;
      }
    }

    return hasKnownType;
  }

  /**
   * Prefix match on "list", covering both TYPE_LIST and TYPE_LIST_PROMOTION.
   */
  public boolean isListMessage() {
    return type != null && type.startsWith(BaseMessage.TYPE_LIST);
  }

  public boolean hasListMessages() {
    return isListMessage()
        && data != null
        && data.getList() != null
        && data.getList().getItems() != null
        && !data.getList().getItems().isEmpty();
  }

  /**
   * The message's own image wins: when hasImage is true the list items are not examined. Otherwise
   * each list item adds its image only if that item passes hasImage itself, so items that are
   * lists are not searched further. Returns an empty list when nothing matches.
   */
  public ArrayList<Image> getImages() {
    ArrayList<Image> images = new ArrayList<>();
    if (hasImage()) {
      images.add(data.getImage());
    } else if (hasListMessages()) {
      for (final BaseMessage listItem : data.getList().getItems()) {
        if (listItem.hasImage()) {
          images.add(listItem.getData().getImage());
        }
      }
    }

    return images;
  }

  public static final Creator<BaseMessage> CREATOR = new Creator<BaseMessage>() {
    @Override
    public BaseMessage createFromParcel(Parcel in) {
      return new BaseMessage(in);
    }

    @Override
    public BaseMessage[] newArray(int size) {
      return new BaseMessage[size];
    }
  };
}
