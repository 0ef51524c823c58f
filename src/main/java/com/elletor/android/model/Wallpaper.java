/*
 * Holds the image read from the JSON key "iphone" and reports its URL and dimensions, giving an
 * empty URL or a size of 0 when the image or its URL is missing; the image is the only parcelled
 * field.
 */
package com.elletor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Wallpaper implements Parcelable {

    @SerializedName("iphone")
    private ElletorImage image;

    public Wallpaper() {
    }

    public Wallpaper(Parcel in) {
        readFromParcel(in);
    }

    public String getUrl() {
        // Requests a width of 640 from the image.
        return getUrl(640);
    }

    public String getUrl(int desiredWidth) {
        if (image == null || !image.hasUrl()) {
            return "";
        } else {
            return image.getUrl(desiredWidth);
        }
    }

    public int getOriginalWidth() {
        return image != null ? image.getOriginalWidth() : 0;
    }

    public int getOriginalHeight() {
        return image != null ? image.getOriginalHeight() : 0;
    }

    /**
     * Reports the image's original width, the same value as getOriginalWidth; getHeight likewise
     * reports the original height.
     */
    public int getWidth() {
        return image != null ? image.getOriginalWidth()  : 0;
    }

    public int getHeight() {
        return image != null ? image.getOriginalHeight() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The image may be null; readParcelable in readFromParcel restores it with ElletorImage's
        // class loader.
        parcel.writeParcelable(image, flags);
    }

    protected void readFromParcel(Parcel in) {
        image = in.readParcelable(ElletorImage.class.getClassLoader());
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Wallpaper createFromParcel(Parcel in) {
            return new Wallpaper(in);
        }

        public Wallpaper[] newArray(int size) {
            return new Wallpaper[size];
        }
    };
}
