/*
 * Pairs a channel id, read from the JSON key channel_id, with a Participant, and carries the pair
 * as a Parcelable. There are no setters, so values come from deserialization or from a Parcel.
 */
package com.elletor.android.inbox.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ChannelParticipantStatusUpdated implements Parcelable {

  @SerializedName("channel_id")
  private String channelId;

  private Participant participant;

  public ChannelParticipantStatusUpdated() { }

  /**
   * Reads channelId then participant, matching writeToParcel's order; the participant is restored
   * with Participant's class loader.
   */
  protected ChannelParticipantStatusUpdated(Parcel in) {
    this.channelId = in.readString();
    this.participant = in.readParcelable(Participant.class.getClassLoader());
  }

  public static final Creator<ChannelParticipantStatusUpdated> CREATOR = new Creator<ChannelParticipantStatusUpdated>() {
    @Override
    public ChannelParticipantStatusUpdated createFromParcel(Parcel in) {
      return new ChannelParticipantStatusUpdated(in);
    }

    @Override
    public ChannelParticipantStatusUpdated[] newArray(int size) {
      return new ChannelParticipantStatusUpdated[size];
    }
  };

  public String getChannelId() {
    return channelId;
  }

  public Participant getParticipant() {
    return participant;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.channelId);
    dest.writeParcelable(this.participant, flags);
  }
}
