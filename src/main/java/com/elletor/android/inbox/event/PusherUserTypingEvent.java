/*
 * Describes typing activity as a channel id plus a sender type and sender id, all set at
 * construction and read through getters. Equality and hashing use all three fields and accept
 * nulls, so two events with the same channel and sender compare equal.
 */
package com.elletor.android.inbox.event;

public class PusherUserTypingEvent {

  private String channelId;
  private String senderType;
  private String senderId;

  public PusherUserTypingEvent(String channelId, String senderType, String senderId) {
    this.channelId = channelId;
    this.senderType = senderType;
    this.senderId = senderId;
  }

  public String getChannelId() {
    return channelId;
  }

  public String getSenderType() {
    return senderType;
  }

  public String getSenderId() {
    return senderId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PusherUserTypingEvent that = (PusherUserTypingEvent) o;

    if (channelId != null
        ? !channelId.equals(that.channelId)
        : that.channelId != null) {
      return false;
    }
    if (senderType != null
        ? !senderType.equals(that.senderType)
        : that.senderType != null) {
      return false;
    }
    return !(senderId != null ? !senderId.equals(that.senderId) : that.senderId != null);
  }

  @Override
  public int hashCode() {
    // Fields are folded with the usual 31 multiplier: channelId "a" (hash 97) with both others
    // null gives 31*(31*97) = 93217, and all nulls give 0.
    int result = channelId != null ? channelId.hashCode() : 0;
    result = 31 * result + (senderType != null ? senderType.hashCode() : 0);
    result = 31 * result + (senderId != null ? senderId.hashCode() : 0);
    return result;
  }
}
