/*
 * Carries one Message, fixed at construction and exposed through a single getter.
 */
package com.elletor.android.inbox.api.event;

import com.elletor.android.inbox.model.Message;

public class MessageConsumedEvent {

    private Message message;

    public MessageConsumedEvent(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }

}
