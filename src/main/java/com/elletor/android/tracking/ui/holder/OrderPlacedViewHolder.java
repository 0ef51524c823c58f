/*
 * Fills an order-placed card with the order date, the payment method, one row per line item and a
 * block of price totals. bindContent colors the fixed rows, then calls setupItems and setupTotals.
 * Each of those clears its container and inflates fresh rows through addItemView or addSumRow.
 * Every item row carries a RowTag holding the order and the item. The holder is the click listener
 * for all item rows, and onClick uses that tag to open a gallery of every item's image, starting
 * at the one tapped.
 */
package com.elletor.android.tracking.ui.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elletor.android.GalleryActivity;
import com.elletor.android.R;
import com.elletor.android.helper.PriceFormatHelper;
import com.elletor.android.model.Store;
import com.elletor.android.tracking.model.OrderTracking;
import com.elletor.android.tracking.model.order.Adjustment;
import com.elletor.android.tracking.model.order.Item;
import com.elletor.android.tracking.model.order.Order;
import com.elletor.android.tracking.ui.view.TitleSummaryTextsView;
import com.elletor.android.ui.widget.ElletorTextView;
import com.elletor.android.util.PicassoInstance;
import com.elletor.android.util.TaxTypeUtil;
import com.elletor.android.util.TypefaceUtils;

import java.util.ArrayList;

public class OrderPlacedViewHolder
        extends TrackingCardViewHolder
        implements View.OnClickListener {

    /* Views */
    private TitleSummaryTextsView titleSummaryDate;
    private TitleSummaryTextsView titleSummaryPayment;
    private LinearLayout itemsContainer;
    private LinearLayout totalsContainer;
    private View dividerContainers;

    public OrderPlacedViewHolder(ViewGroup parent) {
        super(parent);
        titleSummaryDate = (TitleSummaryTextsView) itemView.findViewById(R.id.titleSummaryDate);
        titleSummaryPayment = (TitleSummaryTextsView) itemView.findViewById(R.id.titleSummaryPayment);
        itemsContainer = (LinearLayout) itemView.findViewById(R.id.itemsContainer);
        totalsContainer = (LinearLayout) itemView.findViewById(R.id.totalsContainer);
        dividerContainers = itemView.findViewById(R.id.dividerContainers);
        // Titles are set once here; binds only change summaries and colors.
        titleSummaryPayment.setTitle(R.string.tracking_payment_method);
        titleSummaryDate.setTitle(R.string.tracking_order_date);
    }

    @Override
    void bindContent(Context context, OrderTracking orderTracking, Store store, int colorActive, int colorDivider) {
        // A null tracking object or one without an order leaves the previous content in place.
        if (orderTracking != null && orderTracking.hasOrder()) {
            final Order order = orderTracking.getOrder();

            titleSummaryDate.setColors(colorActive, colorDivider);
            titleSummaryPayment.setColors(colorActive, colorDivider);
            dividerContainers.setBackgroundColor(colorDivider);

            titleSummaryDate.setSummary(order.getCreatedAtDisplayString());
            titleSummaryPayment.setSummary(order.getPaymentMethodDisplayString(context));

            setupItems(order, colorActive, colorDivider);
            setupTotals(context, order, colorActive);
        }
    }

    @Override
    public int getContentLayoutResource() {
        return R.layout.view_tracking_order_placed;
    }

    @Override
    public CharSequence getCardTitle(Context context, OrderTracking orderTracking) {
        return context.getString(R.string.inbox_order_type_placement);
    }

    @Override
    public CharSequence getCardSubtitle(Context context, OrderTracking orderTracking) {
        return null;
    }

    @Override
    public int getCardIconResource(Context context, OrderTracking orderTracking) {
        return R.drawable.ic_order_placed;
    }

    private void setupItems(Order order, int colorActive, int colorDivider) {
        // Cleared first so a rebound holder does not stack rows from an earlier order.
        itemsContainer.removeAllViews();
        if (order.getItems() != null) {
            Context context = itemView.getContext();
            for (int i = 0; i < order.getItems().size(); i++) {
                Item lineItem = order.getItems().get(i);
                // Each item is priced in its own currency, while the totals use the order's
                // currency.
                String sumString = PriceFormatHelper.getPriceWithUsersCurrency(context, lineItem.getCurrency(),
                        lineItem.getPrice(), false);
                String imgUrl = null;
                if (lineItem.hasImageUrl()) {
                    // Row thumbnails request the URL with argument 142, while the gallery asks for
                    // 584.
                    imgUrl = lineItem.getImageUrl(142);
                }
                // Every item except the last gets a divider; 3 items give dividers on the first
                // two.
                boolean addDivider = i + 1 < order.getItems().size();
                addItemView(context, lineItem.getTitle(), lineItem.getSubtitle(), sumString, lineItem.getQuantity(), imgUrl,
                        addDivider, colorActive, colorDivider, new RowTag(order, lineItem));
            }
        }
    }

    private void addItemView(Context context, CharSequence title,
                             CharSequence subtitle, CharSequence sum, int qty, String imgUrl, boolean addDivider,
                             int colorActive, int colorDivider, Object tag) {
        // Inflate row
        View row = LayoutInflater.from(context).inflate(R.layout.item_row_tracking_order_item, itemsContainer, false);
        // Set tag and listener
        row.setTag(tag);
        // One listener serves all rows; the RowTag set just above tells them apart.
        row.setOnClickListener(this);
        // Get views from row
        TextView titleTextView = (TextView) row.findViewById(R.id.txtTitle);
        TextView subtitleTextView = (TextView) row.findViewById(R.id.txtSubtitle);
        TextView sumTextView = (TextView) row.findViewById(R.id.txtSum);
        ImageView imageView = (ImageView) row.findViewById(R.id.imageView);
        // Update texts and colors
        titleTextView.setText(title);
        // Quantity shows only above 1: a quantity of 2 is formatted with tracking_items_qty around
        // the sum, while 1 or 0 shows the sum alone.
        if (qty > 1) {
            sumTextView.setText(context.getResources().getString(R.string.tracking_items_qty, qty, sum));
        } else {
            sumTextView.setText(sum);
        }
        titleTextView.setTextColor(colorActive);
        sumTextView.setTextColor(colorActive);
        if (!TextUtils.isEmpty(subtitle)) {
            // The subtitle view is made visible only when there is text; otherwise it keeps the
            // layout's default state.
            subtitleTextView.setVisibility(View.VISIBLE);
            subtitleTextView.setText(subtitle);
            subtitleTextView.setTextColor(colorActive);
        }
        // The divider is colored and shown only when requested.
        if (addDivider) {
            View divider = row.findViewById(R.id.divider);
            divider.setBackgroundColor(colorDivider);
            divider.setVisibility(View.VISIBLE);
        }
        // Loads only for a non-empty URL, using the none drawable both while loading and on error.
        if (imgUrl != null && imgUrl.length() >= 1) {
            PicassoInstance.with(context)
                    .load(imgUrl)
                    .placeholder(R.drawable.none)
                    .error(R.drawable.none)
                    .into(imageView);
        }
        itemsContainer.addView(row);
    }

    private void setupTotals(Context context, Order order, int colorActive) {
        // Clear totals block from any old view
        totalsContainer.removeAllViews();

        // Add row for discount
        ArrayList<Adjustment> adjustments = order.getDiscounts();
        // getDiscounts must not return null here; an empty list just adds no discount rows.
        // Discounts are listed above the subtotal.
        for (Adjustment discount : adjustments) {
            // A null discount title is shown as empty text.
            String discountTitle = discount.getTitle() != null ? discount.getTitle() : "";
            String discountSum =
                    PriceFormatHelper.getPriceWithUsersCurrency(context, discount.getCurrency(), discount.getPrice(), false);
            addSumRow(context, discountTitle, discountSum, colorActive);
        }

        // Add subtotal sum
        String subtotalTitle = context.getString(R.string.order_subtotal);
        String subtotalSum =
                PriceFormatHelper.getPriceWithUsersCurrency(context, order.getCurrency(), order.getSubtotal(), false);
        // Subtotal, shipping, tax and grand total rows are added on every bind, whatever their
        // amounts.
        addSumRow(context, subtotalTitle, subtotalSum, colorActive);

        // Add shipping
        String shippingTitle = context.getString(R.string.order_shipping);
        String shippingSum =
                PriceFormatHelper.getPriceWithUsersCurrency(context, order.getCurrency(), order.getShippingTotal(), false);
        addSumRow(context, shippingTitle, shippingSum, colorActive);

        // Add tax
        String taxTitle = TaxTypeUtil.getTaxTypeDisplayString(context, order.getTaxType());
        // The tax row's label comes from the order's tax type through TaxTypeUtil.
        String taxSum =
                PriceFormatHelper.getPriceWithUsersCurrency(context, order.getCurrency(), order.getTaxTotal(), false);
        addSumRow(context, taxTitle, taxSum, colorActive);

        // Add grand sum
        String grandTitle = context.getString(R.string.order_total);
        String grandSum =
                PriceFormatHelper.getPriceWithUsersCurrency(context, order.getCurrency(), order.getGrandTotal(), false);
        // Only the grand total row is bold.
        addSumRow(context, grandTitle, grandSum, colorActive, true);
    }

    /**
     * Plain overload for regular rows, with bold set to false.
     */
    private void addSumRow(Context context, String titleString, String sumString, int colorResource) {
        addSumRow(context, titleString, sumString, colorResource, false);
    }

    /**
     * colorResource receives the colorActive value and is applied straight to setTextColor.
     */
    private void addSumRow(Context context, String titleString, String sumString, int colorResource, boolean bold) {
        // Inflate new row
        View row = LayoutInflater
                .from(context)
                .inflate(R.layout.item_row_tracking_order_total, totalsContainer, false);
        // Find views in row
        ElletorTextView title = (ElletorTextView) row.findViewById(R.id.txtTitle);
        ElletorTextView sum = (ElletorTextView) row.findViewById(R.id.txtSum);
        // Color text and add content to row
        title.setTextColor(colorResource);
        sum.setTextColor(colorResource);
        title.setText(titleString);
        sum.setText(sumString);

        if (bold) {
            TypefaceUtils.getInstance(context).applySemiBoldTypeface(title);
            TypefaceUtils.getInstance(context).applySemiBoldTypeface(sum);
            // The bold row also gets a top padding of activity_vertical_margin, keeping its other
            // paddings.
            row.setPadding(row.getPaddingLeft(), (int) context.getResources().getDimension(R.dimen.activity_vertical_margin), row.getPaddingRight(), row.getPaddingBottom());
        }

        // Finally add row to parent layout
        totalsContainer.addView(row);
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // Views without a RowTag are ignored.
        if (tag instanceof RowTag) {
            RowTag rowTag = (RowTag) tag;
            launchGalleryActivity(v.getContext(), rowTag.order, rowTag.item);
        }
    }

    private void launchGalleryActivity(Context context, Order order, Item lineItem) {
        // URLs for every item are collected, whether or not hasImageUrl is true, so the gallery
        // index lines up with item order.
        ArrayList<String> urls = new ArrayList<>();
        int startIndex = 0;
        for (int i = 0; i < order.getItems().size(); ++i) {
            Item item = order.getItems().get(i);
            urls.add(item.getImageUrl(584));
            // Matches by equals; if several items are equal the last one wins, and with no match
            // startIndex stays 0.
            if (item.equals(lineItem)) {
                startIndex = i;
            }
        }
        // Passes null as the third argument to createIntent.
        context.startActivity(GalleryActivity.createIntent(context, urls, null, startIndex));
    }

    /**
     * Tag attached to each item row so onClick can recover the whole order and the tapped item.
     */
    private static class RowTag {
        Order order;
        Item item;

        public RowTag(Order order, Item item) {
            this.order = order;
            this.item = item;
        }
    }

}
