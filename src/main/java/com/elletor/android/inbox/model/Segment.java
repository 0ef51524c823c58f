/*
 * Plain data for a customer segment that can be passed between Android components as a Parcelable.
 * The parcel constructor and writeToParcel must keep the same field order.
 */
package com.elletor.android.inbox.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A group of a store's customers that a promotion can be sent to, with how many it reaches.
 */
public class Segment implements Parcelable {

  private String id;
  private String name;
  private String description;
  private int count;

  public Segment() { }

  /**
   * Reads fields in the order writeToParcel writes them: id, name, description, then count.
   * Changing one side without the other mixes up the values.
   */
  protected Segment(Parcel in) {
    this.id = in.readString();
    this.name = in.readString();
    this.description = in.readString();
    this.count = in.readInt();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.id);
    dest.writeString(this.name);
    dest.writeString(this.description);
    dest.writeInt(this.count);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<Segment> CREATOR = new Creator<Segment>() {
    @Override
    public Segment createFromParcel(Parcel in) {
      return new Segment(in);
    }

    @Override
    public Segment[] newArray(int size) {
      return new Segment[size];
    }
  };

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  /**
   * The count as text, for display.
   */
  public String getCountValue() {
    // Plain decimal text with no grouping, e.g. a count of 1250 gives "1250".
    return String.valueOf(count);
  }
}
