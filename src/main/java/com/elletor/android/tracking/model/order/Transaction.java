/*
 * Models a payment or refund on an order, filled from JSON via Gson and passed between components
 * as a Parcel. The STATUS_, TYPE_ and GATEWAY_ constants are the raw strings this code compares
 * against the parsed fields. The two display helpers turn the gateway and the status into
 * localized text, using resources from the passed Context. writeToParcel and the Parcel
 * constructor handle the fourteen string fields in the same fixed order, so adding a field means
 * editing both in step.
 */
package com.elletor.android.tracking.model.order;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.R;
import com.elletor.android.util.ResourceUtil;

public class Transaction implements Parcelable {

    /**
     * Joined with the gateway value to build a resource name; for example, gateway "stripe" gives
     * "tracking_gateway_stripe".
     */
    private static final String GATEWAY_RES_PREFIX = "tracking_gateway_";

    public static final String STATUS_FAILED = "failed";
    public static final String STATUS_SUCCEEDED = "succeeded";
    public static final String STATUS_PENDING = "pending";
    public static final String STATUS_PAID = "paid";
    public static final String STATUS_REFUNDED_FULLY = "refunded_fully";
    public static final String STATUS_REFUNDED_PARTIALLY = "refunded_partially";

    public static final String TYPE_PURCHASE = "purchase";
    public static final String TYPE_REFUND = "refund";

    public static final String GATEWAY_STRIPE = "stripe";


    private String status;
    @SerializedName("order_id")
    private String orderId;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("modified_at")
    private String modifiedAt;
    private String token;
    @SerializedName("failure_reason")
    private String failureReason;
    private String currency;
    private String amount;
    @SerializedName("gateway_transaction_id")
    private String gatewayTransactionId;
    private String id;
    @SerializedName("error_reason")
    private String errorReason;
    private String type;
    private String gateway;
    @SerializedName("pending_reason")
    private String pendingReason;

    public Transaction() {
        //Empty constructor
    }

    public String getStatus() {
        return status;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getModifiedAt() {
        return modifiedAt;
    }

    public String getToken() {
        return token;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public String getCurrency() {
        return currency;
    }

    public String getAmount() {
        return amount;
    }

    public String getGatewayTransactionId() {
        return gatewayTransactionId;
    }

    public String getId() {
        return id;
    }

    public String getErrorReason() {
        return errorReason;
    }

    public String getType() {
        return type;
    }

    public String getGateway() {
        return gateway;
    }

    public String getPendingReason() {
        return pendingReason;
    }


    /**
     * Reads the fields in the same order writeToParcel writes them. A mismatch would silently
     * shift values between fields.
     */
    protected Transaction(Parcel in) {
        this.status = in.readString();
        this.orderId = in.readString();
        this.createdAt = in.readString();
        this.modifiedAt = in.readString();
        this.token = in.readString();
        this.failureReason = in.readString();
        this.currency = in.readString();
        this.amount = in.readString();
        this.gatewayTransactionId = in.readString();
        this.id = in.readString();
        this.errorReason = in.readString();
        this.type = in.readString();
        this.gateway = in.readString();
        this.pendingReason = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.status);
        dest.writeString(this.orderId);
        dest.writeString(this.createdAt);
        dest.writeString(this.modifiedAt);
        dest.writeString(this.token);
        dest.writeString(this.failureReason);
        dest.writeString(this.currency);
        dest.writeString(this.amount);
        dest.writeString(this.gatewayTransactionId);
        dest.writeString(this.id);
        dest.writeString(this.errorReason);
        dest.writeString(this.type);
        dest.writeString(this.gateway);
        dest.writeString(this.pendingReason);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            return new Transaction(in);
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };

    /**
     * @return The target name for the store's configured payment method
     */
    public CharSequence getPaymentMethodDisplayString(Context context) {
        // The concatenated name is passed to ResourceUtil.getString. A null gateway still yields a
        // name, ending in "null". TextUtils.isEmpty treats a null result the same as an empty one,
        // and either case falls back to the generic R.string.unknown text.
        CharSequence string = ResourceUtil.getString(context, GATEWAY_RES_PREFIX + gateway);
        return TextUtils.isEmpty(string) ? context.getString(R.string.unknown) : string;
    }

    /**
     * Only succeeded, pending and failed get localized text. Any other value, such as paid or the
     * refunded statuses, is returned unchanged, and a null status returns null.
     */
    public String getDisplayStatus(Context context) {
        if (STATUS_SUCCEEDED.equals(status)) {
            return context.getString(R.string.order_row_status_succeeded);
        } else if (STATUS_PENDING.equals(status)) {
            return context.getString(R.string.order_row_status_pending);
        } else if (STATUS_FAILED.equals(status)) {
            return context.getString(R.string.order_row_status_failed);
        } else {
            return status;
        }
    }
}
