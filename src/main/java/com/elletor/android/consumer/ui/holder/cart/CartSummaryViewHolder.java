/*
 * Renders the order totals block of the checkout: subtotal, optional shipping and discount rows,
 * tax, grand total and a promo-code link. The outer class creates and binds its inner ViewHolder
 * and does nothing else. The inner ViewHolder takes each already formatted string from the
 * Checkout and shows or hides rows according to the Checkout's flags. Taps on the promo code go to
 * the adapter listener's onPromoCodeClicked.
 */
package com.elletor.android.consumer.ui.holder.cart;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.consumer.model.Checkout;
import com.elletor.android.consumer.ui.adapter.CheckoutRecyclerAdapter;
import com.elletor.android.util.StringUtils;

public class CartSummaryViewHolder {

  public static final int TYPE_ID = 6856;

  public CartSummaryViewHolder.ViewHolder createViewHolder(ViewGroup parent) {
    return new CartSummaryViewHolder.ViewHolder(parent);
  }

  public void bindViewHolder(CartSummaryViewHolder.ViewHolder viewHolder,
      final Checkout checkout, final CheckoutRecyclerAdapter.Listener listener) {
    viewHolder.bindViewHolder(checkout, listener);
  }

  /**
   * Non-static inner class, so each instance needs an enclosing CartSummaryViewHolder, which
   * createViewHolder supplies.
   */
  public class ViewHolder extends RecyclerView.ViewHolder {

    /**
     * These initializers run after the super constructor call has set itemView, so findViewById
     * already searches the inflated summary layout.
     */
    private TextView txtSubtotal = (TextView) itemView.findViewById(R.id.txtSubtotal);
    private final LinearLayout layoutSubtotal = (LinearLayout)
        itemView.findViewById(R.id.layoutSubtotal);
    private TextView txtShipping = (TextView) itemView.findViewById(R.id.txtShipping);
    private final LinearLayout layoutShipping = (LinearLayout)
        itemView.findViewById(R.id.layoutShipping);
    private TextView txtTax = (TextView) itemView.findViewById(R.id.txtTax);
    private TextView txtTaxLabel = (TextView) itemView.findViewById(R.id.txtTaxLabel);
    private final LinearLayout layoutTax = (LinearLayout) itemView.findViewById(R.id.layoutTax);
    private TextView txtDiscount = (TextView) itemView.findViewById(R.id.txtDiscount);
    private TextView txtDiscountLabel = (TextView) itemView.findViewById(R.id.txtDiscountLabel);
    private final LinearLayout layoutDiscount = (LinearLayout)
        itemView.findViewById(R.id.layoutDiscount);
    private TextView txtTotal = (TextView) itemView.findViewById(R.id.txtTotal);
    private final LinearLayout layoutTotal = (LinearLayout) itemView.findViewById(R.id.layoutTotal);
    private final TextView promoCode = (TextView) itemView.findViewById(R.id.promoCode);
    private final LinearLayout layoutTaxIncluded = (LinearLayout)
        itemView.findViewById(R.id.layoutTaxIncluded);
    private TextView txtTaxIncluded = (TextView) itemView.findViewById(R.id.txtTaxIncluded);


    public ViewHolder(ViewGroup parent) {
      super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_cart_summary, parent,
          false));
    }

    public void bindViewHolder(final Checkout checkout,
        final CheckoutRecyclerAdapter.Listener listener) {

      Context context = itemView.getContext();

      // Subtotal, shipping, discount, tax and total strings come from Checkout already formatted
      // for the context, so this holder does no arithmetic.
      txtSubtotal.setText(checkout.getSubTotal(context));

      // Each optional row is set to VISIBLE or GONE on every bind, so a recycled holder does not
      // keep the previous checkout's rows.
      if (checkout.hasShippingMethod()) {
        layoutShipping.setVisibility(View.VISIBLE);
        txtShipping.setText(checkout.getShippingTotal(context));
      } else {
        layoutShipping.setVisibility(View.GONE);
      }

      if (checkout.hasDiscount()) {
        layoutDiscount.setVisibility(View.VISIBLE);
        txtDiscount.setText(checkout.getDiscountTotal(context));
        // When there is no discount label, the label view keeps whatever text it already had.
        if (checkout.hasDiscountLabel()) {
          txtDiscountLabel.setText(checkout.getDiscountLabel());
        }
      } else {
        layoutDiscount.setVisibility(View.GONE);
      }

      String formattedTotalCost = checkout.getGrandTotal(context);
      txtTotal.setText(formattedTotalCost);

      promoCode.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.onPromoCodeClicked();
        }
      });

      setTax(checkout, context);
    }

    /**
     * Shows tax in one of two forms depending on the store's VAT setting. When prices exclude VAT
     * it uses a separate label and amount row. When prices already include it, a single "included"
     * sentence is shown instead. After this call exactly one of layoutTax and layoutTaxIncluded is
     * visible.
     */
    private void setTax(Checkout checkout, Context context) {
      String taxLabel = checkout.getTaxTypeByRegion(context);

      String taxTotal = checkout.getTaxTotal(context);

      boolean priceIncludesTax = checkout.getStore().getVat().isIncludedInPrices();

      layoutTax.setVisibility(priceIncludesTax ? View.GONE : View.VISIBLE);

      layoutTaxIncluded.setVisibility(priceIncludesTax ? View.VISIBLE : View.GONE);

      if (priceIncludesTax) {
        //Price includes VAT. If tax is zero, don't show amount
        String s =
            checkout.isTaxZero() ? context.getString(R.string.label_cart_tax_included_zero,
                taxLabel) : context.getString(R.string.label_cart_tax_included, taxLabel, taxTotal);
        txtTaxIncluded.setText(StringUtils.capitalizeFirstLetter(s));
      } else {
        txtTaxLabel.setText(StringUtils.capitalizeFirstLetter(taxLabel));
        txtTax.setText(checkout.getTaxTotal(context));
      }
    }
  }
}
