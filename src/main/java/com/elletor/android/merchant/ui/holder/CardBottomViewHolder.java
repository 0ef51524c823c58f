/*
 * Supplies the row that closes a card in a RecyclerView list. It reports view type 902, inflates
 * the card_bottom layout and binds nothing, because the row shows no data that varies by position.
 */
package com.elletor.android.merchant.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.R;

/**
 * Rounded bottom edge closing a card opened by a CardTopViewHolder.
 */
public class CardBottomViewHolder extends MerchantViewHolder {

    public CardBottomViewHolder() {
        // Passes the class's simple name to the MerchantViewHolder constructor.
        super(CardBottomViewHolder.class.getSimpleName());
    }

    @Override
    public int getViewType() {
        // Differs from CardTopViewHolder's 901, so the two rows keep separate view types.
        return 902;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself; passing parent
        // still applies its layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_bottom, parent, false);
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
