/*
 * Parcelable pair of an order and its tracking list, filled in by separate requests, plus helpers
 * that screens read. The helpers pick the shipping company, the first item's image and colours,
 * and which status cards to show. Colours come from the first item's image metadata when it has
 * colours, and otherwise from fixed grey resources. Either half may be null.
 */
package com.elletor.android.tracking.model;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elletor.android.R;
import com.elletor.android.tracking.model.order.ImageMetadata;
import com.elletor.android.tracking.model.order.Order;
import com.elletor.android.tracking.model.tracking.Carrier;
import com.elletor.android.tracking.model.tracking.Tracking;

import java.util.ArrayList;

public class OrderTracking implements Parcelable {

    // Fallback colors used when the first item image has no colors
    private static final int DEFAULT_BACKGROUND_COLOR_RESOURCE = R.color.grey_extra_extra_light;
    private static final int DEFAULT_BLEND_COLOR_RESOURCE = R.color.grey_medium;
    private static final int DEFAULT_TEXT_COLOR_RESOURCE = R.color.grey_dark;
    private static final int DEFAULT_DIVIDER_COLOR_RESOURCE = R.color.grey_medium;

    private Order order;
    private ArrayList<Tracking> trackings;

    public OrderTracking() {

    }

    public Order getOrder() {
        return order;
    }

    /**
     * Returns only the first tracking entry, or null when the list is null or empty.
     */
    public Tracking getTracking() {
        return !hasTrackingEntries() ? null : trackings.get(0);
    }

    public ArrayList<Tracking> getTrackings() {
        return trackings;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public void setTrackings(ArrayList<Tracking> trackings) {
        this.trackings = trackings;
    }

    /**
     * Reads fields in the order writeToParcel writes them, order then trackings. Changing one side
     * without the other breaks unparcelling.
     */
    protected OrderTracking(Parcel in) {
        order = in.readParcelable(Order.class.getClassLoader());
        trackings = in.createTypedArrayList(Tracking.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(order, flags);
        out.writeTypedList(trackings);
    }

    public static final Parcelable.Creator<OrderTracking> CREATOR = new Parcelable.Creator<OrderTracking>() {
        @Override
        public OrderTracking createFromParcel(Parcel in) {
            return new OrderTracking(in);
        }

        @Override
        public OrderTracking[] newArray(int size) {
            return new OrderTracking[size];
        }
    };

    /**
     * An empty but non-null tracking list still counts as complete, so TrackingManager then serves
     * the cached pair without refetching unless forced.
     */
    public boolean isComplete() {
        return hasOrder() && trackings != null;
    }

    public boolean hasOrder() {
        return order != null;
    }

    public boolean hasTrackingEntries() {
        return trackings != null && !trackings.isEmpty();
    }

    /**
     * Prefers a non-empty carrier name on the first tracking entry, then the shipping company from
     * the order's fulfillment, and otherwise returns null.
     */
    public String getShippingCompany() {
        if (hasTrackingEntries()) {
            Carrier carrier = getTracking().getCarrier();
            if (carrier != null && !TextUtils.isEmpty(carrier.getName())) {
                return carrier.getName();
            }
        }
        return order != null && order.getFulfillment() != null ? order.getFulfillment().getShippingCompany() : null;
    }

    private boolean hasItems() {
        return order != null  && order.getItems() != null && !order.getItems().isEmpty();
    }

    public String getFirstImageUrl() {
        return hasItems() ? order.getItems().get(0).getImageUrl(435) : null;
    }

    /**
     * Guards the colour getters: they read the first item's metadata only when items exist and
     * that metadata reports colours.
     */
    public boolean hasColors() {
        if (hasItems()) {
            ImageMetadata imageMetadata = getFirstImageMetaData();
            return imageMetadata!= null && imageMetadata.hasColors();
        }
        return false;
    }

    public int getBlendColor(Context context) {
        return hasColors() ? getFirstImageMetaData().getBlendColor() : context.getResources().getColor(DEFAULT_BLEND_COLOR_RESOURCE);
    }

    /**
     * Unlike the other colour getters, this falls back to transparent rather than a resource, so
     * it needs no Context.
     */
    public int getPlaceHolderColor() {
        return hasColors() ? getFirstImageMetaData().getParsedDominantColor() : Color.TRANSPARENT;
    }

    public int getBackgroundColor(Context context) {
        return hasColors() ? getFirstImageMetaData().getDefaultBackgroundColor() : context.getResources().getColor(DEFAULT_BACKGROUND_COLOR_RESOURCE);
    }

    /**
     * Assumes a non-empty item list; the callers check hasColors first.
     */
    private ImageMetadata getFirstImageMetaData() {
        return order.getItems().get(0).getImageMetadata();
    }

    public int getRefinedColor(Context context) {
        return hasColors() ? getFirstImageMetaData().getParsedRefinedColor() : context.getResources().getColor(DEFAULT_DIVIDER_COLOR_RESOURCE);
    }

    public int getDefaultBodyTextColor(Context context) {
        return hasColors() ? getFirstImageMetaData().getDefaultBodyTextColor() : context.getResources().getColor(DEFAULT_TEXT_COLOR_RESOURCE);
    }

    public String getStoreId() {
        return hasOrder() ? order.getStoreId() : null;
    }

    /**
     * An error card is shown only when the checkpoints card is not, so the two never appear
     * together.
     */
    public boolean shouldShowErrorCard() {
        return !shouldShowCheckpointsCard() && getTracking() != null && getTracking().shouldShowErrorCard();
    }

    public boolean shouldShowCheckpointsCard() {
        return getTracking() != null && getTracking().shouldShowCheckpointsCard();
    }

    /**
     * Depends only on the order, not on any tracking entry.
     */
    public boolean shouldShowOrderShippedCard() {
        return order != null && order.hasBeenShipped();
    }

}
