/*
 * Draws a plain inner divider row that carries no data, optionally indented on the left. The
 * indent is fixed when the view is created, so binding has nothing to do.
 */
package com.elletor.android.merchant.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.R;

public class DividerViewHolder extends MerchantViewHolder {

    private boolean paddingLeft;

    /**
     * Defaults to the left-indented variant.
     */
    public DividerViewHolder() {
        this(true);
    }

    public DividerViewHolder(boolean paddingLeft) {
        // Every divider uses the class name as its id, so all dividers share one id.
        super(DividerViewHolder.class.getSimpleName());
        this.paddingLeft = paddingLeft;
    }

    @Override
    public int getViewType() {
        return 903;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_inner_divider, parent, false);
        // Left padding is padding_double when paddingLeft is set, otherwise zero; the other three
        // sides are always zero.
        view.setPadding(paddingLeft ? parent.getContext().getResources().getDimensionPixelSize(R.dimen.padding_double) : 0, 0, 0, 0);
        return new ViewHolder(view);
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
