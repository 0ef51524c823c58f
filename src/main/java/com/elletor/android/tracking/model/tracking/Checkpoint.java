/*
 * One event in a shipment's tracking history, filled from JSON via Gson and carried in Parcels.
 * Tracking keeps a list of these and parcels it through CREATOR as a typed list. All nine fields
 * are strings. writeToParcel and the Parcel constructor handle them in the same fixed order, so
 * any new field must be added at the matching position in both.
 */
package com.elletor.android.tracking.model.tracking;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Checkpoint implements Parcelable {

    private String id;

    private String status;

    private String city;

    @SerializedName("location_information")
    String locationInformation;

    String zip;

    String country;

    @SerializedName("reached_at")
    String reachedAt;

    @SerializedName("tracking_id")
    String trackingId;

    String message;

    public Checkpoint() {
        // Empty constructor
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getCity() {
        return city;
    }

    public String getLocationInformation() {
        return locationInformation;
    }

    public String getZip() {
        return zip;
    }

    public String getCountry() {
        return country;
    }

    public String getReachedAt() {
        return reachedAt;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public String getMessage() {
        return message;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.status);
        dest.writeString(this.city);
        dest.writeString(this.locationInformation);
        dest.writeString(this.zip);
        dest.writeString(this.country);
        dest.writeString(this.reachedAt);
        dest.writeString(this.trackingId);
        dest.writeString(this.message);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. Reordering either side would
     * shift values between fields without raising any error.
     */
    protected Checkpoint(Parcel in) {
        this.id = in.readString();
        this.status = in.readString();
        this.city = in.readString();
        this.locationInformation = in.readString();
        this.zip = in.readString();
        this.country = in.readString();
        this.reachedAt = in.readString();
        this.trackingId = in.readString();
        this.message = in.readString();
    }

    /**
     * Used by Tracking through createTypedArrayList to rebuild its checkpoint list from a Parcel.
     */
    public static final Creator<Checkpoint> CREATOR = new Creator<Checkpoint>() {
        @Override public Checkpoint createFromParcel(Parcel source) {
            return new Checkpoint(source);
        }

        @Override public Checkpoint[] newArray(int size) {
            return new Checkpoint[size];
        }
    };
}
