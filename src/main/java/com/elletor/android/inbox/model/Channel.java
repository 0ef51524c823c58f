/*
 * Holds one inbox conversation: id, type, timestamps kept as strings, participant and message
 * lists and a read-only flag, with JSON names set by Gson's SerializedName and transport as a
 * Parcelable. Identity rests on the id alone. Helper methods find participants by type and id,
 * keep modifiedAt at the latest message time seen, and mark a channel as priority from its first
 * message.
 */
package com.elletor.android.inbox.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.util.DateUtil;

import java.util.ArrayList;

public class Channel implements Parcelable {

  public static final String TYPE_STORE_SEGMENT = "store_segment";
  public static final String TYPE_STORE_BOT = "store_bot";
  public static final String TYPE_CONSUMER_STORE = "consumer_store";
  public static final String TYPE_CONSUMER_BOT = "consumer_bot";

  private String id;

  private String type;

  @SerializedName("created_at")
  private String createdAt;

  @SerializedName("modified_at")
  private String modifiedAt;

  private ArrayList<Participant> participants;
  private ArrayList<Message> messages;
  private boolean readonly;

  public String getId() {
    return id;
  }

  public Channel() {
  }

  public String getType() {
    return type;
  }

  public String getCreatedAt() {
    return createdAt;
  }

  public String getModifiedAt() {
    return modifiedAt;
  }

  public ArrayList<Participant> getParticipants() {
    return participants;
  }

  public void setParticipants(ArrayList<Participant> participants) {
    this.participants = participants;
  }

  public ArrayList<Message> getMessages() {
    return messages;
  }

  public void setMessages(ArrayList<Message> messages) {
    this.messages = messages;
  }

  public boolean isReadonly() {
    return readonly;
  }

  /**
   * Compares timestamps as strings, so the result follows time order only when both share one
   * fixed-width format. A null modifiedAt is always replaced, even by a null createdAt, while a
   * null createdAt never replaces a set value.
   */
  public void updateModifiedAt(Message message) {
    if (modifiedAt == null ||
        (message.getCreatedAt() != null && modifiedAt.compareTo(message.getCreatedAt()) < 0)) {
      this.modifiedAt = message.getCreatedAt();
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Channel channel = (Channel) o;

    return !(id != null ? !id.equals(channel.id) : channel.id != null);
  }

  @Override
  public int hashCode() {
    return id != null ? id.hashCode() : 0;
  }

  /**
   * Must read in the order writeToParcel writes: four strings, participants, messages, then the
   * read-only byte, where non-zero means true.
   */
  protected Channel(Parcel in) {
    this.id = in.readString();
    this.type = in.readString();
    this.createdAt = in.readString();
    this.modifiedAt = in.readString();
    this.participants = in.createTypedArrayList(Participant.CREATOR);
    this.messages = in.createTypedArrayList(Message.CREATOR);
    this.readonly = in.readByte() != 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.id);
    dest.writeString(this.type);
    dest.writeString(this.createdAt);
    dest.writeString(this.modifiedAt);
    dest.writeTypedList(participants);
    dest.writeTypedList(messages);
    dest.writeByte((byte) (readonly ? 1 : 0));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<Channel> CREATOR = new Creator<Channel>() {
    @Override
    public Channel createFromParcel(Parcel in) {
      return new Channel(in);
    }

    @Override
    public Channel[] newArray(int size) {
      return new Channel[size];
    }
  };

  public boolean isConsumerStoreType() {
    return TYPE_CONSUMER_STORE.equals(type);
  }

  /**
   * Returns the first participant whose type and id both match under null-safe comparison, so a
   * null userId matches a participant with a null id; null when the list is null or nothing
   * matches.
   */
  public Participant getParticipant(String userType, String userId) {
    if (participants == null) {
      return null;
    }
    for (Participant participant : participants) {
      if (TextUtils.equals(participant.getType(), userType)
          && TextUtils.equals(participant.getId(), userId)) {
        return participant;
      }
    }

    return null;
  }

  public boolean hasMessages() {
    return messages != null && !messages.isEmpty();
  }

  /**
   * Does nothing when no participant matches the given type and id.
   */
  public void updateParticipantPreferences(String type, String id,
      ParticipantPreferences participantPreferences) {
    Participant participant = getParticipant(type, id);
    if (participant != null) {
      participant.setPreferences(participantPreferences);
    }
  }

  /**
   * Only the message at index 0 decides: the channel is priority when that message's type does not
   * start with "order" (so tracking messages are excluded) and DateUtil.isMoreThanWeeksOld returns
   * false for its date. A null or empty list, or a null first element, gives false.
   */
  public boolean isPriority() {
    Message firstMessage = null;
    boolean isPriority = false;
    if (getMessages() != null && !getMessages().isEmpty() && getMessages().get(0) != null) {
      firstMessage = getMessages().get(0);
      boolean isOrder = firstMessage.isTypeOrder();
      if (!isOrder && !DateUtil.isMoreThanWeeksOld(firstMessage.getDate())) {
        isPriority = true;
      }
    }

    return isPriority;
  }
}
