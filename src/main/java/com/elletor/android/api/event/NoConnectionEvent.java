package com.elletor.android.api.event;

/**
 * Empty event signalling that the device currently doesn't have an Internet connection.
 */
public class NoConnectionEvent {
}
