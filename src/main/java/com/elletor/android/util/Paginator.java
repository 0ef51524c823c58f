/*
 * Holds paging state for a list loader: page number, last item id, a stop flag and an in-flight
 * flag. It starts at page 0 and can be passed through a Parcel.
 */
package com.elletor.android.util;

import android.os.Parcel;
import android.os.Parcelable;

public class Paginator implements Parcelable {

    private int page;
    private String lastId;
    private boolean stop;
    private boolean loading;

    public Paginator() {
        clear();
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, with the booleans stored as
     * single bytes.
     */
    protected Paginator(Parcel in) {
        page = in.readInt();
        lastId = in.readString();
        stop = in.readByte() != 0;
        loading = in.readByte() != 0;
    }

    public void incrementPage() {
        page++;
    }

    public void clear() {
        page = 0;
        lastId = null;
        stop = false;
        loading = false;
    }

    public void stop() {
        stop = true;
    }

    public boolean isStopped() {
        return stop;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public int getPage() {
        return page;
    }

    /**
     * Never goes below 1, so a value of 0 or 1 stays unchanged.
     */
    public void reversePage() {
        if(page > 1) {
            page--;
        }
    }

    /**
     * Steps back so that the next incrementPage asks for the current page again, as after a failed
     * request. reversePage stops at 1, so on the first page the paginator is cleared instead.
     */
    public void reversePageForRetry() {
        if (page > 1) {
            reversePage();
        } else {
            clear();
        }
    }

    public String getLastId() {
        return lastId;
    }

    public void setLastId(String lastId) {
        this.lastId = lastId;
    }

    // Parcelable
    // ==============================================================================================

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor.
        dest.writeInt(page);
        dest.writeString(lastId);
        dest.writeByte((byte) (stop ? 1 : 0));
        dest.writeByte((byte) (loading ? 1 : 0));
    }

    public static final Creator<Paginator> CREATOR = new Creator<Paginator>() {
        @Override
        public Paginator createFromParcel(Parcel in) {
            return new Paginator(in);
        }

        @Override
        public Paginator[] newArray(int size) {
            return new Paginator[size];
        }
    };
}
