package com.elletor.android.tracking.model.order;

import android.os.Parcel;
import android.os.Parcelable;

import com.elletor.android.inbox.model.Colors;

/**
 * Colors of an order item's image, with the same display variants as the inbox colors.
 */
public class ImageMetadata extends Colors implements Parcelable {

    public ImageMetadata() {
    }

    protected ImageMetadata(Parcel in) {
        super(in);
    }

    /**
     * Rebuilds an ImageMetadata rather than a plain Colors when it is read from a parcel. The
     * class adds no fields, so the parcel holds only what Colors writes.
     */
    public static final Creator<ImageMetadata> CREATOR = new Creator<ImageMetadata>() {
        @Override
        public ImageMetadata createFromParcel(Parcel in) {
            return new ImageMetadata(in);
        }

        @Override
        public ImageMetadata[] newArray(int size) {
            return new ImageMetadata[size];
        }
    };
}
