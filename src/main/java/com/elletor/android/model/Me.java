/*
 * Holds a user summary and a list of store summaries, filled by Gson or built directly, and moved
 * between components as a Parcel. The stores go first as a typed list of StorePreview, then the
 * user as a nested Parcelable, and the Parcel constructor reads them in that same order. addStore
 * turns a PrivateStore into a StorePreview and appends it, creating the list when needed.
 * setTosVersion writes straight into the nested UserPreview.
 */
package com.elletor.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.merchant.model.PrivateStore;

import java.util.ArrayList;

public class Me implements Parcelable {

  private ArrayList<StorePreview> stores;
  private UserPreview user;

  public Me() {
  }

  public Me(UserPreview user, ArrayList<StorePreview> stores) {
    this.stores = stores;
    this.user = user;
  }

  protected Me(Parcel in) {
    // createTypedArrayList returns null when a null list was written, so stores can come back
    // null.
    stores = in.createTypedArrayList(StorePreview.CREATOR);
    user = in.readParcelable(UserPreview.class.getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeTypedList(stores);
    dest.writeParcelable(user, flags);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<Me> CREATOR = new Parcelable.Creator<Me>() {
    @Override
    public Me createFromParcel(Parcel source) {
      return new Me(source);
    }

    @Override
    public Me[] newArray(int size) {
      return new Me[size];
    }
  };

  public ArrayList<StorePreview> getStores() {
    return stores;
  }

  public UserPreview getUser() {
    return user;
  }

  /**
   * Writes into the nested user, so it throws NullPointerException when no user is set.
   */
  public void setTosVersion(int tosVersion) {
    this.user.tosVersion = tosVersion;
  }

  public void addStore(PrivateStore store) {
    // The list is created on the first add, so getStores can return null until a store is added.
    if (stores == null) stores = new ArrayList<>();
    stores.add(new StorePreview(store));
  }

  public static class StorePreview implements Parcelable {

    private String id;
    private String name;
    private String subdomain;

    public StorePreview() {
    }

    public StorePreview(Parcel in) {
      this.id = in.readString();
      this.name = in.readString();
      this.subdomain = in.readString();
    }

    /**
     * Copies only the id, name and subdomain from the full store.
     */
    public StorePreview(PrivateStore store) {
      this.id = store.getId();
      this.name = store.getName();
      this.subdomain = store.getSubdomain();
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // The order id, name, subdomain must match the Parcel constructor.
      dest.writeString(this.id);
      dest.writeString(this.name);
      dest.writeString(this.subdomain);
    }

    public static final Parcelable.Creator<StorePreview> CREATOR
        = new Parcelable.Creator<StorePreview>() {
      @Override
      public StorePreview createFromParcel(Parcel source) {
        return new StorePreview(source);
      }

      @Override
      public StorePreview[] newArray(int size) {
        return new StorePreview[size];
      }
    };

    public String getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public String getSubdomain() {
      return subdomain;
    }
  }

  public static class UserPreview implements Parcelable {

    private String id;
    private String name;
    private String email;
    private String username;
    /**
     * Stays -1 when the JSON has no tos_version, since Gson uses the no-argument constructor and
     * leaves field defaults in place.
     */
    @SerializedName("tos_version") private int tosVersion = -1;
    private ElletorImage avatar;

    public UserPreview() {}

    protected UserPreview(Parcel in) {
      id = in.readString();
      name = in.readString();
      email = in.readString();
      username = in.readString();
      // Same order as writeToParcel: four strings, then the version, then the avatar.
      tosVersion = in.readInt();
      avatar = in.readParcelable(ElletorImage.class.getClassLoader());
    }

    public static final Creator<UserPreview> CREATOR = new Creator<UserPreview>() {
      @Override
      public UserPreview createFromParcel(Parcel in) {
        return new UserPreview(in);
      }

      @Override
      public UserPreview[] newArray(int size) {
        return new UserPreview[size];
      }
    };

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(id);
      dest.writeString(name);
      dest.writeString(email);
      dest.writeString(username);
      dest.writeInt(tosVersion);
      dest.writeParcelable(avatar, flags);
    }

    public String getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    /**
     * Returns the name when it is non-empty and the username otherwise, and that username may
     * itself be null or empty; hasNameOrUsername tells whether either has text.
     */
    public String getNameOrUsername() {
      return !TextUtils.isEmpty(getName()) ? getName() : username;
    }

    public String getEmail() {
      return email;
    }

    public String getUsername() {
      return username;
    }

    public int getTosVersion() {
      return tosVersion;
    }

    public ElletorImage getAvatar() {
      return avatar;
    }

    public boolean hasNameOrUsername() {
      return !TextUtils.isEmpty(getName()) || !TextUtils.isEmpty(username);
    }

    public void setName(String name) {
      this.name = name;
    }

    public void setUsername(String username) {
      this.username = username;
    }

    /**
     * Needs an avatar object that also reports a URL, so an avatar without one counts as absent.
     */
    public boolean hasAvatar() {
      return avatar != null && avatar.hasUrl();
    }
  }
}
