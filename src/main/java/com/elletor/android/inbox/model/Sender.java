/*
 * Plain data for a message sender that travels between Android components as a Parcelable. Its
 * identity is the pair of type and id, which equals and hashCode both use. The name and avatar are
 * carried along but play no part in comparison.
 */
package com.elletor.android.inbox.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elletor.android.model.ElletorImage;

/**
 * Who sent a message, a "user" or a "store". Two senders are equal when type and id match.
 */
public class Sender implements Parcelable {

  private String type;
  private String id;
  private String name;
  private ElletorImage avatar;

  public Sender() { }

  public Sender(String type, String id) {
    this.type = type;
    this.id = id;
  }

  /**
   * Read order must match writeToParcel: type, id, name, then avatar.
   */
  protected Sender(Parcel in) {
    this.type = in.readString();
    this.id = in.readString();
    this.name = in.readString();
    // A null avatar written by writeParcelable comes back as null here. The ElletorImage class
    // loader lets the parcel rebuild that class.
    this.avatar = in.readParcelable(ElletorImage.class.getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.type);
    dest.writeString(this.id);
    dest.writeString(this.name);
    dest.writeParcelable(this.avatar, flags);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<Sender> CREATOR = new Creator<Sender>() {
    @Override
    public Sender createFromParcel(Parcel in) {
      return new Sender(in);
    }

    @Override
    public Sender[] newArray(int size) {
      return new Sender[size];
    }
  };

  public String getType() {
    return type;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public ElletorImage getAvatar() {
    return avatar;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Sender sender = (Sender) o;

    // Name and avatar are ignored. A null type or id matches only a null on the other side, e.g.
    // ("store", null) equals ("store", null) but not ("store", "7").
    return !(type != null ? !type.equals(sender.type) : sender.type != null)
        && !(id != null ? !id.equals(sender.id) : sender.id != null);
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal senders hash alike. Null fields count as 0, so
    // a sender with both fields null hashes to 0.
    int result = type != null ? type.hashCode() : 0;
    result = 31 * result + (id != null ? id.hashCode() : 0);
    return result;
  }
}
