/*
 * Tracks whether a store's name and short description are being edited, together with the store
 * id, the current text and temp copies taken when editing starts. It can be saved into a Parcel,
 * but only the id, text and state are written there.
 */
package com.elletor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class EditStoreState implements Parcelable {

  public static final int STATE_NONE = 0;
  public static final int STATE_EDIT = 1;

  private String storeId;
  private String text;
  /**
   * Meant to hold STATE_NONE or STATE_EDIT, though the three-argument and Parcel constructors
   * accept any int.
   */
  private int state = STATE_NONE;
  private String name;
  // temporary text and name used while in edit mode
  private String tempName;
  private String tempText;
  private boolean isEditingText;

  public static final Creator CREATOR = new Creator() {
    public EditStoreState createFromParcel(Parcel in) {
      return new EditStoreState(in);
    }

    public EditStoreState[] newArray(int size) {
      return new EditStoreState[size];
    }
  };

  /**
   * The id and text start as "", so getStoreId and getText return no null before setStore; the
   * name stays null.
   */
  public EditStoreState() {
    state = STATE_NONE;
    text = "";
    storeId = "";
  }

  public EditStoreState(String storeId, String text, int state) {
    this.storeId = storeId;
    this.text = text;
    this.state = state;
  }

  public EditStoreState(Parcel in) {
    readFromParcel(in);
  }

  /**
   * Reads storeId, text and state in the order writeToParcel writes them; name, the temp fields
   * and the text-editing flag keep their defaults.
   */
  private void readFromParcel(Parcel in){
      storeId = in.readString();
      text = in.readString();
      state = in.readInt();
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeString(storeId);
    parcel.writeString(text);
    parcel.writeInt(state);
  }

  public String getText() {
    return text;
  }

  public int getState() {
    return state;
  }

  public String getStoreId() {
    return storeId;
  }

  public void toggleState() {
    // Any value other than STATE_EDIT, including an unknown int, becomes STATE_EDIT.
    state = (state == STATE_EDIT) ? STATE_NONE : STATE_EDIT;
  }

  /**
   * Unlike beginEdit, this also sets the store id and leaves the temp copies alone.
   */
  public void setStore(Store store) {
    name = store.getName();
    text = store.getShortDescription();
    storeId = store.getId();
  }

  public void setText(String text) {
    this.text = text;
  }

  public boolean isEditMode() {
    return STATE_EDIT == state;
  }

  public void setEditInMode(boolean inEditMode) {
    state = inEditMode ? STATE_EDIT : STATE_NONE;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setTempName(String tempName) {
    this.tempName = tempName;
  }

  public void setTempText(String tempText) {
    this.tempText = tempText;
  }

  public String getTempName() {
    return tempName;
  }

  public String getTempText() {
    return tempText;
  }

  public boolean isEditingText() {
    return isEditingText;
  }

  public void setIsEditingText(boolean hasActionMode) {
    this.isEditingText = hasActionMode;
  }

  @Override
  public String toString() {
    return "EditStoreState{" +
        "storeId='" + storeId + '\'' +
        ", text='" + text + '\'' +
        ", name='" + name + '\'' +
        ", state=" + state +
        ", tempName='" + tempName + '\'' +
        ", tempText='" + tempText + '\'' +
        '}';
  }

  /**
   * Sets both the live and the temp name and text to the store's values, so the temp copies start
   * out equal to what is shown; the store id and the mode are left as they are.
   */
  public void beginEdit(Store store) {
    name = store.getName();
    text = store.getShortDescription();
    tempName = name;
    tempText = text;
  }
}
