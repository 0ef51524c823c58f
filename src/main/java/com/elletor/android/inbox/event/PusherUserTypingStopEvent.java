/*
 * Holds the same three fields as PusherUserTypingEvent, with the same null-tolerant equality and
 * hashing. It converts both ways: one constructor copies the fields out of a typing event, and
 * asUserTypingEvent builds a typing event back from them. Because equals checks the exact class, a
 * stop event never equals a typing event directly. Converting first gives an object that equals,
 * and hashes like, any typing event with the same three values.
 */
package com.elletor.android.inbox.event;

public class PusherUserTypingStopEvent {

  private String channelId;
  private String senderType;
  private String senderId;

  public PusherUserTypingStopEvent(String channelId, String senderType, String senderId) {
    this.channelId = channelId;
    this.senderType = senderType;
    this.senderId = senderId;
  }

  /**
   * Reads all three getters of the given event, so a null argument throws NullPointerException.
   */
  public PusherUserTypingStopEvent(PusherUserTypingEvent pusherUserTypingEvent) {
    this.channelId = pusherUserTypingEvent.getChannelId();
    this.senderType = pusherUserTypingEvent.getSenderType();
    this.senderId = pusherUserTypingEvent.getSenderId();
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

    PusherUserTypingStopEvent that = (PusherUserTypingStopEvent) o;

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
    int result = channelId != null ? channelId.hashCode() : 0;
    result = 31 * result + (senderType != null ? senderType.hashCode() : 0);
    result = 31 * result + (senderId != null ? senderId.hashCode() : 0);
    return result;
  }

  public PusherUserTypingEvent asUserTypingEvent() {
    return new PusherUserTypingEvent(channelId, senderType, senderId);
  }
}
