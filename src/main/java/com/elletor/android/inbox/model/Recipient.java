package com.elletor.android.inbox.model;

/**
 * Who a pushed message is for, a "user" or a "store".
 */
public class Recipient {

  private String id;
  private String type;

  public Recipient() { }

  /**
   * Neither value is checked; type is kept as given, and the no-argument constructor leaves both
   * null.
   */
  public Recipient(String id, String type) {
    this.id = id;
    this.type = type;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }
}
