/*
 * Pairs a Channel with a success flag, so one event type reports both a completed and a failed
 * mute change; both values are fixed at construction.
 */
package com.elletor.android.inbox.api.event;

import com.elletor.android.inbox.model.Channel;

public class ChannelMuteEvent {

    private Channel channel;
    private boolean success;

    public ChannelMuteEvent(Channel channel, boolean success) {
        this.channel = channel;
        this.success = success;
    }

    public Channel getChannel() {
        return channel;
    }

    public boolean isSuccess() {
        return success;
    }
}
