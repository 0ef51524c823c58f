/*
 * Holds an ordered list of BaseMessage items and a completeness flag, and travels as a Parcelable.
 * The static create method builds a two-item list from a message and extra text.
 */
package com.elletor.android.inbox.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ListMessage implements Parcelable {

  private boolean complete;
  private ArrayList<BaseMessage> items;

  /**
   * Starts with an empty items list so create can add to it directly.
   */
  public ListMessage() {
    items = new ArrayList<>();
  }

  protected ListMessage(Parcel in) {
    complete = in.readByte() != 0;
    items = in.createTypedArrayList(BaseMessage.CREATOR);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeByte((byte) (complete ? 1 : 0));
    dest.writeTypedList(items);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<ListMessage> CREATOR = new Creator<ListMessage>() {
    @Override
    public ListMessage createFromParcel(Parcel in) {
      return new ListMessage(in);
    }

    @Override
    public ListMessage[] newArray(int size) {
      return new ListMessage[size];
    }
  };

  public boolean isComplete() {
    return complete;
  }

  public ArrayList<BaseMessage> getItems() {
    return items;
  }

  /**
   * The first item copies the message's id, type and data; the second is a TYPE_TEXT item built
   * from additionalInformation and has no id. The complete flag stays false.
   */
  public static ListMessage create(final Message message, final String additionalInformation) {
    final ListMessage listMessage = new ListMessage();
    listMessage.getItems().add(new BaseMessage(message));
    listMessage.getItems().add(new BaseMessage(BaseMessage.TYPE_TEXT,
        new MessageData(additionalInformation)));

    return listMessage;
  }
}
