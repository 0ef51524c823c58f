package com.elletor.android.api.event;

/**
 * A value posted under a key; listeners match the key and cast the value themselves.
 */
public class SimpleObjectEvent {

    private String key;
    private Object value;

    public SimpleObjectEvent(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return this.key;
    }

    public Object getValue() {
        return this.value;
    }
}
