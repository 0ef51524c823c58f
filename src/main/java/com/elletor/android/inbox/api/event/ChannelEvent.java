package com.elletor.android.inbox.api.event;

import com.elletor.android.inbox.model.Channel;

/**
 * Carries a loaded channel together with the id it was requested by.
 */
public class ChannelEvent {
    private String channelId;
    private Channel channel;

    /**
     * The requested id is kept apart from the channel so a listener can match it to its request.
     */
    public ChannelEvent(String channelId, Channel channel) {
        this.channelId = channelId;
        this.channel = channel;
    }

    public String getChannelId() {
        return channelId;
    }

    public Channel getChannel() {
        return channel;
    }
}
