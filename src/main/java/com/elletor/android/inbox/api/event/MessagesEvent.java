/*
 * Delivers one page of messages for a channel, together with its Pagination and a cached flag. All
 * four values are set in the constructor and only read afterwards. The message list is kept by
 * reference rather than copied.
 */
package com.elletor.android.inbox.api.event;

import com.elletor.android.inbox.model.Message;
import com.elletor.android.inbox.model.Pagination;

import java.util.ArrayList;

public class MessagesEvent {

    private String channelId;
    private ArrayList<Message> messages;
    private Pagination pagination;
    private boolean cached;

    public MessagesEvent(String channelId,
                         ArrayList<Message> messages,
                         Pagination pagination,
                         boolean cached) {
        this.channelId = channelId;
        this.messages = messages;
        this.pagination = pagination;
        this.cached = cached;
    }

    public String getChannelId() {
        return channelId;
    }

    public ArrayList<Message> getMessages() {
        return messages;
    }

    public Pagination getPagination() {
        return pagination;
    }

    public boolean isCached() {
        return cached;
    }
}
