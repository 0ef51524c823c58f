// Small replacement for SnappyDB (its aar loads a native library that the JVM cannot): its error.
package com.snappydb;

public class SnappydbException extends Exception {

    public SnappydbException(String message, Throwable cause) {
        super(message, cause);
    }
}
