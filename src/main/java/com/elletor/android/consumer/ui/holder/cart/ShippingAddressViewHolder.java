/*
 * Builds the shipping-address row of the checkout list and shows one of three states on each bind.
 * The outer class creates and binds the inner ViewHolder. The ViewHolder takes the address from
 * the Checkout first, then falls back to the address stored in UserManager, and otherwise shows
 * the add-address prompt. Taps anywhere on the row go to the Listener's onUpdateAddressClicked,
 * whichever state is shown.
 */
package com.elletor.android.consumer.ui.holder.cart;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.consumer.model.Checkout;
import com.elletor.android.consumer.ui.adapter.CheckoutRecyclerAdapter;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.UserAddress;

public class ShippingAddressViewHolder {

    public static final int TYPE_ID = 6853;

    public ViewHolder createViewHolder(ViewGroup viewGroup) {
        return new ViewHolder(viewGroup);
    }

    public void bindViewHolder(ViewHolder holder, Checkout checkout, CheckoutRecyclerAdapter.Listener listener) {
        holder.bindViewHolder(checkout, listener);

    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView addAddress;
        private TextView txtSelectedAddress;
        private LinearLayout layoutSelectedAddress;
        private FrameLayout layoutRow;

        public ViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_cart_shipping_address, parent, false));
            addAddress = (TextView) itemView.findViewById(R.id.addAddress);
            txtSelectedAddress = (TextView) itemView.findViewById(R.id.txtSelectedAddress);
            layoutSelectedAddress = (LinearLayout) itemView.findViewById(R.id.layoutSelectedAddress);
            layoutRow = (FrameLayout) itemView.findViewById(R.id.layoutRow);
        }

        public void bindViewHolder(Checkout checkout, final CheckoutRecyclerAdapter.Listener listener) {
            // The row listener is set on every bind, before the branches, so all three states
            // report onUpdateAddressClicked.
            layoutRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onUpdateAddressClicked();
                }
            });

            // The Checkout's own address wins; only this branch drops the bottom padding, while
            // both fallbacks keep padding_default below the row.
            if (checkout.hasShippingAddress()) {
                itemView.setVisibility(View.VISIBLE);
                addAddress.setVisibility(View.GONE);
                layoutSelectedAddress.setVisibility(View.VISIBLE);
                itemView.setPadding(0, 0, 0, 0);
                txtSelectedAddress.setText(checkout.getShippingAddress().getSingleLine());
            } else if (UserManager.getInstance().getUserAddress() != null) {
                UserAddress userAddress = UserManager.getInstance().getUserAddress();
                itemView.setVisibility(View.VISIBLE);
                addAddress.setVisibility(View.GONE);
                layoutSelectedAddress.setVisibility(View.VISIBLE);
                itemView.setPadding(0, 0, 0, itemView.getResources().getDimensionPixelSize(R.dimen.padding_default));
                txtSelectedAddress.setText(userAddress.getSingleLine());
            } else {
                // Each branch sets the visibility of the row, the prompt and the address block, so
                // a recycled holder never keeps the state of a previous bind.
                itemView.setVisibility(View.VISIBLE);
                addAddress.setVisibility(View.VISIBLE);
                layoutSelectedAddress.setVisibility(View.GONE);
                itemView.setPadding(0, 0, 0, itemView.getResources().getDimensionPixelSize(R.dimen.padding_default));
            }
        }
    }
}
