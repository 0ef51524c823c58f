/*
 * Models one store order as deserialized with Gson, exposes its fields, and turns its status
 * strings into the colours, icons and localized text the order screens show. The display status
 * drives most presentation: `getStatusMappingColor` picks a colour, `getStatusDrawableResource`
 * reuses that colour to tint its fallback icon, and `getStatusString` and `StringProvider` resolve
 * the label text. Payment, fulfillment and order status strings feed the boolean checks that
 * decide which actions apply, such as shipping, cancelling, refunding or disputing. The order
 * travels between Android components as a `Parcelable`, so `writeToParcel` and the `Parcel`
 * constructor must read and write fields in exactly the same order.
 */
package com.elletor.android.tracking.model.order;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.R;
import com.elletor.android.helper.PriceFormatHelper;
import com.elletor.android.inbox.InboxUtil;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.util.DateUtil;
import com.elletor.android.util.TypefaceSpan;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Equality and hashing depend only on `id`, so two instances with the same id but different status
 * or totals count as the same order in sets and list lookups.
 */
@SuppressWarnings("unused")
public class Order implements Parcelable {

    /**
     * Values of the `status` field; only `STATUS_CANCELLED` is compared against it in this class.
     */
    public static final String STATUS_CANCELLED = "cancelled";
    public static final String STATUS_OPEN = "open";

    /**
     * Values of `displayStatus` that the colour, icon and text switches below branch on;
     * `getStatusString` also appends them to `RES_PREFIX` to build string resource names.
     */
    public static final String DISPLAY_STATUS_DELIVERED = "delivered";
    public static final String DISPLAY_STATUS_INFO_RECEIVED = "info_received";
    public static final String DISPLAY_STATUS_IN_TRANSIT = "in_transit";
    public static final String DISPLAY_STATUS_OUT_FOR_DELIVERY = "out_for_delivery";
    public static final String DISPLAY_STATUS_AWAITING_FULFILLMENT = "awaiting_fulfillment";
    public static final String DISPLAY_STATUS_FAILED_ATTEMPT = "failed_attempt";
    public static final String DISPLAY_STATUS_EXCEPTION = "exception";
    public static final String DISPLAY_STATUS_PICKED_UP = "picked_up";
    public static final String DISPLAY_STATUS_AWAITING_PICK_UP = "awaiting_pick_up";
    public static final String DISPLAY_STATUS_SHIPPED = "shipped";
    public static final String DISPLAY_STATUS_DENIED = "denied";
    public static final String DISPLAY_STATUS_CANCELLED = "cancelled";
    public static final String DISPLAY_STATUS_PENDING = "pending";
    public static final String DISPLAY_STATUS_REFUNDED_FULLY = "refunded_fully";
    public static final String DISPLAY_STATUS_REFUNDED_PARTIALLY = "refunded_partially";

    /**
     * The one `disputeStatus` value that makes `canBeDisputed` return true.
     */
    public static final String DISPUTE_STATUS_ELIGIBLE = "eligible";

    /**
     * Placeholder that `getPaymentMethodDisplayString` shows when there is no purchase transaction
     * to describe.
     */
    private static final String EN_DASH = "–";
    /**
     * Prefix joined with `displayStatus` to look up a string resource by name, for example
     * "order_row_status_denied".
     */
    private static final String RES_PREFIX = "order_row_status_";

    private String id;
    @SerializedName("store_id") private String storeId;
    @SerializedName("user_id") private String userId;
    @SerializedName("cart_id") private String cartId;
    private OrderStore store;
    private String status;
    @SerializedName("payment_status") private String paymentStatus;
    @SerializedName("dispute_status") private String disputeStatus;
    @SerializedName("fulfillment_status") private String fulfillmentStatus;
    @SerializedName("display_status") private String displayStatus;
    @SerializedName("modified_at") private String modifiedAt;
    @SerializedName("created_at") private String createdAt;
    private String locale;
    private String number;
    private String currency;
    private Fulfillment fulfillment;
    @SerializedName("invoice_fee") private String invoiceFee;
    @SerializedName("store_country") private String storeCountry;
    private String note;
    private String email;
    private String attribution;
    /**
     * Booleans have no native parcel form here and are written and read as a single byte, 1 for
     * true and 0 for false.
     */
    private boolean locked;
    @SerializedName("is_visible_in_dashboard") private boolean isVisibleInDashboard;
    private String token;
    @SerializedName("elletor_shopper") private boolean elletorShopper;
    @SerializedName("shipping_tax") private String shippingTax;
    @SerializedName("prices_include_tax") private boolean pricesIncludeTax;
    @SerializedName("tax_type") private String taxType;
    @SerializedName("item_tax") private String itemTax;
    @SerializedName("invoice_fee_tax") private String invoiceFeeTax;
    private String subtotal;
    @SerializedName("tax_total") private String taxTotal;
    @SerializedName("shipping_total") private String shippingTotal;
    @SerializedName("item_total") private String itemTotal;
    @SerializedName("grand_total") private String grandTotal;
    @SerializedName("discount_total") private String discountTotal;
    @SerializedName("refundable_total") private String refundableTotal;
    @SerializedName("client_ip") private String clientIP;
    @SerializedName("billing_address") private Address billingAddress;
    @SerializedName("shipping_address") private Address shippingAddress;
    @SerializedName("shipping_line") private ShippingLine shippingLine;

    /**
     * Each list stays null when absent from the JSON; `addTransaction` and `addNote` create their
     * list on first use, and the readers null-check before iterating.
     */
    private ArrayList<Adjustment> adjustments;
    private ArrayList<Item> items;
    private ArrayList<Transaction> transactions;
    @SerializedName("internal_notes") private ArrayList<InternalNote> internalNotes;

    /**
     * No-argument constructor, which Gson can use to create the instance before it fills the
     * fields from JSON.
     */
    public Order() {}

    public String getId() {
        return id;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getSubtotal() {
        return subtotal;
    }

    public String getNumber() {
        return number;
    }

    public String getCurrency() {
        return currency;
    }

    public Fulfillment getFulfillment() {
        return fulfillment;
    }

    public String getTaxTotal() {
        return taxTotal;
    }

    public String getUserId() {
        return userId;
    }

    public String getTaxType() {
        return taxType;
    }

    public String getNote() {
        return note;
    }

    public String getEmail() {
        return email;
    }

    public String getStatus() {
        return status;
    }

    public String getDisplayStatus() {
        return displayStatus;
    }

    public String getShippingTotal() {
        return shippingTotal;
    }

    public String getGrandTotal() {
        return grandTotal;
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getStoreCountry() {
        return storeCountry;
    }

    public String getToken() {
        return token;
    }

    public Address getShippingAddress() {
        return shippingAddress;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public void setFulfillment(Fulfillment fulfillment) {
        this.fulfillment = fulfillment;
    }

    /**
     * Returns a check icon for the shipped-or-later statuses; any other status gets the generic
     * icon tinted with the same colour `getStatusMappingColor` picks.
     */
    public Drawable getStatusDrawableResource(Context context) {
        Drawable drawable;

        // A switch on a String throws NullPointerException when the value is null, so
        // `displayStatus` must be set before this is called.
        switch (displayStatus) {
            case Order.DISPLAY_STATUS_IN_TRANSIT:
            case Order.DISPLAY_STATUS_INFO_RECEIVED:
            case Order.DISPLAY_STATUS_OUT_FOR_DELIVERY:
            case Order.DISPLAY_STATUS_SHIPPED:
            case Order.DISPLAY_STATUS_DELIVERED:
            case Order.DISPLAY_STATUS_PICKED_UP:
                drawable = context.getResources().getDrawable(R.drawable.ic_done_green_24dp);
                break;
            default:
                drawable = context.getResources().getDrawable(R.drawable.order_row_status_unhandled);
                // SRC_ATOP paints the colour over the icon's visible pixels, so an
                // "awaiting_fulfillment" order two or fewer days old shows the generic icon in the
                // unhandled colour.
                drawable.setColorFilter(getStatusMappingColor(context), PorterDuff.Mode.SRC_ATOP);
                break;
        }

        return drawable;
    }

    /**
     * Maps `displayStatus` to a colour resource and resolves it; the result also tints the
     * fallback icon in `getStatusDrawableResource`. A null display status throws, as in that
     * method.
     */
    public int getStatusMappingColor(Context context) {
        // Default for any status not listed below, for example "shipped" variants the server adds
        // later.
        int resId = R.color.grey_medium;
        switch (displayStatus) {
            case DISPLAY_STATUS_AWAITING_FULFILLMENT:
            case DISPLAY_STATUS_AWAITING_PICK_UP:
                // Age is measured from `createdAt` to now; an order whose day difference comes out
                // as 3 takes the warning colour, while 2 or less keeps the unhandled colour.
                final Date createdDate = DateUtil.getDate(createdAt);
                final Date now = new Date(System.currentTimeMillis());
                long days = DateUtil.getDayDifference(createdDate, now);

                // Unhandled orders older than two days are flagged as a warning
                if (days > 2) {
                    resId = R.color.order_row_status_warning;
                } else {
                    resId = R.color.order_row_status_unhandled;
                }

                break;
            case DISPLAY_STATUS_PICKED_UP:
            case DISPLAY_STATUS_SHIPPED:
            case DISPLAY_STATUS_DELIVERED:
            case DISPLAY_STATUS_OUT_FOR_DELIVERY:
            case DISPLAY_STATUS_IN_TRANSIT:
            case DISPLAY_STATUS_INFO_RECEIVED:
                resId = R.color.order_row_status_success;
                break;
            case DISPLAY_STATUS_EXCEPTION:
            case DISPLAY_STATUS_FAILED_ATTEMPT:
            case DISPLAY_STATUS_REFUNDED_FULLY:
            case DISPLAY_STATUS_PENDING:
            case DISPLAY_STATUS_REFUNDED_PARTIALLY:
                resId = R.color.order_row_status_warning;
                break;
            case DISPLAY_STATUS_CANCELLED:
            case DISPLAY_STATUS_DENIED:
                resId = R.color.order_row_status_error;
                break;

        }

        // Resolves the chosen resource id to a packed ARGB colour value for the given context's
        // resources.
        return context.getResources().getColor(resId);
    }

    /**
     * Looks up a string resource named from the display status at runtime, so new statuses only
     * need a matching resource. Returns null when the status is null or no resource of that name
     * exists.
     */
    public String getStatusString(Context context) {
        String status = displayStatus;
        if (status != null) {
            // `getIdentifier` returns 0 when no string resource has that name, which is what the
            // next check relies on.
            final int id = context.getResources().getIdentifier(RES_PREFIX + status, "string",
                    context.getPackageName());

            if (id != 0) {
                return context.getString(id);
            }
        }
        return null;
    }

    /**
     * A non-null but empty list counts as having no items.
     */
    public boolean hasItems() {
        return items != null && items.size() > 0;
    }

    /**
     * True only when the order is not yet fulfilled, not cancelled, and paid or partly refunded.
     * For example payment "paid" with fulfillment "unfulfilled" is shippable, but the same order
     * with fulfillment "fulfilled" is not.
     */
    public boolean isShippable() {
        return !"fulfilled".equals(fulfillmentStatus)
                && !STATUS_CANCELLED.equals(status)
                && ("paid".equals(paymentStatus)
                || "refunded_partially".equals(paymentStatus));
    }

    /**
     * An order is a pick-up order when its shipping line's pricing type is exactly "pick_up"; a
     * missing shipping line or pricing type gives false.
     */
    public boolean isPickUp() {
        return shippingLine != null && shippingLine.getPricingType() != null
                && shippingLine.getPricingType().equals("pick_up");
    }

    /**
     * Same payment rule as `isShippable`, but fulfillment does not matter, so a fulfilled, paid
     * order can still be cancelled.
     */
    public boolean isCancelable() {
        return !STATUS_CANCELLED.equals(status)
                && ("paid".equals(paymentStatus)
                || "refunded_partially".equals(paymentStatus));
    }

    /**
     * Refund is offered only when the first "purchase" transaction went through the Stripe gateway
     * and the server sent a refundable total.
     */
    public boolean isRefundable() {
        Transaction purchaseTransaction = getPurchaseTransaction();
        return purchaseTransaction != null
                && "stripe"
                .equals(purchaseTransaction.getGateway())
                && refundableTotal != null;
    }

    public boolean isElletorShopper() {
        return elletorShopper;
    }

    /**
     * An order counts as shipped once its fulfillment status is "fulfilled"; `hasTracking` and the
     * status text depend on this.
     */
    public boolean hasBeenShipped() {
        return "fulfilled".equals(fulfillmentStatus);
    }

    public boolean isCancelled() {
        return STATUS_CANCELLED.equals(status);
    }

    public boolean isPending() {
        return "pending".equals(paymentStatus);
    }

    public boolean isRefundedFully() {
        return "refunded_fully".equals(paymentStatus);
    }

    public boolean isRefundedPartially() {
        return "refunded_partially".equals(paymentStatus);
    }

    public boolean isDelivered() {
        return DISPLAY_STATUS_DELIVERED.equals(displayStatus);
    }

    /**
     * Stops at the first discount adjustment; null or empty adjustments give false.
     * `StringProvider.getDiscount` relies on this being true.
     */
    public boolean hasDiscounts() {
        boolean hasDiscount = false;
        if (adjustments != null && !adjustments.isEmpty()) {
            for (Adjustment adjustment : adjustments) {
                if (adjustment.isDiscount()) {
                    hasDiscount = true;
                    break;
                }
            }
        }

        return hasDiscount;
    }

    /**
     * Always returns a new list, empty when there are no discounts, so callers can index it only
     * after checking its size or `hasDiscounts`.
     */
    public ArrayList<Adjustment> getDiscounts() {
        ArrayList<Adjustment> discounts = new ArrayList<>();
        if (adjustments != null && !adjustments.isEmpty()) {
            for (Adjustment adjustment : adjustments) {
                if (adjustment.isDiscount()) {
                    discounts.add(adjustment);
                }
            }
        }

        return discounts;
    }

    /**
     * Formats the creation timestamp through the same `InboxUtil` path used for the shipped date.
     */
    public CharSequence getCreatedAtDisplayString() {
        return getDateDisplayString(createdAt);
    }

    /**
     * The fulfillment's creation time is used as the shipped date; without a fulfillment or its
     * date the result is an empty string.
     */
    public CharSequence getShippedDateDisplayString() {
        return fulfillment != null && fulfillment.getCreatedAt() != null
                ? getDateDisplayString(fulfillment.getCreatedAt()) : "";
    }

    /**
     * Parses the raw server timestamp and formats it as an exact date and time with `InboxUtil`.
     */
    private CharSequence getDateDisplayString(String dateString) {
        Date date = InboxUtil.getDate(dateString);
        return InboxUtil.getExactDateTimeString(date);
    }

    public ArrayList<Transaction> getTransactions() {
        return transactions;
    }

    /**
     * Shows the purchase transaction's payment method, or an en dash when there are no
     * transactions or none has type "purchase".
     */
    public CharSequence getPaymentMethodDisplayString(Context context) {
        CharSequence displayString = EN_DASH;
        if (transactions != null && !transactions.isEmpty()) {
            Transaction purchaseTransaction = getPurchaseTransaction();
            displayString = purchaseTransaction == null ? EN_DASH
                    : purchaseTransaction.getPaymentMethodDisplayString(context);
        }
        return displayString;
    }

    /**
     * Returns the first transaction typed "purchase", or null; later purchase entries are ignored.
     */
    private Transaction getPurchaseTransaction() {
        if (transactions == null) {
            return null;
        }
        for (Transaction transaction : transactions) {
            if ("purchase".equals(transaction.getType())) {
                return transaction;
            }
        }
        return null;
    }

    /**
     * Creates the list lazily, because an order parsed without transactions holds a null list.
     */
    public void addTransaction(Transaction newTransaction) {
        if (transactions == null) {
            transactions = new ArrayList<>();
        }

        transactions.add(newTransaction);
    }


    /**
     * Returns the awaiting-tracking text only when the fulfillment's tracking status is "pending";
     * every other case, including a missing fulfillment, yields null.
     */
    public CharSequence getTrackingStatusDisplayString(Context context) {
        if (fulfillment != null
                && !TextUtils.isEmpty(fulfillment.getTrackingStatus())
                && "pending".equals(fulfillment.getTrackingStatus())) {
            return context.getString(R.string.tracking_awaiting_tracking);
        }
        return null;
    }

    public void setFulfillmentStatus(String fulfillmentStatus) {
        this.fulfillmentStatus = fulfillmentStatus;
    }

    /**
     * `store` must be non-null, otherwise this throws NullPointerException; the private `name`
     * field of the nested class is reachable directly from the outer class.
     */
    public String getStoreName() {
        return store.name;
    }

    /**
     * Tracking exists only after shipment and when the fulfillment carries a non-empty tracking
     * number.
     */
    public boolean hasTracking() {
        return hasBeenShipped() && fulfillment != null
                && !TextUtils.isEmpty(fulfillment.getTrackingNumber());
    }

    /**
     * Comparison runs on the constant side's value, so only the exact string "eligible" enables
     * disputes.
     */
    public boolean canBeDisputed() {
        return disputeStatus != null && disputeStatus.equals(DISPUTE_STATUS_ELIGIBLE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the wire format: every field written must be read back in the same
     * position by the `Parcel` constructor, or later fields get shifted values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.storeId);
        dest.writeString(this.userId);
        dest.writeString(this.cartId);
        dest.writeParcelable(this.store, flags);
        dest.writeString(this.status);
        dest.writeString(this.paymentStatus);
        dest.writeString(this.disputeStatus);
        dest.writeString(this.fulfillmentStatus);
        dest.writeString(this.displayStatus);
        dest.writeString(this.modifiedAt);
        dest.writeString(this.createdAt);
        dest.writeString(this.locale);
        dest.writeString(this.number);
        dest.writeString(this.currency);
        dest.writeParcelable(this.fulfillment, flags);
        dest.writeString(this.invoiceFee);
        dest.writeString(this.storeCountry);
        dest.writeString(this.note);
        dest.writeString(this.email);
        dest.writeString(this.attribution);
        dest.writeByte(this.locked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isVisibleInDashboard ? (byte) 1 : (byte) 0);
        dest.writeString(this.token);
        dest.writeByte(this.elletorShopper ? (byte) 1 : (byte) 0);
        dest.writeString(this.shippingTax);
        dest.writeByte(this.pricesIncludeTax ? (byte) 1 : (byte) 0);
        dest.writeString(this.taxType);
        dest.writeString(this.itemTax);
        dest.writeString(this.invoiceFeeTax);
        dest.writeString(this.subtotal);
        dest.writeString(this.taxTotal);
        dest.writeString(this.shippingTotal);
        dest.writeString(this.itemTotal);
        dest.writeString(this.grandTotal);
        dest.writeString(this.discountTotal);
        dest.writeString(this.refundableTotal);
        dest.writeString(this.clientIP);
        dest.writeParcelable(this.billingAddress, flags);
        dest.writeParcelable(this.shippingAddress, flags);
        dest.writeParcelable(this.shippingLine, flags);
        // Typed lists write each element through its own `writeToParcel`; a null list is written
        // as a marker that reads back as null.
        dest.writeTypedList(adjustments);
        dest.writeTypedList(items);
        dest.writeTypedList(transactions);
        dest.writeTypedList(internalNotes);
    }

    /**
     * Reads fields in the same sequence `writeToParcel` wrote them; adding a field means inserting
     * it at the matching position in both.
     */
    protected Order(Parcel in) {
        this.id = in.readString();
        this.storeId = in.readString();
        this.userId = in.readString();
        this.cartId = in.readString();
        // Nested parcelables need a class loader to be recreated; each uses its own class's
        // loader.
        this.store = in.readParcelable(OrderStore.class.getClassLoader());
        this.status = in.readString();
        this.paymentStatus = in.readString();
        this.disputeStatus = in.readString();
        this.fulfillmentStatus = in.readString();
        this.displayStatus = in.readString();
        this.modifiedAt = in.readString();
        this.createdAt = in.readString();
        this.locale = in.readString();
        this.number = in.readString();
        this.currency = in.readString();
        this.fulfillment = in.readParcelable(Fulfillment.class.getClassLoader());
        this.invoiceFee = in.readString();
        this.storeCountry = in.readString();
        this.note = in.readString();
        this.email = in.readString();
        this.attribution = in.readString();
        this.locked = in.readByte() != 0;
        this.isVisibleInDashboard = in.readByte() != 0;
        this.token = in.readString();
        this.elletorShopper = in.readByte() != 0;
        this.shippingTax = in.readString();
        this.pricesIncludeTax = in.readByte() != 0;
        this.taxType = in.readString();
        this.itemTax = in.readString();
        this.invoiceFeeTax = in.readString();
        this.subtotal = in.readString();
        this.taxTotal = in.readString();
        this.shippingTotal = in.readString();
        this.itemTotal = in.readString();
        this.grandTotal = in.readString();
        this.discountTotal = in.readString();
        this.refundableTotal = in.readString();
        this.clientIP = in.readString();
        this.billingAddress = in.readParcelable(Address.class.getClassLoader());
        this.shippingAddress = in.readParcelable(Address.class.getClassLoader());
        this.shippingLine = in.readParcelable(ShippingLine.class.getClassLoader());
        // Each list is rebuilt with its element type's `CREATOR`, which must match the type
        // written in `writeToParcel`.
        this.adjustments = in.createTypedArrayList(Adjustment.CREATOR);
        this.items = in.createTypedArrayList(Item.CREATOR);
        this.transactions = in.createTypedArrayList(Transaction.CREATOR);
        this.internalNotes = in.createTypedArrayList(InternalNote.CREATOR);
    }

    /**
     * Required by the `Parcelable` contract so Android can rebuild orders, and arrays of orders,
     * from a parcel.
     */
    public static final Parcelable.Creator<Order>
            CREATOR = new Parcelable.Creator<Order>() {
        public Order
        createFromParcel(Parcel source) {
            return new Order(source);
        }

        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    public ArrayList<InternalNote> getInternalNotes() {
        return internalNotes;
    }

    public ShippingLine getShippingLine() {
        return shippingLine;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean hasToken() {
        return !TextUtils.isEmpty(token);
    }

    public void setDisplayStatus(String displayStatus) {
        this.displayStatus = displayStatus;
    }

    /**
     * Creates the notes list lazily for orders parsed without internal notes.
     */
    public void addNote(InternalNote note) {
        if (internalNotes == null) {
            internalNotes = new ArrayList<>();
        }

        internalNotes.add(note);
    }

    /**
     * Removes every note whose id equals the given note's id, not just the same instance; a null
     * argument or list is ignored. The iterator is used so removal during the loop does not throw
     * ConcurrentModificationException.
     */
    public void removeNote(InternalNote noteToRemove) {
        if (noteToRemove != null && internalNotes != null) {
            Iterator<InternalNote> iterator = internalNotes.iterator();
            while (iterator.hasNext()) {
                InternalNote note = iterator.next();
                // Each stored note must have a non-null id, since `equals` is called on it.
                if (note.getId().equals(noteToRemove.getId())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Null items count as zero rather than throwing.
     */
    public int getNumberOfItems() {
        return items == null ? 0 : items.size();
    }

    public String getRefundableTotal() {
        return refundableTotal;
    }

    public boolean hasNote() {
        return note != null && note.length() > 0;
    }

    /**
     * Inserts the order number into the localized screen title format.
     */
    public String getTitle(final Context context) {
        return context.getString(R.string.merchant_order_activity_title, number);
    }

    /**
     * Returns an empty string when there is no shipping line.
     */
    public String getShippingLabel() {
        return shippingLine == null ? "" : shippingLine.getLabel();
    }

    /**
     * Classifies the attribution by prefix: "marketplace…" and "storefront…" get their own labels,
     * anything else the generic source label, and a null attribution an empty string.
     */
    public String getAttributionString(Context context) {
        return attribution == null ? "" : attribution.startsWith("marketplace") ?
                context.getString(R.string.order_details_source_marketplace) :
                attribution.startsWith("storefront") ?
                        context.getString(R.string.order_details_source_custom_shop) :
                        context.getString(R.string.order_details_source_other);

    }

    public String getName() {
        return shippingAddress == null ? "" : shippingAddress.getName();
    }

    public boolean hasInternalNotes() {
        return internalNotes != null && !internalNotes.isEmpty();
    }

    /**
     * Two orders are equal when they are of the same class and their ids match, or both ids are
     * null.
     */
    @SuppressWarnings({"RedundantIfStatement", "SimplifiableIfStatement"})
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Order order = (Order) o;

        // When this id is null, only another order with a null id is equal, so unsaved orders all
        // match each other.
        if (id != null) return id.equals(order.id);
        else return order.id == null;

    }

    /**
     * Uses only `id`, keeping hashing consistent with `equals`; all orders with a null id hash to
     * 0.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Builds the formatted text and colours for one order's row; each method reads the wrapped
     * order at call time, so later changes to that order show up.
     */
    public static class StringProvider {

        Order order;

        public StringProvider(Order order) {
            this.order = order;
        }

        /**
         * Chooses the short status label from the display status; several carrier states,
         * including exceptions and failed attempts, all read as in transit. The order's display
         * status must be non-null.
         */
        public CharSequence getStatus(Context context) {
            final String status;
            switch (order.getDisplayStatus()) {
                case Order.DISPLAY_STATUS_CANCELLED:
                    status = context.getString(R.string.order_row_status_cancelled);
                    break;
                case Order.DISPLAY_STATUS_PENDING:
                    status = context.getString(R.string.order_row_status_pending);
                    break;
                case Order.DISPLAY_STATUS_REFUNDED_FULLY:
                    status = context.getString(R.string.order_row_status_refunded_fully);
                    break;
                case Order.DISPLAY_STATUS_REFUNDED_PARTIALLY:
                    status = context.getString(R.string.order_row_status_refunded_partially);
                    break;
                case Order.DISPLAY_STATUS_DELIVERED:
                    status = context.getString(R.string.tracking_status_delivered);
                    break;
                // Denied orders prefer the resource named by `getStatusString`, for example
                // "order_row_status_denied", and fall back to the not-shipped text when no such
                // resource exists.
                case Order.DISPLAY_STATUS_DENIED:
                    final String deniedStatus = order.getStatusString(context);
                    status = deniedStatus != null ? deniedStatus
                            : context.getString(R.string.order_status_not_shipped);
                    break;
                case Order.DISPLAY_STATUS_EXCEPTION:
                case Order.DISPLAY_STATUS_FAILED_ATTEMPT:
                case Order.DISPLAY_STATUS_IN_TRANSIT:
                case Order.DISPLAY_STATUS_INFO_RECEIVED:
                case Order.DISPLAY_STATUS_OUT_FOR_DELIVERY:
                    status = context.getString(R.string.tracking_status_in_transit);
                    break;
                case Order.DISPLAY_STATUS_AWAITING_FULFILLMENT:
                    status = context.getString(R.string.order_status_not_shipped);
                    break;
                case Order.DISPLAY_STATUS_AWAITING_PICK_UP:
                    status = context.getString(R.string.order_status_not_picked_up);
                    break;
                case Order.DISPLAY_STATUS_PICKED_UP:
                    status = context.getString(R.string.order_row_status_picked_up);
                    break;
                case Order.DISPLAY_STATUS_SHIPPED:
                    status = context.getString(R.string.order_status_shipped);
                    break;
                // Any status without its own case, including "awaiting" values added by the server
                // later, is shown as not shipped.
                default:
                    status = context.getString(R.string.order_status_not_shipped);
                    break;
            }

            return status;
        }

        /**
         * Cancellation wins over shipment: a cancelled order is grey even when fulfilled, a
         * shipped order uses the success colour, and everything else is grey.
         */
        public int getStatusTextColor(Context context) {
            return order.isCancelled() ? context.getResources().getColor(R.color.txt_grey)
                    : order.hasBeenShipped()
                    ? context.getResources().getColor(R.color.order_row_status_success)
                    : context.getResources().getColor(R.color.txt_grey);
        }

        /**
         * Builds the longer status sentence, choosing among cancelled, picked up, awaiting
         * pick-up, shipped and not shipped, in that order of priority.
         */
        public CharSequence getStatusLabel(Context context) {
            final String storeCountry = LocaleManager.getInstance()
                    .getCountryNameWithCode(order.getStoreCountry());
            // Shopper location reads "city, state, country", with the state part left out when
            // empty; for a shipping address with no state it becomes the city, ", " and then the
            // country name looked up from its code.
            final StringBuilder shopperLocation = new StringBuilder();

            // Without a shipping address the location stays empty but is still passed into the
            // format strings.
            if (order.getShippingAddress() != null) {
                shopperLocation.append(order.getShippingAddress().getCity())
                        .append(", ");

                if (!TextUtils.isEmpty(order.getShippingAddress().getState())) {
                    shopperLocation.append(order.getShippingAddress().getState())
                            .append(", ");
                }

                shopperLocation.append(LocaleManager.getInstance()
                        .getCountryNameWithCode(order.getShippingAddress().getCountry()));
            }

            CharSequence status;
            // A cancelled order reuses the not-shipped sentence regardless of pick-up or
            // fulfillment state.
            if (order.isCancelled()) {
                status = context.getString(R.string.order_status_label_not_shipped,
                        storeCountry, shopperLocation);
            } else {
                // Both branches that use the fulfillment date require `getFulfillment()` to be
                // non-null once the order counts as shipped, or they throw.
                if (order.isPickUp() && order.hasBeenShipped()) {
                    final String pickedUpDate = DateUtil.getDisplayDateString(
                            order.getFulfillment().getCreatedAt());
                    final String statusText = context.getString(
                            R.string.order_status_label_picked_up,
                            pickedUpDate);
                    final SpannableString spannableStatusText = new SpannableString(statusText);
                    status = spannableStatusText;
                    // `indexOf` finds the first place the date text occurs in the formatted
                    // sentence; the span then covers exactly the date's characters.
                    int start = spannableStatusText.toString().indexOf(pickedUpDate);
                    spannableStatusText.setSpan(new TypefaceSpan(context, Typeface.NORMAL),
                            start, pickedUpDate.length() + start,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (order.isPickUp()) {
                    // A pick-up order not yet collected shows its pick-up location; this requires
                    // a shipping line, which `isPickUp` has already confirmed.
                    status = context.getString(R.string.order_status_label_pickup_location,
                            order.getShippingLine().getPickUpLocation());
                } else if (order.hasBeenShipped()) {
                    // The shipped branch formats the fulfillment date the same way as the pick-up
                    // branch, then adds the origin country and shopper location.
                    final String shippedDate = DateUtil.getDisplayDateString(
                            order.getFulfillment().getCreatedAt());

                    final String statusText = context.getString(
                            R.string.order_status_label_shipped,
                            shippedDate, storeCountry, shopperLocation);
                    final SpannableString spannableStatusText = new SpannableString(statusText);
                    status = spannableStatusText;
                    // The span marks only the date's characters, located by its first occurrence
                    // in the sentence.
                    int start = spannableStatusText.toString().indexOf(shippedDate);
                    spannableStatusText.setSpan(new TypefaceSpan(context, Typeface.NORMAL),
                            start, shippedDate.length() + start,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    status = context.getString(R.string.order_status_label_not_shipped,
                            storeCountry, shopperLocation);
                }
            }
            return status;
        }

        /**
         * Formats the grand total with the order's currency and places it inside the localized
         * total label.
         */
        public CharSequence getOrderTotal(Context context) {
            String orderTotalAmount = PriceFormatHelper.getPriceWithCurrency(context, order.getCurrency(),
                    order.getGrandTotal(), order.getCurrency(), false);
            String orderTotalLabel = context.getString(R.string.order_total_value, orderTotalAmount);
            SpannableString spannableOrderTotal = new SpannableString(orderTotalLabel);
            // The span starts at the amount and runs to the end of the label, so any text after
            // the amount in the format string gets the same typeface.
            int start = spannableOrderTotal.toString().indexOf(orderTotalAmount);
            spannableOrderTotal.setSpan(new TypefaceSpan(context, Typeface.NORMAL),
                    start, spannableOrderTotal.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannableOrderTotal;
        }

        /**
         * Shows only the first discount adjustment's amount in that adjustment's own currency.
         */
        public CharSequence getDiscount(Context context) {
            // `get(0)` throws IndexOutOfBoundsException when the order has no discounts, so
            // callers must check `hasDiscounts` first.
            Adjustment discountAdjustment = order.getDiscounts().get(0);
            String discountAmount = PriceFormatHelper.getPriceWithCurrency(context, discountAdjustment.getCurrency(),
                    discountAdjustment.getPrice(), discountAdjustment.getCurrency(), false);
            return context.getString(R.string.order_discount, discountAmount);
        }
    }

    /**
     * Holds the store summary embedded in the order JSON; only `name` is read, through
     * `getStoreName`.
     */
    private static class OrderStore implements Parcelable {
        private String id;
        private String country;
        private String subdomain;
        private String name;

        public OrderStore() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.country);
            dest.writeString(this.subdomain);
            dest.writeString(this.name);
        }

        /**
         * Reads the four strings back in the order `writeToParcel` wrote them.
         */
        OrderStore(Parcel in) {
            this.id = in.readString();
            this.country = in.readString();
            this.subdomain = in.readString();
            this.name = in.readString();
        }

        /**
         * Used by `Order`'s `Parcel` constructor, through `readParcelable`, to rebuild the nested
         * store.
         */
        public static final Parcelable.Creator<OrderStore>
                CREATOR = new Parcelable.Creator<OrderStore>() {
            public OrderStore
            createFromParcel(Parcel source) {
                return new OrderStore(source);
            }

            public OrderStore[] newArray(int size) {
                return new OrderStore[size];
            }
        };
    }
}
