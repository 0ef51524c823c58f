/*
 * Builds an order's totals block inside one container row. It adds any discounts in green, then
 * the subtotal, then optional shipping and tax rows in medium grey, and finally the grand total in
 * black with a semi-bold typeface. Each line is a freshly inflated title/amount row, produced by
 * the getSumRow overloads.
 */
package com.elletor.android.merchant.ui.holder.order;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elletor.android.R;
import com.elletor.android.helper.PriceFormatHelper;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.tracking.model.order.Adjustment;
import com.elletor.android.tracking.model.order.Order;
import com.elletor.android.ui.widget.ElletorTextView;
import com.elletor.android.util.TypefaceUtils;

public class OrderTotalViewHolder extends MerchantViewHolder {

    private final static String MINUS = "\u2212";
    private Order order;

    public OrderTotalViewHolder(Order order) {
        // The default id is just the class name, so every order gets the same id unless the
        // two-argument constructor is used.
        this(OrderTotalViewHolder.class.getSimpleName(), order);
    }

    public OrderTotalViewHolder(String id, Order order) {
        super(id);
        this.order = order;
    }

    @Override
    public int getViewType() {
        return 13;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final ViewHolder viewHolder = (ViewHolder) holder;
        final Context context = viewHolder.itemView.getContext();

        // The container of a recycled row still holds the last bind's rows, and clearing it stops
        // them from being duplicated.
        viewHolder.container.removeAllViews();

        if (order.hasDiscounts()) {
            for (Adjustment discount : order.getDiscounts()) {
                // A null title becomes an empty string, so the discount row still shows its
                // amount.
                final String titleString = discount.getTitle() != null ? discount.getTitle() : "";
                // Discounts are formatted with their own currency in both currency arguments,
                // while every other row uses the order's currency.
                final String sumString = PriceFormatHelper.getPriceWithCurrency(context, discount.getCurrency(), discount.getPrice(),
                        discount.getCurrency(), false);
                viewHolder.container.addView(getSumRow(context, titleString, sumString, R.color.btn_green));
            }
        }

        final String sumSubTotal = PriceFormatHelper.getPriceWithCurrency(context, order.getCurrency(), order.getSubtotal(),
                order.getCurrency(), false);
        viewHolder.container.addView(getSumRow(context, context.getString(R.string.order_subtotal), sumSubTotal, R.color.grey_medium));

        // The shipping row appears only when a shipping line exists and its price is neither null
        // nor empty.
        if (order.getShippingLine() != null && !TextUtils.isEmpty(order.getShippingLine().getPrice())) {
            final String sum = PriceFormatHelper.getPriceWithCurrency(context,
                    order.getCurrency(), order.getShippingLine().getPrice(), order.getCurrency(), false);
            viewHolder.container.addView(getSumRow(context, context.getString(R.string.order_shipping), sum, R.color.grey_medium));
        }

        // Tax is skipped only when it is null.
        if (order.getTaxTotal() != null) {
            final String sum = PriceFormatHelper.getPriceWithCurrency(context,
                    order.getCurrency(), order.getTaxTotal(), order.getCurrency(), false);
            viewHolder.container.addView(getSumRow(context, context.getString(R.string.label_tax), sum, R.color.grey_medium));
        }

        final String titleTotal = context.getString(R.string.order_total);
        final String sumTotal = PriceFormatHelper.getPriceWithCurrency(context, order.getCurrency(), order.getGrandTotal(),
                order.getCurrency(), false);
        // Only the grand total passes true for bold, so the other rows use the four-argument
        // overload.
        viewHolder.container.addView(getSumRow(context, titleTotal, sumTotal, R.color.black, true));

    }

    private View getSumRow(Context context, String titleString, String sumString, int colorResource) {
        // Defaults to a regular typeface.
        return getSumRow(context, titleString, sumString, colorResource, false);
    }

    private View getSumRow(Context context, String titleString, String sumString, int colorResource, boolean boldTypeface) {

        // With a null root the XML's root layout params are not applied. addView on the vertical
        // container then gives the row default params: full width and wrap-content height.
        final View inflate = LayoutInflater.from(context).inflate(R.layout.item_row_order_total_item, null, false);

        ElletorTextView title = (ElletorTextView) inflate.findViewById(R.id.txtTitle);
        ElletorTextView sum = (ElletorTextView) inflate.findViewById(R.id.txtSum);

        // colorResource is a resource id, turned into a color value here and applied to both texts
        // so the row reads as one color.
        final int color = context.getResources().getColor(colorResource);
        title.setTextColor(color);
        sum.setTextColor(color);

        title.setText(titleString);
        sum.setText(sumString);

        if (boldTypeface) {
            // The semi-bold typeface is applied to both the title and the amount.
            TypefaceUtils.getInstance(context).applySemiBoldTypeface(title, sum);
        }

        return inflate;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_order_total, parent, false);
        return new ViewHolder(inflate);
    }


    private class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout container;

        public ViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.container);
        }
    }
}
