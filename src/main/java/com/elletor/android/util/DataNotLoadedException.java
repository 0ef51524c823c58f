/*
 * Checked throwable for data that is not yet loaded; the no-argument form uses the message "Not
 * Loaded".
 */
package com.elletor.android.util;

public class DataNotLoadedException extends Throwable {

    public static final String NOT_LOADED = "Not Loaded";

    public DataNotLoadedException() {
        super(NOT_LOADED);
    }

    public DataNotLoadedException(String msg) {
        super(msg);
    }
}
