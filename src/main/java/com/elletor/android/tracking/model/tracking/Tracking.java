/*
 * A shipment tracking record, filled from JSON via Gson, holding a Carrier and a list of
 * Checkpoint events. The status string is the shared state behind every derived value here: the
 * status and sub-status text, the icon, the push message, the emoji, and whether the error card or
 * the checkpoints card should show. The setters can change the status after parsing, and every
 * later call to those methods follows the new value. writeToParcel writes the strings, the Carrier
 * as a nested Parcelable and the checkpoints as a typed list. The Parcel constructor reads them
 * back in the same order.
 */
package com.elletor.android.tracking.model.tracking;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.R;
import com.elletor.android.inbox.InboxUtil;
import com.elletor.android.util.DateUtil;
import com.elletor.android.util.ResourceUtil;

import java.util.ArrayList;
import java.util.Date;

public class Tracking implements Parcelable {

    public static final String STATUS_PENDING = "pending";
    private static final String STATUS_DELIVERED = "delivered";
    private static final String STATUS_IN_TRANSIT = "in_transit";
    private static final String STATUS_EXCEPTION = "exception";
    private static final String STATUS_INFO_RECEIVED = "info_received";
    private static final String STATUS_FAILED_ATTEMPT = "failed_attempt";
    private static final String STATUS_EXPIRED = "expired";
    private static final String STATUS_OUT_FOR_DELIVERY = "out_for_delivery";

    /**
     * Prefixed to the status to build a string resource name; for example, "in_transit" gives
     * "tracking_status_in_transit".
     */
    private static final String STATUS_RES_PREFIX = "tracking_status_";

    /**
     * Prefixed to the status to build a drawable name; for example, "delivered" gives
     * "ic_delivered".
     */
    private static final String IC_PREFIX = "ic_";

    private String id;

    private String status;

    @SerializedName("destination_country")
    private String destinationCountry;

    @SerializedName("shipment_weight_unit")
    private String shipmentWeightUnit;

    @SerializedName("origin_country")
    private String originCountry;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("expected_delivery_at")
    private String expectedDeliveryAt;

    @SerializedName("order_id")
    private String orderId;

    @SerializedName("order_number")
    private String orderNumber;

    @SerializedName("order_token")
    private String orderToken;

    @SerializedName("shipment_type")
    private String shipmentType;

    @SerializedName("tracking_number")
    private String trackingNumber;

    private Carrier carrier;

    @SerializedName("signed_by")
    private String signedBy;

    @SerializedName("shipment_weight")
    private String shipmentWeight;

    private String active;

    @SerializedName("shipment_package_count")
    private String shipmentPackageCount;

    @SerializedName("store_id")
    private String storeId;

    private ArrayList<Checkpoint> checkpoints;

    public Tracking() {
        // Empty constructor
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Whatever ResourceUtil.getString returns for the built name is passed back as is, with no
     * fallback text here.
     */
    public CharSequence getStatusDisplayString(Context context) {
        return ResourceUtil.getString(context, STATUS_RES_PREFIX + status);
    }

    /**
     * Only exception, failed_attempt, expired, in_transit and info_received produce a line.
     * In_transit and info_received defer to the expected-delivery text, which may itself be null.
     * Every other status returns null.
     */
    public CharSequence getSubStatusDisplayString(Context context) {
        if (STATUS_EXCEPTION.equals(status)) {
            return context.getString(R.string.tracking_check_with_carrier);
        } else if (STATUS_FAILED_ATTEMPT.equals(status)) {
            return context.getString(R.string.tracking_contact_carrier);
        } else if (STATUS_EXPIRED.equals(status)) {
            return context.getString(R.string.tracking_no_tracking_received);
        } else if (STATUS_IN_TRANSIT.equals(status) || STATUS_INFO_RECEIVED.equals(status)) {
            return getExpectedByDisplayString(context);
        }

        return null;
    }

    /**
     * Returns null when the expected date is empty, when InboxUtil.getDate gives no date, or when
     * the day difference is negative. A difference of zero shows the "today" text. A positive
     * difference is turned into a relative span formatted no finer than hours, and that span is
     * inserted into the expected-delivery string.
     */
    private CharSequence getExpectedByDisplayString(Context context) {
        if (!TextUtils.isEmpty(expectedDeliveryAt)) {
            Date deliveryDate = InboxUtil.getDate(expectedDeliveryAt);

            if (deliveryDate != null) {
                Date currentDate = new Date(System.currentTimeMillis());
                long dayDifference = DateUtil.getDayDifference(deliveryDate, currentDate);

                if (dayDifference == 0) {
                    return context.getString(R.string.tracking_delivery_today);
                } else if (dayDifference > 0) {
                    CharSequence dateSpan = DateUtils.getRelativeTimeSpanString(
                            deliveryDate.getTime(),
                            currentDate.getTime(),
                            DateUtils.HOUR_IN_MILLIS
                    );

                    return context.getString(R.string.tracking_expected_delivery_in, dateSpan);
                }
            }
        }

        return null;
    }

    /**
     * getIdentifier returns 0 when no drawable has the built name, and that case falls back to
     * R.drawable.none. A null status looks for "ic_null".
     */
    public int getStatusIconResource(Context context) {
        int id = context.getResources().getIdentifier(
                IC_PREFIX + status,
                "drawable",
                context.getPackageName());

        return (id == 0) ? R.drawable.none : id;
    }

    public String getDestinationCountry() {
        return destinationCountry;
    }

    public String getShipmentWeightUnit() {
        return shipmentWeightUnit;
    }

    public String getOriginCountry() {
        return originCountry;
    }

    public String getUserId() {
        return userId;
    }

    public String getExpectedDeliveryAt() {
        return expectedDeliveryAt;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getOrderToken() {
        return orderToken;
    }

    public String getShipmentType() {
        return shipmentType;
    }

    public String getTrackingNumber() {
        return trackingNumber;
    }

    public Carrier getCarrier() {
        return carrier;
    }

    public String getSignedBy() {
        return signedBy;
    }

    public String getShipmentWeight() {
        return shipmentWeight;
    }

    public String getActive() {
        return active;
    }

    public String getShipmentPackageCount() {
        return shipmentPackageCount;
    }

    public String getStoreId() {
        return storeId;
    }

    public ArrayList<Checkpoint> getCheckpoints() {
        return checkpoints;
    }


    public void setCheckpoints(ArrayList<Checkpoint> checkpoints) {
        this.checkpoints = checkpoints;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.status);
        dest.writeString(this.destinationCountry);
        dest.writeString(this.shipmentWeightUnit);
        dest.writeString(this.originCountry);
        dest.writeString(this.userId);
        dest.writeString(this.expectedDeliveryAt);
        dest.writeString(this.orderId);
        dest.writeString(this.orderNumber);
        dest.writeString(this.orderToken);
        dest.writeString(this.shipmentType);
        dest.writeString(this.trackingNumber);
        // writeParcelable records the Carrier's class name, so the read side passes Carrier's
        // class loader to rebuild it.
        dest.writeParcelable(this.carrier, flags);
        dest.writeString(this.signedBy);
        dest.writeString(this.shipmentWeight);
        dest.writeString(this.active);
        dest.writeString(this.shipmentPackageCount);
        dest.writeString(this.storeId);
        // A null list is written as a -1 count, and createTypedArrayList turns that back into
        // null, so a null list stays null after a round trip.
        dest.writeTypedList(checkpoints);
    }

    protected Tracking(Parcel in) {
        this.id = in.readString();
        this.status = in.readString();
        this.destinationCountry = in.readString();
        this.shipmentWeightUnit = in.readString();
        this.originCountry = in.readString();
        this.userId = in.readString();
        this.expectedDeliveryAt = in.readString();
        this.orderId = in.readString();
        this.orderNumber = in.readString();
        this.orderToken = in.readString();
        this.shipmentType = in.readString();
        this.trackingNumber = in.readString();
        this.carrier = in.readParcelable(Carrier.class.getClassLoader());
        this.signedBy = in.readString();
        this.shipmentWeight = in.readString();
        this.active = in.readString();
        this.shipmentPackageCount = in.readString();
        this.storeId = in.readString();
        this.checkpoints = in.createTypedArrayList(Checkpoint.CREATOR);
    }

    public static final Creator<Tracking> CREATOR = new Creator<Tracking>() {
        @Override public Tracking createFromParcel(Parcel source) {
            return new Tracking(source);
        }

        @Override public Tracking[] newArray(int size) {
            return new Tracking[size];
        }
    };


    /**
     * False for both a null list and an empty one.
     */
    public boolean hasCheckpoints() {
        return checkpoints != null && !checkpoints.isEmpty();
    }

    /**
     * Returns a percent-encoded string chosen by status, still in its encoded form. The initial
     * value is the default for pending, null and any other unlisted status. In_transit and
     * out_for_delivery share the same value.
     */
    public String getEmoji() {
        String emojiToReturn = "%F0%9F%93%A6";

        if (STATUS_DELIVERED.equals(status)) {
            emojiToReturn = "%F0%9F%8E%89";
        } else if (STATUS_EXCEPTION.equals(status)) {
            emojiToReturn = "%E2%9A%A0";
        } else if (STATUS_EXPIRED.equals(status)) {
            emojiToReturn = "%F0%9F%95%92";
        } else if (STATUS_FAILED_ATTEMPT.equals(status)) {
            emojiToReturn = "%E2%9B%94";
        } else if (STATUS_IN_TRANSIT.equals(status)) {
            emojiToReturn = "%F0%9F%9A%9A";
        } else if (STATUS_INFO_RECEIVED.equals(status)) {
            emojiToReturn = "%F0%9F%93%9D";
        } else if (STATUS_OUT_FOR_DELIVERY.equals(status)) {
            emojiToReturn = "%F0%9F%9A%9A";
        }
        return emojiToReturn;
    }

    /**
     * Only in_transit, out_for_delivery, delivered, failed_attempt and exception yield a message,
     * each with storeName inserted as the format argument. Any other status returns null.
     */
    public CharSequence getPushMessageString(Context context, String storeName) {
        CharSequence string = null;
        if (STATUS_IN_TRANSIT.equals(status)) {
            string = context.getString(R.string.push_tracking_in_transit, storeName);
        } else if (STATUS_OUT_FOR_DELIVERY.equals(status)) {
            string = context.getString(R.string.push_tracking_out_for_delivery, storeName);
        } else if (STATUS_DELIVERED.equals(status)) {
            string = context.getString(R.string.push_tracking_delivered, storeName);
        } else if (STATUS_FAILED_ATTEMPT.equals(status)) {
            string = context.getString(R.string.push_tracking_failed_attempt, storeName);
        } else if (STATUS_EXCEPTION.equals(status)) {
            string = context.getString(R.string.push_tracking_exception, storeName);
        }
        return string;
    }


    /**
     * Changing the status changes the result of every display and card method above.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusException() {
        setStatus(STATUS_EXCEPTION);
    }

    public void setStatusFailedAttempt() {
        setStatus(STATUS_FAILED_ATTEMPT);
    }

    public void setStatusInTransit() {
        setStatus(STATUS_IN_TRANSIT);
    }

    public void setStatusDelivered() {
        setStatus(STATUS_DELIVERED);
    }

    public void setStatusOutForDelivery() {
        setStatus(STATUS_OUT_FOR_DELIVERY);
    }

    /**
     * The error card never shows alongside the checkpoints card. For example, status exception
     * with no checkpoints shows the error card, but the same status with checkpoints shows only
     * the checkpoints card.
     */
    public boolean shouldShowErrorCard() {
        return !shouldShowCheckpointsCard()
            && statusEqualsAny(STATUS_EXCEPTION, STATUS_FAILED_ATTEMPT, STATUS_EXPIRED);
    }

    /**
     * Checkpoints force this to true whatever the status. Without them, only the four listed
     * statuses qualify.
     */
    public boolean shouldShowCheckpointsCard() {
        return hasCheckpoints() || statusEqualsAny(STATUS_IN_TRANSIT,
                                                   STATUS_DELIVERED, STATUS_OUT_FOR_DELIVERY,
                                                   STATUS_INFO_RECEIVED);
    }

    /**
     * TextUtils.equals handles a null status, which matches none of the non-null constants, so the
     * result is false. The loop stops at the first match.
     */
    private boolean statusEqualsAny(String... statuses) {
        boolean equals = false;
        for (String status : statuses) {
            if (TextUtils.equals(this.status, status)) {
                equals = true;
                break;
            }
        }
        return equals;
    }
}
