/*
 * Wraps one Pusher ConnectionState in an event object; the state is set in the constructor and
 * only read afterwards.
 */
package com.elletor.android.inbox.event;

import com.pusher.client.connection.ConnectionState;

public class PusherStatusEvent {

  private ConnectionState connectionState;

  public PusherStatusEvent(ConnectionState connectionState) {
    this.connectionState = connectionState;
  }

  public ConnectionState getConnectionState() {
    return connectionState;
  }
}
