/*
 * Pairs a Message with a Recipient as one plain holder; the no-argument constructor leaves both
 * null.
 */
package com.elletor.android.inbox.model;

public class InboxPushData {

  private Message message;
  private Recipient recipient;

  public InboxPushData() { }

  public InboxPushData(final Message message, final Recipient recipient) {
    this.message = message;
    this.recipient = recipient;
  }

  public Message getMessage() {
    return message;
  }

  public Recipient getRecipient() {
    return recipient;
  }
}
