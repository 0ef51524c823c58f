/*
 * Reports language detection for one Message. The detected code travels with a success flag, and
 * the constructor accepts a null code like any other value, so the flag is what marks whether the
 * code can be used.
 */
package com.elletor.android.inbox.api.event;

import com.elletor.android.inbox.model.Message;

public class MessageLanguageDetectedEvent {

    private Message message;
    private String detectedLanguageCode;
    private boolean success;

    public MessageLanguageDetectedEvent(
            Message message,
            String detectedLanguageCode,
            boolean success) {
        this.message = message;
        this.detectedLanguageCode = detectedLanguageCode;
        this.success = success;
    }

    public Message getMessage() {
        return message;
    }

    public String getDetectedLanguageCode() {
        return detectedLanguageCode;
    }

    public boolean isSuccess() {
        return success;
    }
}
