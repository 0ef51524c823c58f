/*
 * Shows an order fulfillment's shipping company and tracking number, each beside its own title
 * label, and hides whichever value is missing. The public setup computes one flag per value and
 * hands each label and value pair to the private overload. The divider appears only when both rows
 * are visible. The view hides itself when neither value exists. Values take the headline text
 * color and titles take the body text color.
 */
package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.inbox.model.Order;
import com.elletor.android.inbox.model.OrderFulfillment;

public class OrderFulfillmentView extends FrameLayout {

    private TextView shippingCompanyTitle;
    private TextView trackingNumberTitle;
    private TextView shippingCompany;
    private TextView trackingNumber;
    private View divider;

    public OrderFulfillmentView(final Context context) {
        super(context);
        init();
    }

    public OrderFulfillmentView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OrderFulfillmentView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_inbox_order_fulfillment, this, true);

        shippingCompany = (TextView) findViewById(R.id.txtShippingCompany);
        trackingNumber = (TextView) findViewById(R.id.txtTrackingNumber);

        shippingCompanyTitle = (TextView) findViewById(R.id.txtShippingCompanyTitle);
        trackingNumberTitle = (TextView) findViewById(R.id.txtTrackingNumberTitle);

        divider = findViewById(R.id.divider);
    }

    /**
     * Requires a non-null order; a null fulfillment counts as having neither value.
     */
    public void setup(final Order order, final int textColor, final int bodyTextColor) {

        final OrderFulfillment fulfillment = order.getFulfillment();
        // Both flags are false whenever fulfillment is null, so the getters in the else branch are
        // reached only when fulfillment is non-null.
        final boolean hasShippingCompany = fulfillment != null && fulfillment.hasShippingCompany();
        final boolean hasTrackingNumber = fulfillment != null && fulfillment.hasTrackingNumber();

        if (!hasShippingCompany && !hasTrackingNumber) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);

            // Each text getter is called even when its flag is false; the private overload then
            // ignores the text and hides the row.
            setup(shippingCompanyTitle, shippingCompany, fulfillment.getShippingCompany(), textColor, bodyTextColor, hasShippingCompany);
            setup(trackingNumberTitle, trackingNumber, fulfillment.getTrackingNumber(), textColor, bodyTextColor, hasTrackingNumber);

            // The divider separates two visible rows, so it is shown and tinted with the headline
            // color only when both values exist.
            if (hasShippingCompany && hasTrackingNumber) {
                divider.setVisibility(VISIBLE);
                divider.setBackgroundColor(textColor);
            } else {
                divider.setVisibility(GONE);
            }
        }

    }

    /**
     * Hides both the label and the value when isSet is false. Otherwise it shows both, sets only
     * the value's text (the label keeps its layout text) and applies the colors.
     */
    private void setup(final TextView orderSecondaryInfoTitle, final TextView orderSecondaryInfo, final String text,
                       final int textColor, final int bodyTextColor, final boolean isSet) {
        if (!isSet) {
            orderSecondaryInfo.setVisibility(GONE);
            orderSecondaryInfoTitle.setVisibility(GONE);
        } else {
            orderSecondaryInfo.setVisibility(VISIBLE);
            orderSecondaryInfoTitle.setVisibility(VISIBLE);

            orderSecondaryInfo.setText(text);

            orderSecondaryInfo.setTextColor(textColor);
            orderSecondaryInfoTitle.setTextColor(bodyTextColor);
        }
    }

}
