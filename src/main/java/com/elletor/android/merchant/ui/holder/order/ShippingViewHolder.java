/*
 * Shows the shipping and contact section of one order as a single row. onCreateViewHolder inflates
 * item_row_order_shipping and caches its child views in the inner ViewHolder. onBindViewHolder
 * fills those views from the order held since construction. The address text is built line by line
 * from its non-empty parts. Email and phone views are hidden when empty; otherwise they are
 * clickable and report to ContactClickListener, which gets the event but not the value. The
 * shopper flag toggles both a badge and a label.
 */
package com.elletor.android.merchant.ui.holder.order;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.R;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.tracking.model.order.Address;
import com.elletor.android.tracking.model.order.Order;
import com.elletor.android.ui.view.InitialsView;
import com.elletor.android.ui.widget.ElletorTextView;

public class ShippingViewHolder extends MerchantViewHolder {

    public interface ContactClickListener {
        void onEmailClicked();
        void onPhoneClicked();
    }

    private Order order;
    private ContactClickListener listener;

    public ShippingViewHolder(Order order, ContactClickListener listener) {
        // The id is the simple class name followed by the order id, so each order gets its own id.
        this(ShippingViewHolder.class.getSimpleName() + order.getId(), order, listener);

    }

    public ShippingViewHolder(String id, Order order, ContactClickListener listener) {
        super(id);

        this.order = order;
        this.listener = listener;
    }

    @Override
    public int getViewType() {
        return 11;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder) holder;

        // The customer name comes from the shipping address, not the order. Initials are set only
        // when that name is non-null.
        String customerName = order.getShippingAddress() != null ? order.getShippingAddress().getName() : null;
        if (customerName != null) {
            vh.initials.setName(customerName);
        }

        // GONE, unlike INVISIBLE, removes the badge's space from the layout.
        vh.elletorShopperBadge.setVisibility(order.isElletorShopper() ? View.VISIBLE : View.GONE);
        vh.shippingAddress.setText(getShippingAddressString(order));

        String str;
        str = getContactDetailsEmailString(order);
        // Null and empty values both hide the view. A new click listener replaces the old one on
        // each bind.
        if (str != null && str.length() > 0) {
            vh.contactDetailsEmail.setText(str);
            vh.contactDetailsEmail.setVisibility(View.VISIBLE);
            vh.contactDetailsEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener passed to the constructor may be null, in which case taps do
                    // nothing.
                    if (listener != null) {
                        listener.onEmailClicked();
                    }
                }
            });
        } else {
            vh.contactDetailsEmail.setVisibility(View.GONE);
        }

        // The phone comes from the shipping address, so an order without one shows no phone.
        str = getContactDetailsPhoneString(order);
        if (str != null && str.length() > 0) {
            vh.contactDetailsPhone.setText(str);
            vh.contactDetailsPhone.setVisibility(View.VISIBLE);
            vh.contactDetailsPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPhoneClicked();
                    }
                }
            });
        } else {
            vh.contactDetailsPhone.setVisibility(View.GONE);
        }
        vh.shippingMethod.setText(getShippingMethodString(order));

        // The source line uses the order's attribution text, built with the item view's context.
        vh.source.setText(order.getAttributionString(vh.itemView.getContext()));

        // Tied to the same flag as the badge above.
        vh.elletorShopperLabel.setVisibility(order.isElletorShopper() ? View.VISIBLE : View.GONE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_order_shipping, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Looks up each child view once per inflated layout, so binds do not search the view tree
     * again.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        ElletorTextView shippingAddress;
        ElletorTextView contactDetailsEmail;
        ElletorTextView contactDetailsPhone;
        ElletorTextView shippingMethod;
        InitialsView initials;
        View elletorShopperBadge;
        ElletorTextView source;
        View elletorShopperLabel;

        public ViewHolder(View itemView) {
            super(itemView);

            shippingAddress = (ElletorTextView) itemView.findViewById(R.id.txtShippingAddress);
            contactDetailsEmail = (ElletorTextView) itemView.findViewById(R.id.txtContactDetailsEmail);
            contactDetailsPhone = (ElletorTextView) itemView.findViewById(R.id.txtContactDetailsPhone);
            shippingMethod = (ElletorTextView) itemView.findViewById(R.id.txtShippingMethod);
            initials = (InitialsView) itemView.findViewById(R.id.viewInitials);
            initials.setBackgroundResource(R.drawable.grey_circle_shape);
            elletorShopperBadge = itemView.findViewById(R.id.elletorShopperBadge);
            source = (ElletorTextView) itemView.findViewById(R.id.txtSource);
            elletorShopperLabel = itemView.findViewById(R.id.layoutElletorShopper);
        }
    }

    /**
     * Returns null without a shipping address. Returns "" when the address has no usable parts.
     * Otherwise each part gets its own line, except zip and city, which share one separated by a
     * space. Name "A", line1 "B", zip "1000" and city "C" with no country give "A\nB\n1000 C\n",
     * ending in a newline.
     */
    private String getShippingAddressString(Order order) {
        String shippingAddressString = null;
        if (order.getShippingAddress() != null) {
            Address shippingAddress = order.getShippingAddress();
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(shippingAddress.getName())) {
                sb.append(shippingAddress.getName()).append("\n");
            }
            if (!TextUtils.isEmpty(shippingAddress.getLine1())) {
                sb.append(shippingAddress.getLine1()).append("\n");
            }
            if (!TextUtils.isEmpty(shippingAddress.getLine2())) {
                sb.append(shippingAddress.getLine2()).append("\n");
            }
            if (!TextUtils.isEmpty(shippingAddress.getZip())) {
                sb.append(shippingAddress.getZip()).append(" ");
            }
            if (!TextUtils.isEmpty(shippingAddress.getCity())) {
                sb.append(shippingAddress.getCity()).append("\n");
            }
            if (!TextUtils.isEmpty(shippingAddress.getState())) {
                sb.append(shippingAddress.getState()).append("\n");
            }

            // The country is tested only for null, not emptiness. It is shown as the name that
            // LocaleManager resolves from its code.
            if (shippingAddress.getCountry() != null) {
                sb.append(LocaleManager.getInstance().getCountryNameWithCode(shippingAddress.getCountry()));
            }
            shippingAddressString = sb.toString();
        }
        return shippingAddressString;
    }

    private String getContactDetailsEmailString(Order order) {
        // Gives back the order's email, or null when there is none.
        return order.getEmail() != null ? order.getEmail() : null;
    }

    private String getContactDetailsPhoneString(Order order) {
        String contactDetailsPhone = null;
        if (order.getShippingAddress() != null) {
            contactDetailsPhone = order.getShippingAddress().getPhone();
        }
        return contactDetailsPhone;
    }

    private String getShippingMethodString(Order order) {
        // Returns the order's shipping label unchanged.
        String shippingMethodString = order.getShippingLabel();
        return shippingMethodString;
    }
}
