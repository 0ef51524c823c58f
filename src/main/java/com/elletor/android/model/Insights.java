/*
 * Carries insight figures: a list of bucket strings and two series, marketplace and custom, each
 * holding a current total, a previous total and a list of values. Gson fills it, and it moves as a
 * Parcel that holds buckets, then marketplace, then custom, which the constructor reads back in
 * that order.
 */
package com.elletor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Insights implements Parcelable {

  private ArrayList<String> buckets;
  private Insights.InsightsValue marketplace;
  private Insights.InsightsValue custom;

  protected Insights(Parcel in) {
    buckets = in.createStringArrayList();
    // Each series is a nested Parcelable read with its own class loader, and a series written as
    // null reads back as null.
    marketplace = in.readParcelable(InsightsValue.class.getClassLoader());
    custom = in.readParcelable(InsightsValue.class.getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeStringList(buckets);
    dest.writeParcelable(this.marketplace, flags);
    dest.writeParcelable(this.custom, flags);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<Insights> CREATOR = new Parcelable.Creator<Insights>() {
    @Override
    public Insights createFromParcel(Parcel source) {
      return new Insights(source);
    }

    @Override
    public Insights[] newArray(int size) {
      return new Insights[size];
    }
  };

  public ArrayList<String> getBuckets() {
    return buckets;
  }

  public Insights.InsightsValue getMarketplace() {
    return marketplace;
  }

  public Insights.InsightsValue getCustom() {
    return custom;
  }

  public static class InsightsValue implements Parcelable {

    /**
     * Gson maps current_total and previous_total onto these fields, while values takes its JSON
     * key from the field name.
     */
    @SerializedName("current_total") int currentTotal;
    @SerializedName("previous_total") int previousTotal;
    ArrayList<Integer> values;

    /**
     * Reads the two totals in the order writeToParcel writes them.
     */
    protected InsightsValue(Parcel in) {
      this.currentTotal = in.readInt();
      this.previousTotal = in.readInt();
    }

    public ArrayList<Integer> getValues() {
      return values;
    }

    public int getCurrentTotal() {
      return currentTotal;
    }

    public int getPreviousTotal() {
      return previousTotal;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(this.currentTotal);
      dest.writeInt(this.previousTotal);
    }

    public static final Parcelable.Creator<InsightsValue> CREATOR = new Parcelable.Creator<InsightsValue>() {
      @Override
      public InsightsValue createFromParcel(Parcel source) {
        return new Insights.InsightsValue(source);
      }

      @Override
      public Insights.InsightsValue[] newArray(int size) {
        return new Insights.InsightsValue[size];
      }
    };
  }
}
