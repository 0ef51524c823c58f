/*
 * Shows an order's refunded amount formatted with the order's currency through PriceFormatHelper,
 * or clears it when the order has no refund; the amount title is colored in both cases.
 */
package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.helper.PriceFormatHelper;
import com.elletor.android.inbox.model.Order;
import com.elletor.android.inbox.model.OrderRefund;

public class OrderRefundedView extends FrameLayout {

    private TextView amountTitle;
    private TextView amount;

    public OrderRefundedView(final Context context) {
        super(context);
        init();
    }

    public OrderRefundedView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OrderRefundedView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_inbox_order_refund, this, true);

        amount = (TextView) findViewById(R.id.txtAmount);

        amountTitle = (TextView) findViewById(R.id.txtAmountTitle);
    }

    /**
     * The order must be non-null. The refund is fetched again from the order for its amount, so
     * both reads must return the same refund.
     */
    public void setup(final Order order, final int defaultTextColor) {

        final OrderRefund orderRefund = order.getRefund();

        if (orderRefund != null) {
            final String refundedAmount = PriceFormatHelper.getPriceWithCurrency(getContext(),
                                                                                 order.getCurrency(),
                                                                                 order.getRefund
                                                                                         ().getAmount(),
                                                                                 order.getCurrency(),
                                                                                 false);
            amount.setText(refundedAmount);
            amount.setTextColor(defaultTextColor);
        } else {
            // When there is no refund, the amount text is cleared but its color is left as before.
            amount.setText(null);
        }

        amountTitle.setTextColor(defaultTextColor);
    }

}
