/*
 * Delivers a list of channels for one sender, identified by type and id, along with a cached flag.
 * All four values are fixed at construction.
 */
package com.elletor.android.inbox.api.event;

import com.elletor.android.inbox.model.Channel;

import java.util.ArrayList;

public class ChannelsEvent {
    private String senderType;
    private String senderId;
    private ArrayList<Channel> channels;
    private boolean cached;

    /**
     * The list is stored as given, not copied, so any later change to it is seen by every holder
     * of this event.
     */
    public ChannelsEvent(String senderType, String senderId, ArrayList<Channel> channels, boolean cached) {
        this.senderType = senderType;
        this.senderId = senderId;
        this.channels = channels;
        this.cached = cached;
    }

    public String getSenderType() {
        return senderType;
    }

    public String getSenderId() {
        return senderId;
    }

    public ArrayList<Channel> getChannels() {
        return channels;
    }

    public boolean isCached() {
        return cached;
    }
}
