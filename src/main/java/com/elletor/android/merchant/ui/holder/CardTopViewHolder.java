/*
 * Supplies the row that opens a card in a RecyclerView list. It reports view type 901, inflates
 * the card_top layout and leaves binding empty, because the row carries no data that varies by
 * position.
 */
package com.elletor.android.merchant.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.R;

/**
 * Rounded top edge of a card; the rows after it, up to a CardBottomViewHolder, form the
 * card's content.
 */
public class CardTopViewHolder extends MerchantViewHolder {

    public CardTopViewHolder() {
        // Hands the class's simple name to the MerchantViewHolder constructor.
        super(CardTopViewHolder.class.getSimpleName());
    }

    @Override
    public int getViewType() {
        // Kept different from CardBottomViewHolder's 902 so the two edges don't share a view type.
        return 901;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates against parent for its layout params without attaching, since RecyclerView adds
        // the view when it shows the row.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_top, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
