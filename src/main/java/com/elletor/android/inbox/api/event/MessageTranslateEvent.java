/*
 * Reports a translation result for one Message with a success flag. The full constructor also
 * attaches a Translate, while the shorter one leaves it out.
 */
package com.elletor.android.inbox.api.event;

import com.elletor.android.inbox.model.Message;
import com.elletor.android.translate.model.Translate;

public class MessageTranslateEvent {

    private Message message;
    private Translate translate;
    private boolean success;

    public MessageTranslateEvent(Message message, Translate translate, boolean success) {
        this.message = message;
        this.translate = translate;
        this.success = success;
    }

    /**
     * With this constructor translate stays null, so getTranslate returns null for events built
     * this way.
     */
    public MessageTranslateEvent(Message message, boolean success) {
        this.message = message;
        this.success = success;
    }

    public Message getMessage() {
        return message;
    }

    public Translate getTranslate() {
        return translate;
    }

    public boolean isSuccess() {
        return success;
    }
}
