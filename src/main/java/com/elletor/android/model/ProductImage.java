/*
 * Adds an id and created/modified timestamps to ElletorImage. It offers copy constructors, parcels
 * through the inherited readFromParcel hook, and can derive filename and extension from the url.
 */
package com.elletor.android.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Image with an id and timestamps on top of ElletorImage. Superclass fields go first in the
 * parcel, then id, createdAt and modifiedAt.
 */
public class ProductImage extends ElletorImage implements Parcelable {
    @Expose
    private String id;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("modified_at")
    private String modifiedAt;

    public ProductImage() {
        super();
    }

    /**
     * Copies only url and original size from a plain image, so id and timestamps stay null.
     */
    public ProductImage(ElletorImage ti) {
        url = ti.url;
        originalHeight = ti.originalHeight;
        originalWidth = ti.originalWidth;
    }

    /**
     * Copies url, id, timestamps and original size, but not filename or extension.
     */
    public ProductImage(ProductImage image) {
        this.url = image.url;
        this.id = image.id;
        this.createdAt = image.createdAt;
        this.modifiedAt = image.modifiedAt;
        this.originalHeight = image.originalHeight;
        this.originalWidth = image.originalWidth;
    }

    /**
     * this() builds an empty image first. The overridden readFromParcel then fills superclass
     * fields before id, createdAt and modifiedAt.
     */
    public ProductImage(Parcel in) {
        this();
        readFromParcel(in);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        public ProductImage createFromParcel(Parcel in) {
            return new ProductImage(in);
        }

        public ProductImage[] newArray(int size) {
            return new ProductImage[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(id);
        parcel.writeString(createdAt);
        parcel.writeString(modifiedAt);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        id = in.readString();
        createdAt = in.readString();
        modifiedAt = in.readString();
    }

    /**
     * Compares the exact class plus id and url only, with null matching null. Two images that
     * differ only in timestamps or size count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProductImage that = (ProductImage) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (url != null ? !url.equals(that.url) : that.url != null) return false;

        return true;
    }

    /**
     * Sets filename to the url's last path segment and extension to everything from its first dot,
     * dot included. A url ending in /img/photo.v2.jpg gives photo.v2.jpg and .v2.jpg, and a name
     * with no dot gets an empty extension. A null url leaves both fields untouched.
     */
    public void fixRequiredApiProperties() {
        if (url != null) {
            String fileName = Uri.parse(url).getLastPathSegment();
            int index = fileName.indexOf(".");
            String extension = "";
            if (index >= 0) {
                extension = fileName.substring(index);
            }

            this.filename = fileName;
            this.extension = extension;
        }
    }
}
