package com.elletor.android.inbox.model;

import com.google.gson.annotations.SerializedName;

/**
 * An unread count; when it is a lower bound there may be more unread messages than the value.
 */
public class UnreadMessagesCount {

  /**
   * Filled only by Gson from JSON; there are no setters.
   */
  private int value;

  @SerializedName("lower_bound")
  private boolean lowerBound;

  public int getValue() {
    return value;
  }

  public boolean isLowerBound() {
    return lowerBound;
  }
}
