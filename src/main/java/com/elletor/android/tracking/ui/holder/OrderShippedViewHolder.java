/*
 * Fills a shipped card with rows for the shipping address, the origin store with its country, the
 * ship date, the tracking number and the carrier. Each row is a TitleSummaryTextsView set up by
 * setupTitleSummaryView. Tapping the shipping-from row calls onShowStore on a weakly held
 * listener. bindContent and getCardSubtitle need a non-null orderTracking with a non-null order.
 */
package com.elletor.android.tracking.ui.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.R;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.model.Country;
import com.elletor.android.model.Store;
import com.elletor.android.tracking.model.OrderTracking;
import com.elletor.android.tracking.model.order.Order;
import com.elletor.android.tracking.ui.view.TitleSummaryTextsView;
import com.elletor.android.util.DataNotLoadedException;

import java.lang.ref.WeakReference;

public class OrderShippedViewHolder
        extends TrackingCardViewHolder
        implements View.OnClickListener {

    /* Views */
    private TitleSummaryTextsView titleSummaryShippingTo;
    private TitleSummaryTextsView titleSummaryShippingFrom;
    private TitleSummaryTextsView titleSummaryShipped;
    private TitleSummaryTextsView titleSummaryTrackingNumber;
    private TitleSummaryTextsView titleSummaryCarrier;

    /**
     * Held weakly; onClick skips the callback if it was never set or has been collected.
     */
    private WeakReference<Listener> weakListener;

    public interface Listener {
        void onShowStore();
    }

    public OrderShippedViewHolder(ViewGroup parent) {
        super(parent);
        titleSummaryShippingTo = (TitleSummaryTextsView) itemView.findViewById(R.id.titleSummaryShippingTo);
        titleSummaryShippingFrom = (TitleSummaryTextsView) itemView.findViewById(R.id.titleSummaryShippingFrom);
        titleSummaryShipped = (TitleSummaryTextsView) itemView.findViewById(R.id.titleSummaryShipped);
        titleSummaryTrackingNumber = (TitleSummaryTextsView) itemView.findViewById(R.id.titleSummaryTrackingNumber);
        titleSummaryCarrier = (TitleSummaryTextsView) itemView.findViewById(R.id.titleSummaryCarrier);

        // Shipping-to is drawn with its divider hidden, set once here.
        titleSummaryShippingTo.setDividerVisible(false);
        titleSummaryShippingTo.setTitle(R.string.tracking_shipping_to);
        titleSummaryShippingFrom.setTitle(R.string.tracking_shipping_from);
        titleSummaryShipped.setTitle(R.string.tracking_shipped);
        titleSummaryTrackingNumber.setTitle(R.string.tracking_tracking_number);
        titleSummaryCarrier.setTitle(R.string.tracking_carrier);
    }

    @Override
    void bindContent(Context context, OrderTracking orderTracking, Store store, int colorActive, int colorDivider) {
        Order order = orderTracking.getOrder();

        // A missing address passes a null summary through.
        String shippingTo = order.getShippingAddress() != null ? order.getShippingAddress().getDisplayString(context) : null;
        setupTitleSummaryView(titleSummaryShippingTo, shippingTo, colorActive, colorDivider);

        // Starts empty so a null store gives an empty shipping-from summary.
        String storeName = "";
        if (store != null) {
            storeName = store.getName();
        }

        // If country data is not loaded, the exception is printed and storeName keeps only the
        // store name. Otherwise the country goes on a second line, as "name\ncountry".
        try {
            if (store != null && !TextUtils.isEmpty(store.getCountry())) {
                Country country = LocaleManager.getInstance().getCountry(context, store.getCountry());
                String countryName = country.getDisplayName();
                storeName += "\n" + countryName;
            }
        } catch (DataNotLoadedException e) {
            e.printStackTrace();
        }

        setupTitleSummaryView(titleSummaryShippingFrom, storeName, colorActive, colorDivider);
        // The listener and selectable flag are set again on every bind.
        titleSummaryShippingFrom.setOnClickListener(this);
        titleSummaryShippingFrom.setTextIsSelectable(false);

        CharSequence shippingDate = order.getShippedDateDisplayString();
        setupTitleSummaryView(titleSummaryShipped, shippingDate, colorActive, colorDivider);

        // A null fulfillment gives a null tracking number summary.
        String trackingNumber = order.getFulfillment() != null ? order.getFulfillment().getTrackingNumber() : null;
        setupTitleSummaryView(titleSummaryTrackingNumber, trackingNumber, colorActive, colorDivider);

        String carrier = orderTracking.getShippingCompany();
        setupTitleSummaryView(titleSummaryCarrier, carrier, colorActive, colorDivider);
    }

    @Override
    public int getContentLayoutResource() {
        return R.layout.view_tracking_order_shipped;
    }

    @Override
    public CharSequence getCardTitle(Context context, OrderTracking orderTracking) {
        return context.getString(R.string.tracking_shipped);
    }

    @Override
    public CharSequence getCardSubtitle(Context context, OrderTracking orderTracking) {
        // The subtitle comes from the order's tracking status, not from the tracking entries.
        Order order = orderTracking.getOrder();
        return order.getTrackingStatusDisplayString(context);
    }

    @Override
    public int getCardIconResource(Context context, OrderTracking orderTracking) {
        return R.drawable.ic_shipped;
    }

    public void setListener(Listener listener) {
        weakListener = new WeakReference<>(listener);
    }

    @Override
    public void onClick(View v) {
        // Only taps on the shipping-from row are handled.
        if (v == titleSummaryShippingFrom) {
            if (weakListener != null && weakListener.get() != null) {
                weakListener.get().onShowStore();
            }
        }
    }

}
