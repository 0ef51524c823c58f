/*
 * Binds one order line item into a row. It shows the title, an optional variation subtitle, a
 * product image loaded through Picasso, the line total, and the unit price with the quantity when
 * it is above one. Both prices are formatted by PriceFormatHelper from the item's currency
 * together with the order's currency.
 */
package com.elletor.android.merchant.ui.holder.order;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elletor.android.R;
import com.elletor.android.helper.PriceFormatHelper;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.tracking.model.order.Item;
import com.elletor.android.ui.widget.ElletorTextView;
import com.elletor.android.util.PicassoInstance;

public class OrderItemViewHolder extends MerchantViewHolder {

    private Item item;
    private String orderCurrency;

    public OrderItemViewHolder(int position, Item item, String orderCurrency) {
        // The position only feeds the id: position 3 gives "OrderItemViewHolder:3".
        super(OrderItemViewHolder.class.getSimpleName() + ":"+position);
        this.item = item;
        this.orderCurrency = orderCurrency;
    }

    @Override
    public int getViewType() {
        return 12;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final ViewHolder viewHolder = (ViewHolder) holder;
        final Context context = holder.itemView.getContext();

        // set data
        viewHolder.title.setText(item.getTitle());

        // TextUtils.isEmpty treats null and "" alike, so either one collapses the variation line.
        // It is set back to VISIBLE explicitly because a recycled row may have hidden it.
        if (!TextUtils.isEmpty(item.getSubtitle())) {
            viewHolder.variation.setText(item.getSubtitle());
            viewHolder.variation.setVisibility(View.VISIBLE);
        } else {
            viewHolder.variation.setVisibility(View.GONE);
        }

        // reset image view
        PicassoInstance.with(context).cancelRequest(viewHolder.image);
        // Cancelling first stops an earlier load for a recycled row from landing in this item's
        // image. Clearing the drawable stops the previous product from showing while the new image
        // loads, or when there is none.
        viewHolder.image.setImageDrawable(null);

        // load image
        if (item.hasImageUrl()) {
            final String imageUrl = item.getImageUrl(142);
            // A null URL leaves the image empty after the reset above.
            if (imageUrl != null) {
                PicassoInstance
                        .with(viewHolder.itemView.getContext())
                        .load(imageUrl).into(viewHolder.image);
            }
        }

        // set prices
        final String itemCurrency = item.getCurrency();
        // The line total and the unit price are formatted the same way, from the item currency and
        // the order currency.
        viewHolder.total.setText(PriceFormatHelper.getPriceWithCurrency(viewHolder.itemView.getContext(), itemCurrency,
                item.getTotal(), orderCurrency, false));

        final String price = PriceFormatHelper.getPriceWithCurrency(viewHolder.itemView.getContext(), itemCurrency,
                item.getPrice(), orderCurrency, false);
        // A quantity of 3 fills order_item_qty_times_price with 3 and the formatted unit price. A
        // quantity of 1 or less shows the unit price alone.
        if (item.getQuantity() > 1) {
            viewHolder.qtyPrice.setText(context.getString(R.string.order_item_qty_times_price, item.getQuantity(), price));
        } else {
            viewHolder.qtyPrice.setText(price);
        }


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_order_item, parent, false);
        return new ViewHolder(inflate);
    }


    /**
     * Looks up the child views once, when the row is created, so binding only sets their content.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        ElletorTextView title;
        ElletorTextView variation;
        ElletorTextView qtyPrice;
        ElletorTextView total;
        ImageView image;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (ElletorTextView) itemView.findViewById(R.id.txtTitle);
            variation = (ElletorTextView) itemView.findViewById(R.id.txtVariationTitle);
            qtyPrice = (ElletorTextView) itemView.findViewById(R.id.txtQtyPrice);
            total = (ElletorTextView) itemView.findViewById(R.id.txtTotal);
            image = (ImageView) itemView.findViewById(R.id.imgProduct);
        }
    }
}
