/*
 * Renders the checkout's note card: a preview of the note text, hidden when there is no note, on a
 * card whose taps go to the adapter listener's onNoteClicked. The outer class creates and binds
 * the inner ViewHolder and does nothing else.
 */
package com.elletor.android.consumer.ui.holder.cart;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.consumer.model.Checkout;
import com.elletor.android.consumer.ui.adapter.CheckoutRecyclerAdapter;

public class NoteViewHolder {

  public static final int TYPE_ID = 6861;

  public ViewHolder createViewHolder(ViewGroup parent) {
    return new ViewHolder(parent);
  }

  public void bindViewHolder(ViewHolder holder, final Checkout checkout,
      final CheckoutRecyclerAdapter.Listener listener) {
    holder.bindViewHolder(checkout, listener);
  }

  public class ViewHolder extends RecyclerView.ViewHolder {

    private CardView noteCard = (CardView) itemView.findViewById(R.id.noteCard);
    private TextView notePreview = (TextView) itemView.findViewById(R.id.notePreview);
    private ViewGroup layoutSelectedNote = (ViewGroup)
        itemView.findViewById(R.id.layoutSelectedNote);

    public ViewHolder(ViewGroup parent) {
      super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_cart_note, parent,
          false));
    }

    public void bindViewHolder(final Checkout checkout,
        final CheckoutRecyclerAdapter.Listener listener) {

      String message = checkout.getNote();
      notePreview.setText(message);
      // TextUtils.isEmpty treats null and "" alike, so a missing note and an empty one both hide
      // the preview, while the card stays tappable.
      notePreview.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
      noteCard.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.onNoteClicked();
        }
      });
    }
  }
}
