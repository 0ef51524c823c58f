/*
 * Checkout screen adapter. The first N positions are cart items, where N is the cart's item count,
 * followed by footer sections whose order createViewTypes builds from the Checkout state. Each
 * footer section has one long-lived helper, created in the constructor, that both creates its
 * ViewHolder and binds it with the checkout and the shared Listener. Because the helpers outlive
 * individual holders, state kept in them, such as the place-order enabled flag, survives
 * rebinding. setCheckout rebuilds the footer order and refreshes everything. getItemCount reports
 * zero until a checkout with a cart and items is set.
 */
package com.elletor.android.consumer.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.elletor.android.consumer.model.CartItem;
import com.elletor.android.consumer.model.CartPaymentMethod;
import com.elletor.android.consumer.model.Checkout;
import com.elletor.android.consumer.ui.holder.cart.CartItemViewHolder;
import com.elletor.android.consumer.ui.holder.cart.CartSummaryViewHolder;
import com.elletor.android.consumer.ui.holder.cart.EmailAddressViewHolder;
import com.elletor.android.consumer.ui.holder.cart.NoteViewHolder;
import com.elletor.android.consumer.ui.holder.cart.PaymentMethodViewHolder;
import com.elletor.android.consumer.ui.holder.cart.PlaceOrderViewHolder;
import com.elletor.android.consumer.ui.holder.cart.ShippingAddressViewHolder;
import com.elletor.android.consumer.ui.holder.cart.ShippingMethodViewHolder;

import java.util.ArrayList;

public class CheckoutRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Checkout checkout;
    /**
     * Footer view-type codes in display order; footer i sits at adapter position cartItemCount +
     * i.
     */
    private ArrayList<Integer> viewTypes = new ArrayList<>();
    /**
     * When false, getItemCount leaves the footers out; setDisplayFooters does not notify, so the
     * caller refreshes the list.
     */
    private boolean displayFooters = true;

    private Listener listener;
    private CartItemViewHolder.Listener cartItemListener;

    /**
     * These helpers are not holders themselves: createViewHolder returns the real holder, and one
     * helper instance serves every bind of its section.
     */
    private ShippingAddressViewHolder shippingAddressViewHolder;
    private ShippingMethodViewHolder deliveryMethodViewHolder;
    private PaymentMethodViewHolder paymentMethodViewHolder;
    private CartSummaryViewHolder cartSummaryViewHolder;
    private NoteViewHolder noteViewHolder;
    private PlaceOrderViewHolder placeOrderViewHolder;
    private EmailAddressViewHolder emailAddressViewHolder;

    public CheckoutRecyclerAdapter(Listener listener, CartItemViewHolder.Listener cartItemListener) {
        this.listener = listener;
        this.cartItemListener = cartItemListener;
        shippingAddressViewHolder = new ShippingAddressViewHolder();
        deliveryMethodViewHolder = new ShippingMethodViewHolder();
        paymentMethodViewHolder = new PaymentMethodViewHolder();
        cartSummaryViewHolder = new CartSummaryViewHolder();
        noteViewHolder = new NoteViewHolder();
        placeOrderViewHolder = new PlaceOrderViewHolder();
        emailAddressViewHolder = new EmailAddressViewHolder();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        // 6852 is the cart item row; the other codes are the footer codes added in
        // createViewTypes. A code not listed here returns null.
        switch (viewType) {
            case 6852:
                viewHolder = new CartItemViewHolder(parent);
                break;

            case 3586:
                viewHolder = emailAddressViewHolder.createViewHolder(parent);
                break;

            case 6853:
                viewHolder = shippingAddressViewHolder.createViewHolder(parent);
                break;

            case 6854:
                viewHolder = deliveryMethodViewHolder.createViewHolder(parent);
                break;

            case 6855:
                viewHolder = paymentMethodViewHolder.createViewHolder(parent);
                break;

            case 6856:
                viewHolder = cartSummaryViewHolder.createViewHolder(parent);
                break;

            case 6860:
                viewHolder = placeOrderViewHolder.createViewHolder(parent);
                break;

            case 6861:
                viewHolder = noteViewHolder.createViewHolder(parent);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CartItemViewHolder) {
            ((CartItemViewHolder) holder).bindViewHolder(checkout,
                    checkout.getCart().getItems().get(position), listener, cartItemListener);
        } else if (holder instanceof ShippingAddressViewHolder.ViewHolder) {
            shippingAddressViewHolder.bindViewHolder((ShippingAddressViewHolder.ViewHolder) holder, checkout, listener);
        } else if (holder instanceof ShippingMethodViewHolder.ViewHolder) {
            deliveryMethodViewHolder.bindViewHolder((ShippingMethodViewHolder.ViewHolder) holder, checkout, listener);
        } else if (holder instanceof PaymentMethodViewHolder.ViewHolder) {
            paymentMethodViewHolder.bindViewHolder((PaymentMethodViewHolder.ViewHolder) holder, checkout, listener);
        } else if (holder instanceof CartSummaryViewHolder.ViewHolder) {
            cartSummaryViewHolder.bindViewHolder((CartSummaryViewHolder.ViewHolder) holder, checkout, listener);
        } else if (holder instanceof NoteViewHolder.ViewHolder) {
            noteViewHolder.bindViewHolder((NoteViewHolder.ViewHolder) holder, checkout, listener);
        } else if (holder instanceof PlaceOrderViewHolder.ViewHolder) {
            placeOrderViewHolder.bindViewHolder((PlaceOrderViewHolder.ViewHolder) holder, checkout, listener);
        } else if (holder instanceof EmailAddressViewHolder.ViewHolder) {
            emailAddressViewHolder.bindViewHolder((EmailAddressViewHolder.ViewHolder) holder, checkout, listener);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        // For example, with 2 cart items and viewTypes [6853, 6856, 6861, 6860], position 1 gives
        // 6852, position 3 gives viewTypes[1], which is 6856, and a position past the footers
        // gives 0.
        if (position < checkout.getCart().getItems().size()) {
            viewType = 6852;
        } else {
            position = position - checkout.getCart().getItems().size();
            if (position < viewTypes.size()) {
                viewType = viewTypes.get(position);
            }
        }
        return viewType;
    }

    /**
     * The email section is added only for signed-out users. Shipping address is always added, and
     * shipping method only once an address exists. Payment method is added when methods exist or
     * payment is required. Summary, note and place-order always close the list. A null checkout
     * leaves the list empty.
     */
    private void createViewTypes() {
        viewTypes = new ArrayList<>();

        if (checkout != null) {
            if (!checkout.isUserSignedIn()) {
                viewTypes.add(3586);
            }

            viewTypes.add(6853);

            if (checkout.hasShippingAddress()) {
                viewTypes.add(6854);
            }

            if (checkout.hasPaymentMethods() || checkout.isPaymentRequired()) {
                viewTypes.add(6855);
            }

            viewTypes.add(6856);
            viewTypes.add(6861);
            viewTypes.add(6860);
        }
    }

    @Override
    public int getItemCount() {
        int itemCount = 0;

        // A null checkout, cart or item list all give 0 items, footers included.
        if (checkout != null && checkout.getCart() != null && checkout.getCart().getItems() != null) {
            itemCount = checkout.getCart().getItems().size();

            if (displayFooters) {
                itemCount += viewTypes.size();
            }

        }
        return itemCount;
    }

    /**
     * Returns the adapter position of the footer with this code; for example, with 2 cart items
     * and 6860 at footer index 3 it returns 5, and it returns -1 when the code is absent.
     */
    public int getItemIndex(int viewType) {
        int index = -1;
        if (viewTypes != null && viewTypes.contains(viewType)) {
            for (int i = 0; i < viewTypes.size(); i++) {
                if (viewType == viewTypes.get(i))
                    return checkout.getCart().getItems().size() + i;
            }
        }
        return index;
    }

    public void setCheckout(Checkout checkout) {
        this.checkout = checkout;
        createViewTypes();
        notifyDataSetChanged();
    }

    public ArrayList<Integer> getViewTypes() {
        return viewTypes;
    }

    public void setDisplayFooters(boolean enabled) {
        this.displayFooters = enabled;
    }

    public boolean isDisplayFooters() {
        return displayFooters;
    }

    /**
     * The enabled flag lives in the shared helper, so it is applied when notifyItemChanged rebinds
     * the place-order row.
     */
    public void disablePlaceOrderButton() {
        placeOrderViewHolder.setEnable(false);
        notifyItemChanged(getItemIndex(6860));
    }

    public void enablePlaceOrderButton() {
        placeOrderViewHolder.setEnable(true);
        notifyItemChanged(getItemIndex(6860));
    }

    /**
     * Clears every listener, the checkout and all section helpers, so the adapter cannot create or
     * bind section rows afterwards.
     */
    public void onDetach() {
        listener = null;
        cartItemListener = null;
        checkout = null;

        emailAddressViewHolder = null;
        shippingAddressViewHolder = null;
        deliveryMethodViewHolder = null;
        paymentMethodViewHolder = null;
        cartSummaryViewHolder = null;
        noteViewHolder = null;
        placeOrderViewHolder = null;
    }

    public interface Listener {
        public void onUpdateAddressClicked();

        public void onUpdateShippingMethodClicked();

        public boolean onCheckedConsentChanged(boolean acceptConsent);

        public void onEmailClicked();

        public void onUpdatePaymentMethodClicked(CartPaymentMethod paymentMethod);

        public void onPromoCodeClicked();

        public void onNoteClicked();

        public void onPlaceOrder();

        public void onProductClicked(CartItem cartItem);

        public void onTermsAndConditionsClicked();

        public void onPrivacyPolicyClicked();
    }
}
