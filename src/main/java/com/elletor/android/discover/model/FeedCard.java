/*
 * Represents a feed card: identifying and display strings plus an ordered list of FeedCardItem.
 * Most accessors look only at the first item and return an empty string or null when the list is
 * null or empty, so a card is presented through its lead item. The Parcel constructor reads fields
 * in the order writeToParcel writes them.
 */
package com.elletor.android.discover.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class FeedCard implements Parcelable {
    private String id;
    private String type;
    private String context;
    private String layout;
    private String title;
    private String description;
    private ArrayList<FeedCardItem> items;

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public FeedCard createFromParcel(Parcel source) {
            return new FeedCard(source);
        }

        @Override
        public FeedCard[] newArray(int size) {
            return new FeedCard[size];
        }
    };

    public FeedCard(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        id = in.readString();
        type = in.readString();
        context = in.readString();
        layout = in.readString();
        title = in.readString();
        description = in.readString();
        // readArrayList with FeedCardItem's class loader rebuilds the list that writeList
        // produced; each element is unmarshalled through FeedCardItem.CREATOR.
        items = in.readArrayList(FeedCardItem.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(context);
        dest.writeString(layout);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeList(items);
    }

    public String getType() {
        return type;
    }

    public String getContext() {
        return context;
    }

    public String getLayout() {
        return layout;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<FeedCardItem> getItems() {
        return items;
    }

    public String getFirstItemName() {
        return items == null || items.isEmpty() ? "" : items.get(0).getName();
    }

    public String getFirstItemHeadline() {
        return items == null || items.isEmpty() ? "" : items.get(0).getHeadline();
    }

    public boolean hasImage() {
        // Guards against a null list, an empty list and a null first element before asking the
        // item. That lets getMainImageUrl call items.get(0) without further checks.
        return !(items == null || items.isEmpty()) && items.get(0) != null && items.get(0).hasImage();
    }

    public String getMainImageUrl(int imageSize) {
        // Returns an empty string when hasImage is false, otherwise the first item's URL at the
        // requested size.
        return !hasImage() ? "" : items.get(0).getImageUrl(imageSize);
    }

    public FeedCardItem getFirstItem() {
        // Unlike the string getters, returns null rather than a placeholder when there is no item.
        return items == null || items.isEmpty() ? null : items.get(0);
    }

}
