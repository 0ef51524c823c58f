/*
 * Holds one channel member as read from JSON: type and id identify it, while name, handle, avatar,
 * read status and preferences describe it. It is parceled field by field, with nested objects
 * written through writeParcelable so that null ones survive the round trip. Status and preferences
 * have setters, so they can be replaced on an existing object.
 */
package com.elletor.android.inbox.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elletor.android.model.ElletorImage;

/**
 * A member of a channel, a "user", "store" or "segment", with its read status and preferences.
 */
public class Participant implements Parcelable {

  private String type;
  private String id;
  private String name;
  private String handle;
  private ElletorImage avatar;
  private Status status;
  private ParticipantPreferences preferences;

  public Participant() { }

  /**
   * Builds a participant known only by type and id; every other field stays null, so getAvatarUrl,
   * getStatus and getPreferences all return null.
   */
  public Participant(String type, String id) {
    this.type = type;
    this.id = id;
  }

  /**
   * Read order must match writeToParcel field for field.
   */
  protected Participant(Parcel in) {
    this.type = in.readString();
    this.id = in.readString();
    this.name = in.readString();
    this.handle = in.readString();
    // Read with the ElletorImage loader because avatar is declared as that type.
    this.avatar = in.readParcelable(ElletorImage.class.getClassLoader());
    this.status = in.readParcelable(Status.class.getClassLoader());
    this.preferences = in.readParcelable(ParticipantPreferences.class.getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.type);
    dest.writeString(this.id);
    dest.writeString(this.name);
    dest.writeString(this.handle);
    dest.writeParcelable(this.avatar, flags);
    dest.writeParcelable(this.status, flags);
    dest.writeParcelable(this.preferences, flags);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<Participant> CREATOR = new Creator<Participant>() {
    @Override
    public Participant createFromParcel(Parcel in) {
      return new Participant(in);
    }

    @Override
    public Participant[] newArray(int size) {
      return new Participant[size];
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

  public String getHandle() {
    return handle;
  }

  public ElletorImage getAvatar() {
    return avatar;
  }

  /**
   * The avatar at size 142, or null when there is none.
   */
  public String getAvatarUrl() {
    // 142 is the fixed size passed to the image's getUrl; a null avatar or one without a url
    // yields null instead of failing.
    return avatar != null && avatar.hasUrl() ? avatar.getUrl(142) : null;
  }

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  public ParticipantPreferences getPreferences() {
    return preferences;
  }

  public void setPreferences(ParticipantPreferences preferences) {
    this.preferences = preferences;
  }
}
