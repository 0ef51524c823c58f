/*
 * Summarizes a placed order: the first top item's title and quantity, a row counting the remaining
 * items, and the grand total formatted with the order's currency. Missing parts are cleared or
 * hidden rather than left from an earlier setup call. All headline texts and both dividers take
 * textColor; the more-items label takes bodyTextColor.
 */
package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.helper.PriceFormatHelper;
import com.elletor.android.inbox.model.Order;
import com.elletor.android.inbox.model.OrderItem;

public class OrderPlacementView extends FrameLayout {

    private TextView title;
    private TextView total;
    private TextView qty;
    private TextView moreItems;
    private View viewMoreItems;
    private View divider;
    private View dividerInner;

    public OrderPlacementView(final Context context) {
        super(context);
        init();
    }

    public OrderPlacementView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OrderPlacementView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_inbox_order_placement, this, true);

        title = (TextView) findViewById(R.id.txtTitle);
        qty = (TextView) findViewById(R.id.txtQty);
        total = (TextView) findViewById(R.id.txtOrderTotal);
        moreItems = (TextView) findViewById(R.id.txtMoreItems);

        viewMoreItems = findViewById(R.id.viewMoreItems);
        divider = findViewById(R.id.divider);
        dividerInner = findViewById(R.id.dividerInner);
    }

    public void setup(final Order order, final int textColor, final int bodyTextColor) {

        // The first top item is read only when the order reports top items, so the list is assumed
        // non-empty here.
        if (order.hasTopItems()) {
            final OrderItem topItem = order.getTopItems().get(0);

            title.setText(topItem.getTitle());

            final String itemsCount = getResources().getString(
                    R.string.inbox_order_more_items, topItem.getQuantity());
            qty.setText(itemsCount);

            // Example: a total item count of 3 shows the row with a count of 2, using the plural
            // form for 2. A count of 1 or less hides the row.
            if (order.getTotalItemCount() > 1) {
                final int totalMoreItemsCount = order.getTotalItemCount() - 1;
                viewMoreItems.setVisibility(VISIBLE);
                final String moreItemsCount = getResources().getQuantityString(
                        R.plurals.inbox_order_more_items_count, totalMoreItemsCount, totalMoreItemsCount);
                moreItems.setText(moreItemsCount);
                moreItems.setTextColor(bodyTextColor);
                dividerInner.setBackgroundColor(textColor);
            } else {
                viewMoreItems.setVisibility(GONE);
            }

            //Setup colors
            title.setTextColor(textColor);
            qty.setTextColor(textColor);
        } else {
            // Texts are cleared so values from an earlier order are not shown; their colors are
            // left unchanged.
            qty.setText(null);
            title.setText(null);
            viewMoreItems.setVisibility(GONE);
        }

        // The total is shown only when both currency and grand total are non-empty; otherwise it
        // is cleared and its color untouched.
        if (TextUtils.isEmpty(order.getCurrency()) || TextUtils.isEmpty(order.getGrandTotal())) {
            total.setText(null);
        } else {
            final String grandTotal = PriceFormatHelper
                    .getPriceWithCurrency(getContext(), order.getCurrency(), order.getGrandTotal(),
                                          order.getCurrency(), false);
            total.setText(grandTotal);

            //Setup colors
            total.setTextColor(textColor);
        }

        // The outer divider is tinted in every case, even when the order has no top items.
        divider.setBackgroundColor(textColor);

    }

}
