/*
 * Tracks one image picked for upload by its Uri and an int state that moves between new, uploading
 * and failed. Equality and hashing use only the Uri, so the same image stays equal as its state
 * changes.
 */
package com.elletor.android.merchant.model;

import android.net.Uri;

public class UploadImage {
    /**
     * State codes held in state. Retrying and uploading share the UPLOADING value.
     */
    public static final int NEW = 0;
    public static final int UPLOADING = 1;
    public static final int FAILED = 2;

    private Uri uri;
    private int state;

    public UploadImage(Uri uri) {
        this.uri = uri;
        state = NEW;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean hasError() {
        return state == FAILED;
    }

    public boolean isNew() {
        return state == NEW;
    }

    public void setHasError() {
        state = FAILED;
    }

    public void setIsRetrying() {
        state = UPLOADING;
    }

    public void setIsUploading() {
        state = UPLOADING;
    }

    /**
     * Accepts any int; only NEW, UPLOADING and FAILED are recognised by isNew and hasError.
     */
    public void setState(int state) {
        this.state = state;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UploadImage that = (UploadImage) o;

        return (uri != null ? uri.equals(that.uri) : that.uri == null);
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }
}
