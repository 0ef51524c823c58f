/*
 * A header-only tracking card: bindContent always hides the content and sets the disabled color
 * state. The title, subtitle and icon come from the tracking status, as in the checkpoints card,
 * with null text and the none drawable when there are no tracking entries.
 */
package com.elletor.android.tracking.ui.holder;

import android.content.Context;
import android.view.ViewGroup;

import com.elletor.android.R;
import com.elletor.android.model.Store;
import com.elletor.android.tracking.model.OrderTracking;

public class ShippingStatusViewHolder extends TrackingCardViewHolder {

    public ShippingStatusViewHolder(ViewGroup parent) {
        super(parent);
    }

    @Override
    void bindContent(Context context, OrderTracking orderTracking, Store store, int colorActive, int colorDivider) {
        hideContent();
        setDisabledColorState();
    }

    @Override
    public int getContentLayoutResource() {
        // Returns -1 as the content layout resource; bindContent never shows content.
        return -1;
    }

    @Override
    public CharSequence getCardTitle(Context context, OrderTracking orderTracking) {
        return !orderTracking.hasTrackingEntries() ?
                null : orderTracking.getTracking().getStatusDisplayString(context);
    }

    @Override
    public CharSequence getCardSubtitle(Context context, OrderTracking orderTracking) {
        return !orderTracking.hasTrackingEntries() ?
                null : orderTracking.getTracking().getSubStatusDisplayString(context);
    }

    @Override
    public int getCardIconResource(Context context, OrderTracking orderTracking) {
        return !orderTracking.hasTrackingEntries() ?
                R.drawable.none : orderTracking.getTracking().getStatusIconResource(context);
    }

}
