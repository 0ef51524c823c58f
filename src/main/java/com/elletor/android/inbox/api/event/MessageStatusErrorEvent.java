/*
 * Carries the Message whose status update failed, so a listener can match the error to that
 * message.
 */
package com.elletor.android.inbox.api.event;

import com.elletor.android.inbox.model.Message;

public class MessageStatusErrorEvent {

    private Message message;

    public MessageStatusErrorEvent(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }
}
