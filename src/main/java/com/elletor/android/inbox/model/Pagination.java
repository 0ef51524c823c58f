package com.elletor.android.inbox.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * Cursor to the next, older page; there is no further page when it is empty.
 */
public class Pagination {

  @SerializedName("created_before")
  private String createdBefore;

  public Pagination() { }

  public String getCreatedBefore() {
    return createdBefore;
  }

  /**
   * False for both a null and an empty cursor, either of which ends paging.
   */
  public boolean hasPagination() {
    return !TextUtils.isEmpty(createdBefore);
  }
}
