/*
 * Holds whether a participant muted a channel. It is parceled as one byte, 1 for muted and 0
 * otherwise, and any nonzero byte reads back as true.
 */
package com.elletor.android.inbox.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A participant's own settings for a channel.
 */
public class ParticipantPreferences implements Parcelable {

  private boolean muted;

  public ParticipantPreferences() { }

  protected ParticipantPreferences(Parcel in) {
    this.muted = in.readByte() != 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeByte((byte) (muted ? 1 : 0));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<ParticipantPreferences> CREATOR = new Creator<ParticipantPreferences>() {
    @Override
    public ParticipantPreferences createFromParcel(Parcel in) {
      return new ParticipantPreferences(in);
    }

    @Override
    public ParticipantPreferences[] newArray(int size) {
      return new ParticipantPreferences[size];
    }
  };

  public boolean isMuted() {
    return muted;
  }

  /**
   * Changes only this object, and calling it twice restores the starting value.
   */
  public void toggleMuted() {
    muted = !muted;
  }
}
