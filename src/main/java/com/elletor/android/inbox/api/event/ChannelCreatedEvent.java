/*
 * Wraps a single Channel, fixed at construction, for delivery as a channel-created notice; it
 * holds no other state.
 */
package com.elletor.android.inbox.api.event;

import com.elletor.android.inbox.model.Channel;

public class ChannelCreatedEvent {
    private Channel channel;

    public ChannelCreatedEvent(Channel channel) {
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }
}
