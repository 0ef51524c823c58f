/*
 * Holds one shipping charge attached to an order, filled from JSON (the SerializedName annotations
 * give the Gson key names) and sent between Android components as a Parcel. writeToParcel emits
 * the nine string fields in a fixed order and then the extra data map as a count followed by
 * key/value pairs. The Parcel constructor reads them back in exactly that order, so the two
 * methods must change together. The only derived value is the pick-up location, looked up in the
 * data map under the PICK_UP_LOCATION key.
 */
package com.elletor.android.tracking.model.order;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.ArrayMap;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class ShippingLine implements Parcelable {

    /**
     * Key in the data map under which getPickUpLocation finds its value.
     */
    public static final String PICK_UP_LOCATION = "pick_up_location";
    private String id;
    @SerializedName("order_id")
    private String orderId;
    @SerializedName("modified_at")
    private String modifiedAt;
    @SerializedName("created_at")
    private String createdAt;
    private String label;
    private String currency;
    @SerializedName("reference_id")
    private String referenceId;
    private String price;
    @SerializedName("pricing_type")
    private String pricingType;
    /**
     * Created empty up front so the Parcel constructor can put entries into it directly; the
     * getter and writeToParcel still cope with a null map.
     */
    private ArrayMap<String, String> data = new ArrayMap<String, String>();

    public ShippingLine() {
    }

    public String getId() {
        return id;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getModifiedAt() {
        return modifiedAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getLabel() {
        return label;
    }

    public String getCurrency() {
        return currency;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public String getPrice() {
        return price;
    }

    public String getPricingType() {
        return pricingType;
    }

    /**
     * Returns null in three cases: the map is null, the key is absent, or the key maps to null.
     */
    public String getPickUpLocation() {
        return data != null && data.containsKey(PICK_UP_LOCATION) ? data.get(PICK_UP_LOCATION) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.orderId);
        dest.writeString(this.modifiedAt);
        dest.writeString(this.createdAt);
        dest.writeString(this.label);
        dest.writeString(this.currency);
        dest.writeString(this.referenceId);
        dest.writeString(this.price);
        dest.writeString(this.pricingType);

        // A null map is written as a count of zero, so after a round trip through a Parcel it
        // comes back as an empty map rather than null.
        if (data == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(data.size());
            // Each entry is written key first and then value, which is the order the Parcel
            // constructor reads them.
            for (Map.Entry<String, String> entry : data.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        }
    }

    /**
     * Must read fields in the same order writeToParcel writes them, or every later field gets the
     * wrong value.
     */
    protected ShippingLine(Parcel in) {
        this.id = in.readString();
        this.orderId = in.readString();
        this.modifiedAt = in.readString();
        this.createdAt = in.readString();
        this.label = in.readString();
        this.currency = in.readString();
        this.referenceId = in.readString();
        this.price = in.readString();
        this.pricingType = in.readString();

        // The count decides how many key/value pairs to read; put evaluates its arguments left to
        // right, so the key is read before the value, matching the write order.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            data.put(in.readString(), in.readString());
        }
    }

    public static final Creator<ShippingLine> CREATOR = new Creator<ShippingLine>() {
        public ShippingLine createFromParcel(Parcel source) {
            return new ShippingLine(source);
        }

        public ShippingLine[] newArray(int size) {
            return new ShippingLine[size];
        }
    };
}
