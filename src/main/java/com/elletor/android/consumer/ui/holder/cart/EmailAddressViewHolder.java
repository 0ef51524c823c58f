/*
 * Renders the checkout's email row: the stored address when Checkout has one, otherwise an
 * add-email prompt. The outer class creates and binds its inner ViewHolder and does nothing else.
 * When the user is not signed in, a tap on the row calls the adapter listener's onEmailClicked.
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

public class EmailAddressViewHolder {

  public static final int TYPE_ID = 3586;

  public EmailAddressViewHolder.ViewHolder createViewHolder(ViewGroup parent) {
    return new EmailAddressViewHolder.ViewHolder(parent);
  }

  public void bindViewHolder(EmailAddressViewHolder.ViewHolder holder,
      final Checkout checkout, final CheckoutRecyclerAdapter.Listener listener) {

    holder.bindViewHolder(checkout, listener);
  }

  public class ViewHolder extends RecyclerView.ViewHolder {

    private TextView txtEmail = (TextView) itemView.findViewById(R.id.txtEmail);
    private TextView addEmail = (TextView) itemView.findViewById(R.id.addEmail);
    private FrameLayout layoutRow = (FrameLayout) itemView.findViewById(R.id.layoutRow);
    private LinearLayout layoutEmail = (LinearLayout) itemView.findViewById(R.id.layoutEmail);

    public ViewHolder(ViewGroup parent) {
      super(LayoutInflater.from(parent.getContext()).inflate(
          R.layout.view_cart_email_address, parent,
          false));
    }

    public void bindViewHolder(final Checkout checkout,
        final CheckoutRecyclerAdapter.Listener listener) {

      // After this block exactly one of layoutEmail and addEmail is visible; the email text is set
      // only when an address exists.
      if (checkout.hasEmail()) {
        txtEmail.setText(checkout.getEmail());
        layoutEmail.setVisibility(View.VISIBLE);
        addEmail.setVisibility(View.GONE);
      } else {
        layoutEmail.setVisibility(View.GONE);
        addEmail.setVisibility(View.VISIBLE);
      }
      // For a signed-in user this bind attaches no click listener, so it does not connect the row
      // to the email flow.
      if (!checkout.isUserSignedIn()) {
        layoutRow.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            listener.onEmailClicked();
          }
        });
      }
    }
  }
}
