/*
 * Fills the shared left/right row from LeftRightViewHolder with the order's creation date on the
 * left, formatted into merchant_order_date, and its status text on the right. The id is the class
 * name followed by the order id.
 */
package com.elletor.android.merchant.ui.holder.order;

import android.support.v7.widget.RecyclerView;

import com.elletor.android.R;
import com.elletor.android.merchant.ui.holder.LeftRightViewHolder;
import com.elletor.android.tracking.model.order.Order;
import com.elletor.android.util.DateUtil;

public class OrderTopViewHolder extends LeftRightViewHolder {

    private Order order;

    public OrderTopViewHolder(Order order) {
        super(OrderTopViewHolder.class.getSimpleName()+order.getId());
        this.order = order;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final LeftRightViewHolder.ViewHolder viewHolder = (LeftRightViewHolder.ViewHolder) holder;

        viewHolder.left.setText(holder.itemView.getContext()
                .getString(R.string.merchant_order_date, DateUtil
                        .getDisplayDateString(order.getCreatedAt())));
        viewHolder.right.setText(order.getStatusString(holder.itemView.getContext()));
        // The status text color also comes from the order, so each status keeps its mapped color.
        viewHolder.right.setTextColor(order.getStatusMappingColor(holder.itemView.getContext()));

    }

}
