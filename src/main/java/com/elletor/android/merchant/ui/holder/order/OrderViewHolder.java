/*
 * Binds one order to a list row inflated from item_row_order. The constructor looks up the child
 * views once, and bindOrder fills them: status icon, a title built from the order number and date,
 * customer initials and name, and the grand total. bindOrder also shows or hides the shopper badge
 * and stores the order as the item view's tag. A click reads the order back from that tag and
 * passes it to the ClickListener. The listener is held only through a weak reference, so the row
 * does not keep it alive.
 */
package com.elletor.android.merchant.ui.holder.order;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elletor.android.R;
import com.elletor.android.helper.PriceFormatHelper;
import com.elletor.android.tracking.model.order.Order;
import com.elletor.android.ui.view.InitialsView;
import com.elletor.android.ui.widget.ElletorTextView;
import com.elletor.android.util.DateUtil;

import java.lang.ref.WeakReference;

public class OrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private ImageView status;
    private ElletorTextView topText;
    private ElletorTextView middleText;
    private ElletorTextView bottomText;
    private InitialsView initials;
    private View elletorShopperBadge;
    /**
     * Replaced on every bind. It stays null until bindOrder first runs.
     */
    private WeakReference<ClickListener> listener;

    public interface ClickListener {
        public void onOrderClick(OrderViewHolder caller, Order order);
    }

    public OrderViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_order, parent, false));
        status = (ImageView) itemView.findViewById(R.id.imgOrderRowStatus);
        topText = (ElletorTextView) itemView.findViewById(R.id.txtOrderRowTop);
        middleText = (ElletorTextView) itemView.findViewById(R.id.txtOrderRowMiddle);
        bottomText = (ElletorTextView) itemView.findViewById(R.id.txtOrderRowBottom);
        initials = (InitialsView) itemView.findViewById(R.id.viewInitials);
        // Every row's initials view gets the grey circle background once, at construction.
        initials.setBackgroundResource(R.drawable.grey_circle_shape);
        elletorShopperBadge = itemView.findViewById(R.id.elletorShopperBadge);
    }

    public void bindOrder(Order order, ClickListener listener) {
        Context context = itemView.getContext();
        String totalString = PriceFormatHelper.getPriceWithCurrency(context, order.getCurrency(), order.getGrandTotal(), order.getCurrency(), false);
        String dateString = DateUtil.getDisplayDateString(order.getCreatedAt());

        status.setImageDrawable(order.getStatusDrawableResource(context));
        // The status icon is drawn slightly translucent.
        status.setAlpha(0.9F);

        // The title comes from a format string resource that takes the order number and the
        // formatted creation date.
        topText.setText(context.getString(R.string.merchant_order_row_title, order.getNumber(), dateString));
        String customerName = order.getName();
        // The initials view gets an empty string when there is no name, while middleText receives
        // the name as is, null included.
        if (customerName != null) {
            initials.setName(customerName);
        } else {
            initials.setName("");
        }
        middleText.setText(customerName);
        bottomText.setText(totalString);

        // The click handler reads the order from this tag rather than capturing it, so a recycled
        // row always reports the order from its latest bind.
        itemView.setTag(order);
        itemView.setOnClickListener(this);

        // INVISIBLE keeps the badge's space, so rows with and without the badge keep the same
        // layout.
        elletorShopperBadge.setVisibility(order.isElletorShopper()? View.VISIBLE : View.INVISIBLE);

        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void onClick(View v) {
        // Both checks are needed: one covers a click before any bind, the other a listener that
        // has already been garbage collected. In either case the click is ignored.
        if (listener != null && listener.get() != null) {
            Object obj = itemView.getTag();
            // Guards the cast in case the tag holds something other than an Order.
            if (obj instanceof Order) {
                listener.get().onOrderClick(this, (Order) obj);
            }
        }
    }
}
