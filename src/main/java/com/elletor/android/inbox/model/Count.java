package com.elletor.android.inbox.model;

import com.google.gson.annotations.SerializedName;

/**
 * The unread message count of one participant, as the server reports it for the badges.
 */
public class Count {

  private Participant participant;

  /**
   * Gson fills this from "unread_messages_count" and leaves it null when the server omits it.
   */
  @SerializedName("unread_messages_count")
  private UnreadMessagesCount unreadMessagesCount;

  public Participant getParticipant() {
    return participant;
  }

  public UnreadMessagesCount getUnreadMessagesCount() {
    return unreadMessagesCount;
  }
}
