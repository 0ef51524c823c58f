/*
 * Delivers a list of messages for a store, tagged with its store id. It has no failure form, so
 * the list is whatever the caller passed.
 */
package com.elletor.android.api.event;

import com.elletor.android.inbox.model.Message;

import java.util.ArrayList;

public class PromotionMessagesEvent {

    private String storeId;
    private ArrayList<Message> messages;

    public PromotionMessagesEvent(String storeId, ArrayList<Message> newMessages) {
        this.storeId = storeId;
        messages = newMessages;
    }

    public String getStoreId() {
        return storeId;
    }

    public ArrayList<Message> getMessages() {
        return messages;
    }


}
