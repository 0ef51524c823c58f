/*
 * Renders the checkout's payment choices as up to three rows (Stripe card, PayPal, PayPal credit
 * card) with radio buttons, or a no-methods row when the list is empty. Each bind first hides
 * every row and divider, then shows a row for each method id it recognises. It checks the radio
 * whose method matches the selected id from Checkout. A tap on a row or its radio checks that
 * radio, unchecks the other two in code, and reports the method through
 * onUpdatePaymentMethodClicked.
 */
package com.elletor.android.consumer.ui.holder.cart;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.consumer.model.CartPaymentMethod;
import com.elletor.android.consumer.model.Checkout;
import com.elletor.android.consumer.ui.adapter.CheckoutRecyclerAdapter;

import java.util.ArrayList;

public class PaymentMethodViewHolder {

  public static final int TYPE_ID = 6855;

  public PaymentMethodViewHolder.ViewHolder createViewHolder(ViewGroup parent) {
    return new PaymentMethodViewHolder.ViewHolder(parent);
  }

  public void bindViewHolder(PaymentMethodViewHolder.ViewHolder holder,
      final Checkout checkout, final CheckoutRecyclerAdapter.Listener listener) {

    holder.bindViewHolder(checkout, listener);
  }

  public class ViewHolder extends RecyclerView.ViewHolder {

    private LinearLayout layoutPaypal = (LinearLayout) itemView.findViewById(R.id.layoutPaypal);
    private RadioButton selectPaypal = (RadioButton) itemView.findViewById(R.id.selectPaypal);

    private LinearLayout layoutStripe = (LinearLayout) itemView.findViewById(R.id.layoutStripe);
    private TextView labelStripe = (TextView) itemView.findViewById(R.id.labelStripe);
    private RadioButton selectStripe = (RadioButton) itemView.findViewById(R.id.selectStripe);

    private LinearLayout layoutPayPalCredit = (LinearLayout)
        itemView.findViewById(R.id.layoutPayPalCredit);
    private RadioButton selectPayPalCredit = (RadioButton)
        itemView.findViewById(R.id.selectPayPalCredit);

    private LinearLayout layoutNoPaymentMethods = (LinearLayout)
        itemView.findViewById(R.id.layoutNoPaymentMethods);
    private FrameLayout divider = (FrameLayout) itemView.findViewById(R.id.divider);
    private FrameLayout divider2 = (FrameLayout) itemView.findViewById(R.id.divider2);

    public ViewHolder(ViewGroup parent) {
      super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_cart_payment_method,
          parent,
          false));
    }

    public void bindViewHolder(final Checkout checkout,
        final CheckoutRecyclerAdapter.Listener listener) {

      // Resetting every row and divider to GONE first means only the sections switched on below
      // are visible, even on a recycled holder.
      layoutStripe.setVisibility(View.GONE);
      layoutPaypal.setVisibility(View.GONE);
      layoutPayPalCredit.setVisibility(View.GONE);
      layoutNoPaymentMethods.setVisibility(View.GONE);
      divider.setVisibility(View.GONE);
      divider2.setVisibility(View.GONE);

      ArrayList<CartPaymentMethod> paymentMethods = checkout.getPaymentMethods();

      // A null or empty list shows only the no-methods row and skips the loop.
      if (paymentMethods == null || paymentMethods.isEmpty()) {
        layoutNoPaymentMethods.setVisibility(View.VISIBLE);
        return;
      }

      String selectedMethodId = checkout.getPaymentMethodId();

      // Ids other than "stripe", "paypal" and "paypal_credit_card" are ignored. The list order
      // decides which rows are already visible when each divider is evaluated.
      for (final CartPaymentMethod method : paymentMethods) {
        if (method.getId().equals("stripe")) {
          showStripe(listener, method, selectedMethodId, checkout.getCardDigits());
          // The first divider appears whenever Stripe comes with at least one other entry in the
          // list.
          divider.setVisibility(paymentMethods.size() > 1 ? View.VISIBLE : View.GONE);
        }

        if (method.getId().equals("paypal")) {
          showPayPal(listener, method, selectedMethodId);
        }

        if (method.getId().equals("paypal_credit_card")) {
          // The second divider depends on whether the PayPal row is visible yet. For [paypal,
          // paypal_credit_card] it shows, because PayPal was handled first. For
          // [paypal_credit_card, paypal] the size is 2 and PayPal is still hidden, so it stays
          // GONE. Any list of three or more entries shows it.
          divider2.setVisibility(
              paymentMethods.size() > 2 || layoutPaypal.getVisibility() == View.VISIBLE
                  ? View.VISIBLE : View.GONE);
          showPayPalCredit(listener, method, selectedMethodId);
        }
      }
    }

    /**
     * The Stripe label shows the saved card digits when Checkout has them, otherwise the generic
     * Stripe string.
     */
    private void showStripe(CheckoutRecyclerAdapter.Listener listener,
        final CartPaymentMethod method, String selectedMethodId, String cardDigits) {
      layoutStripe.setVisibility(View.VISIBLE);

      if (!TextUtils.isEmpty(cardDigits)) {
        labelStripe.setText(cardDigits);
      } else {
        labelStripe.setText(R.string.cart_label_stripe);
      }
      // The radio is checked only when a selected id exists and equals this method's id; a null or
      // empty id leaves it unchecked.
      selectStripe.setChecked(
          !TextUtils.isEmpty(selectedMethodId) && selectedMethodId.equals(method.getId()));

      final CheckoutRecyclerAdapter.Listener listenerRef = listener;

      // One handler serves both the row and its radio, so both ids fall into one case. The radios
      // are updated before the listener call, so the new choice shows at once.
      View.OnClickListener onClickListenerStripe = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          switch (v.getId()) {
            case R.id.layoutStripe:
            case R.id.selectStripe:
              selectPaypal.setChecked(false);
              selectPayPalCredit.setChecked(false);
              selectStripe.setChecked(true);
              listenerRef.onUpdatePaymentMethodClicked(method);
              break;
            default:
              break;
          }
        }
      };

      layoutStripe.setOnClickListener(onClickListenerStripe);
      selectStripe.setOnClickListener(onClickListenerStripe);
    }

    /**
     * Same pattern as showStripe for the PayPal row, with no label text to set.
     */
    private void showPayPal(CheckoutRecyclerAdapter.Listener listener,
        final CartPaymentMethod method, String selectedMethodId) {
      layoutPaypal.setVisibility(View.VISIBLE);
      selectPaypal.setChecked(
          !TextUtils.isEmpty(selectedMethodId) && selectedMethodId.equals(method.getId()));

      final CheckoutRecyclerAdapter.Listener listenerRef = listener;

      View.OnClickListener onClickListenerPaypal = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          switch (v.getId()) {
            case R.id.layoutPaypal:
            case R.id.selectPaypal:
              selectStripe.setChecked(false);
              selectPayPalCredit.setChecked(false);
              selectPaypal.setChecked(true);
              listenerRef.onUpdatePaymentMethodClicked(method);
              break;
            default:
              break;
          }
        }
      };

      layoutPaypal.setOnClickListener(onClickListenerPaypal);
      selectPaypal.setOnClickListener(onClickListenerPaypal);
    }

    /**
     * Same pattern for the PayPal credit card row; a tap here unchecks the Stripe and PayPal
     * radios.
     */
    private void showPayPalCredit(CheckoutRecyclerAdapter.Listener listener,
        final CartPaymentMethod method, String selectedMethodId) {
      layoutPayPalCredit.setVisibility(View.VISIBLE);
      selectPayPalCredit.setChecked(!TextUtils.isEmpty(selectedMethodId) &&
          selectedMethodId.equals(method.getId()));

      final CheckoutRecyclerAdapter.Listener listenerRef = listener;

      View.OnClickListener onClickListenerPaypal = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          switch (v.getId()) {
            case R.id.layoutPayPalCredit:
            case R.id.selectPayPalCredit:
              selectStripe.setChecked(false);
              selectPaypal.setChecked(false);
              selectPayPalCredit.setChecked(true);
              listenerRef.onUpdatePaymentMethodClicked(method);
              break;
            default:
              break;
          }
        }
      };

      layoutPayPalCredit.setOnClickListener(onClickListenerPaypal);
      selectPayPalCredit.setOnClickListener(onClickListenerPaypal);
    }
  }
}
