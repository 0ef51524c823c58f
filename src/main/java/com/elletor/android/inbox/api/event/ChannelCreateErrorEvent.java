/*
 * An immutable notice that creating a channel failed, carrying only the channel id it concerns.
 */
package com.elletor.android.inbox.api.event;

public class ChannelCreateErrorEvent {

    private String channelId;

    public ChannelCreateErrorEvent(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }
}
