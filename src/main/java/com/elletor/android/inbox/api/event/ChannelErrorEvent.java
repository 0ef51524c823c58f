/*
 * Holds the id of a channel whose request failed; the id is set once and read through the getter.
 */
package com.elletor.android.inbox.api.event;

public class ChannelErrorEvent {

    private String channelId;

    public ChannelErrorEvent(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }
}
