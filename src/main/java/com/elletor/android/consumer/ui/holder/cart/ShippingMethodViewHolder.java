/*
 * Builds the shipping-method row of the checkout list. The outer class creates and binds the inner
 * ViewHolder. On each bind the ViewHolder shows either a red no-shipping message or the chosen
 * method's one-line text. Only in the second case does it wire row taps to the Listener's
 * onUpdateShippingMethodClicked.
 */
package com.elletor.android.consumer.ui.holder.cart;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.consumer.model.CartShippingMethod;
import com.elletor.android.consumer.model.Checkout;
import com.elletor.android.consumer.ui.adapter.CheckoutRecyclerAdapter;

public class ShippingMethodViewHolder {

    public static final int TYPE_ID = 6854;


    public ViewHolder createViewHolder(ViewGroup viewGroup) {
        return new ViewHolder(viewGroup);
    }

    public void bindViewHolder(ViewHolder viewHolder, Checkout checkout, CheckoutRecyclerAdapter.Listener listener) {
        viewHolder.bindViewHolder(checkout, listener);

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView txtSelectedShipping;
        private LinearLayout layoutRow;

        public ViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_cart_delivery_method, parent, false));
            txtSelectedShipping = (TextView) itemView.findViewById(R.id.txtSelectedShipping);
            layoutRow = (LinearLayout) itemView.findViewById(R.id.layoutRow);
        }

        public void bindViewHolder(Checkout checkout, final CheckoutRecyclerAdapter.Listener listener) {
            Context context = itemView.getContext();
            // Without methods, the whole message gets the red text style (span from 0 to its
            // length), and this branch sets no row listener, so there is nothing to pick.
            if (!checkout.hasShippingMethods()) {
                SpannableString string = new SpannableString(context.getString(R.string.label_no_shipping_to_you_country));
                string.setSpan(new TextAppearanceSpan(itemView.getContext(), R.style.red), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                txtSelectedShipping.setText(string);
            } else {
                final CartShippingMethod shippingMethod = checkout.getShippingMethod();

                layoutRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onUpdateShippingMethodClicked();
                    }
                });
                // Cleared first so that, when the Checkout has methods but none selected, a
                // recycled holder shows empty text instead of an older method.
                txtSelectedShipping.setText("");
                if(shippingMethod != null) {
                    txtSelectedShipping.setText(shippingMethod.getSingleLine());
                }
            }
        }

    }
}
