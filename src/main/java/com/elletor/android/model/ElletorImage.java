package com.elletor.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elletor.android.inbox.model.Colors;
import com.elletor.android.util.ImageUtil;

public class ElletorImage implements Parcelable {

    @Expose
    protected String url;

    @Expose
    @SerializedName("original_width")
    protected int originalWidth;

    @Expose
    @SerializedName("original_height")
    protected int originalHeight;

    @Expose
    String filename;

    @Expose
    String extension;

    protected Colors colors;

    public ElletorImage() {

    }

    public ElletorImage(Parcel in) {
        readFromParcel(in);
    }

    public ElletorImage(ElletorImage another) {
        this.url = another.url;
        this.originalWidth = another.originalWidth;
        this.originalHeight= another.originalHeight;
        this.filename = another.filename;
        this.extension = another.extension;
        // Colors are copied into a new object so the two images do not share one Colors instance.
        this.colors = another.colors != null ? new Colors(another.colors) : null;
    }

    /**
     * Get the filling ratio of the image.
     *
     * @return  ratio is the division of image height and width.
     * When either dimension is 0 the ratio is returned as 1, as the image
     * is then considered a square.
     */
    public float getRatio() {
        // Example: 600 high and 400 wide gives 1.5; any zero dimension gives 1.0 to avoid division
        // by zero.
        float ratioFl = 1.0f;

        if (originalHeight != 0 && originalWidth != 0) {
            ratioFl = (1.0f * originalHeight) / originalWidth;
        }

        return ratioFl;
    }

    protected void readFromParcel(Parcel in) {
        url = in.readString();
        originalWidth = in.readInt();
        originalHeight = in.readInt();
        filename = in.readString();
        extension = in.readString();
        // Order must mirror writeToParcel exactly.
        colors = in.readParcelable(Colors.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(originalWidth);
        dest.writeInt(originalHeight);
        dest.writeString(filename);
        dest.writeString(extension);
        dest.writeParcelable(colors, flags);
    }

    public static final Creator CREATOR
            = new Creator() {
        @Override
        public ElletorImage createFromParcel(Parcel in) {
            return new ElletorImage(in);
        }

        @Override
        public ElletorImage[] newArray(int size) {
            return new ElletorImage[size];
        }
    };

    /**
     * Whether the image has a url.
     *
     * @return true when the url is not empty
     */
    public boolean hasUrl() {
        return !TextUtils.isEmpty(url);
    }

    /**
     * Return an URL to the default size of image.
     *
     * @return url
     */
    public String getUrl() {
        // Uses a fixed default size of 435.
        return getUrl(435);
    }

    /**
     * Return an URL to the given size of image.
     *
     * @return url
     */
    public String getUrl(int size) {
        return ImageUtil.buildUrlWithSize(url, size);
    }

    public void setColors(Colors colors) {
        this.colors = colors;
    }

    public boolean hasColors() {
        // Both dominant and refined colors are required; a Colors object with either missing
        // counts as no colors.
        return colors != null && colors.getDominantColor() != null && colors.getRefinedColor() != null;
    }

    public Colors getColors() {
        return colors;
    }

    public int getMaxOriginalSizeDimension() {
        return Math.max(originalWidth, originalHeight);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Directly get the attached url, without any size processing.
     * To get an url for a given size use {@link #getUrl(int)}.
     *
     * @return raw url
     */
    public String getRowUrl() {
        // Returns the stored url unchanged, whereas getUrl passes it through ImageUtil with a
        // size.
        return url;
    }

    public int getOriginalWidth() {
        return originalWidth;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }
}
