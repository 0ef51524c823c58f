/*
 * Holds a discount: type, amount, currency and minimum price kept as strings, a storewide flag, a
 * list of item titles and an optional code. It can be read from JSON, copied from the
 * merchant-side Discount model together with a store id, or rebuilt from a Parcel.
 */
package com.elletor.android.inbox.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.model.Product;
import com.elletor.android.model.StoreCategory;

import java.util.ArrayList;

public class Discount implements Parcelable {

  /**
   * Type values the class tests; isTypeMoneOff checks only the first.
   */
  public static final String TYPE_MONEY_OFF   = "money_off";
  public static final String TYPE_PERCENT_OFF = "percent_off";

  private String id;

  @SerializedName("store_id") private String storeId;

  private String type;

  private String amount;

  private String currency;

  @SerializedName("minimum_price") private String minimumPrice;

  private boolean storewide;

  /**
   * Holds titles only, not ids, when built from the merchant model.
   */
  private ArrayList<String> items;

  private String code;

  public Discount() {
  }

  /**
   * Flattens the merchant discount's applicable products and categories into titles, products
   * first and then categories; items is an empty list, not null, when hasApplicableTo is false.
   */
  public Discount(String storeId, com.elletor.android.merchant.model.Discount discount) {
    this.id = discount.getId();
    this.storeId = storeId;
    this.type = discount.getType();
    this.amount = discount.getAmount();
    this.currency = discount.getCurrency();
    this.minimumPrice = discount.getMinimumPrice();
    this.storewide = discount.isStoreWide();
    this.code = discount.getCode();
    this.items = new ArrayList<>();
    if (discount.hasApplicableTo()) {
      for (final Product product : discount.getApplicableTo().getProducts()) {
        this.items.add(product.getTitle());
      }
      for (final StoreCategory category : discount.getApplicableTo().getCategories()) {
        this.items.add(category.getTitle());
      }
    }
  }

  public String getId() {
    return id;
  }

  public String getStoreId() {
    return storeId;
  }

  public String getType() {
    return type;
  }

  public String getAmount() {
    return amount;
  }

  public String getCurrency() {
    return currency;
  }

  public String getMinimumPrice() {
    return minimumPrice;
  }

  public boolean isStorewide() {
    return storewide;
  }

  public ArrayList<String> getItems() {
    return items;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  /**
   * False for both a null and an empty code.
   */
  public boolean hasCode() {
    return !TextUtils.isEmpty(code);
  }

  /**
   * Field order here must mirror writeToParcel exactly; storewide travels as one byte, non-zero
   * meaning true, and items as a string list.
   */
  public Discount(Parcel in) {
    this.id = in.readString();
    this.storeId = in.readString();
    this.type = in.readString();
    this.amount = in.readString();
    this.currency = in.readString();
    this.minimumPrice = in.readString();
    this.storewide = in.readByte() != 0;
    this.items = in.createStringArrayList();
    this.code = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.id);
    dest.writeString(this.storeId);
    dest.writeString(this.type);
    dest.writeString(this.amount);
    dest.writeString(this.currency);
    dest.writeString(this.minimumPrice);
    dest.writeByte((byte) (this.storewide ? 1 : 0));
    dest.writeStringList(this.items);
    dest.writeString(this.code);
  }

  /**
   * True only for TYPE_MONEY_OFF; a null type or TYPE_PERCENT_OFF gives false.
   */
  public boolean isTypeMoneOff() {
    return TYPE_MONEY_OFF.equals(type);
  }

  public static final Creator<Discount> CREATOR = new Creator<Discount>() {
    @Override
    public Discount createFromParcel(Parcel in) {
      return new Discount(in);
    }

    @Override
    public Discount[] newArray(int size) {
      return new Discount[size];
    }
  };
}
