/*
 * Plain data for a participant's read state that Gson fills from JSON and Android passes as a
 * Parcelable. The parcel constructor must read the fields in the order writeToParcel writes them.
 */
package com.elletor.android.inbox.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A participant's read state in a channel: the creation time of the last message read, and how
 * many messages are unread.
 */
public class Status implements Parcelable {

  /**
   * Gson maps the JSON key named in the annotation onto this field, so renaming the field does not
   * change the JSON.
   */
  @SerializedName("last_read_at")
  private String lastReadAt;

  @SerializedName("unread_messages_count")
  private int unreadMessagesCount;

  public Status() { }

  /**
   * The unread count stays 0 until set.
   */
  public Status(String lastReadAt) {
    this.lastReadAt = lastReadAt;
  }

  /**
   * Reads lastReadAt then the count, matching writeToParcel.
   */
  protected Status(Parcel in) {
    this.lastReadAt = in.readString();
    this.unreadMessagesCount = in.readInt();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.lastReadAt);
    dest.writeInt(this.unreadMessagesCount);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<Status> CREATOR = new Creator<Status>() {
    @Override
    public Status createFromParcel(Parcel in) {
      return new Status(in);
    }

    @Override
    public Status[] newArray(int size) {
      return new Status[size];
    }
  };

  public String getLastReadAt() {
    return lastReadAt;
  }

  public int getUnreadMessagesCount() {
    return unreadMessagesCount;
  }

  /**
   * Lets the count be changed locally without a new Status from the server.
   */
  public void setUnreadMessagesCount(int unreadMessagesCount) {
    this.unreadMessagesCount = unreadMessagesCount;
  }
}
