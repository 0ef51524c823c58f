/*
 * Names the channel whose message load failed; the id is its only state.
 */
package com.elletor.android.inbox.api.event;

public class MessagesErrorEvent {
    private String channelId;

    public MessagesErrorEvent(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }
}
