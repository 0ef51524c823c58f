package com.elletor.android.inbox.model;

import android.os.Parcel;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.inbox.InboxUtil;

import java.util.Date;

/**
 * A message in a channel. The internal status is kept on the device only: 0 for a message as the
 * server sent it, then SENT, SENDING or ERROR while this device posts it. Identity is the id.
 */
public class Message extends BaseMessage {

  /**
   * Values of internalStatus; 0 means no status, so none of these may be 0.
   */
  private static final int STATUS_SENT = 1;
  private static final int STATUS_SENDING = 2;
  private static final int STATUS_ERROR = 3;

  @SerializedName("channel_id")
  private String channelId;

  private Sender sender;

  @SerializedName("created_at")
  private String createdAt;

  /**
   * The client the message came from, e.g. "tt_android"; a part after ':' refines it.
   */
  private String attribution;

  private int internalStatus;

  public Message() { }

  public Message(String type, MessageData data) {
    super(type, data);
  }

  public Message(String id, String channelId, Sender sender, String type, MessageData data) {
    super(id, type, data);
    this.channelId = channelId;
    this.sender = sender;
  }

  /**
   * Shorthand for a text message: type TYPE_TEXT with only the text set in its data.
   */
  public Message(String id, String channelId, Sender sender, String text) {
    this(id, channelId, sender, TYPE_TEXT, new MessageData(text));
  }

  /**
   * Read order must match writeToParcel: the base fields, then the message's own.
   */
  protected Message(Parcel in) {
    super(in);
    this.channelId = in.readString();
    this.sender = in.readParcelable(Sender.class.getClassLoader());
    this.createdAt = in.readString();
    this.attribution = in.readString();
    this.internalStatus = in.readInt();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(this.channelId);
    dest.writeParcelable(this.sender, flags);
    dest.writeString(this.createdAt);
    dest.writeString(this.attribution);
    dest.writeInt(this.internalStatus);
  }

  public static final Creator<Message> CREATOR = new Creator<Message>() {
    @Override
    public Message createFromParcel(Parcel in) {
      return new Message(in);
    }

    @Override
    public Message[] newArray(int size) {
      return new Message[size];
    }
  };

  public String getChannelId() {
    return channelId;
  }

  public Sender getSender() {
    return sender;
  }

  /**
   * Both type and id must match; a message without a sender matches nothing.
   */
  public boolean hasSender(String type, String id) {
    return sender != null && TextUtils.equals(sender.getType(), type)
        && TextUtils.equals(sender.getId(), id);
  }

  public String getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(String createdAt) {
    this.createdAt = createdAt;
  }

  /**
   * The creation time, or null when it is missing or cannot be parsed.
   */
  public Date getDate() {
    return createdAt == null ? null : InboxUtil.getDate(createdAt);
  }

  public boolean isNewerThen(Message other) {
    // other must not be null, though either date may be missing; e.g. a dated message is newer
    // than an undated one.
    return compareDateIsAfter(getDate(), other.getDate());
  }

  /**
   * True when date is after other. A missing date is never after anything, and any date is after
   * a missing other.
   */
  public static boolean compareDateIsAfter(Date date, Date other) {
    return date != null && (other == null || date.after(other));
  }

  public void setAttribution(String attribution) {
    this.attribution = attribution;
  }

  /**
   * The attribution up to its first ':', e.g. "tt_ios" for "tt_ios:share".
   */
  public String getMainAttribution() {
    if (attribution == null) {
      return null;
    }
    int index = attribution.indexOf(':');
    // Without ':' the whole attribution is returned, so "tt_android" stays "tt_android".
    return index == -1 ? attribution : attribution.substring(0, index);
  }

  public void setInternalStatus(int internalStatus) {
    this.internalStatus = internalStatus;
  }

  public boolean hasInternalStatus() {
    return internalStatus != 0;
  }

  public boolean isSent() {
    return internalStatus == STATUS_SENT;
  }

  public boolean isSending() {
    return internalStatus == STATUS_SENDING;
  }

  public boolean hasError() {
    return internalStatus == STATUS_ERROR;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Message message = (Message) o;

    // Equal when both ids are equal or both are null, so two messages without ids compare equal.
    return !(id != null ? !id.equals(message.id) : message.id != null);
  }

  @Override
  public int hashCode() {
    // Hashed by id only, to agree with equals; a null id hashes to 0.
    return id != null ? id.hashCode() : 0;
  }
}
