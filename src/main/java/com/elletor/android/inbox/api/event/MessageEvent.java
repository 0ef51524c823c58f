/*
 * Pairs a Message with a channel name, letting a listener route it without reading the message
 * itself.
 */
package com.elletor.android.inbox.api.event;

import com.elletor.android.inbox.model.Message;

public class MessageEvent {

    private String channelName;
    private Message message;

    public MessageEvent(String channelName, Message message) {
        this.channelName = channelName;
        this.message = message;
    }

    public String getChannelName() {
        return channelName;
    }

    public Message getMessage() {
        return message;
    }
}
