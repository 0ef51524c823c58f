/*
 * Wraps one Channel, set at construction and exposed read-only, to announce a changed channel to
 * listeners.
 */
package com.elletor.android.inbox.api.event;

import com.elletor.android.inbox.model.Channel;

public class ChannelUpdatedEvent {
    private Channel channel;

    public ChannelUpdatedEvent(Channel channel) {
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }
}
