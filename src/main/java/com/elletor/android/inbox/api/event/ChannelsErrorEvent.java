/*
 * Reports a failed channel listing by the sender type and id it was for, so a listener can ignore
 * failures meant for another sender.
 */
package com.elletor.android.inbox.api.event;

public class ChannelsErrorEvent {

    private String senderType;
    private String senderId;

    public ChannelsErrorEvent(String senderType, String senderId) {
        this.senderType = senderType;
        this.senderId = senderId;
    }

    public String getSenderType() {
        return senderType;
    }

    public String getSenderId() {
        return senderId;
    }
}
