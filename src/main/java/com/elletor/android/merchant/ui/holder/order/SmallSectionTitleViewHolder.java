/*
 * Reuses the left/right row layout to show a title on the left and clear the right side. The id
 * joins the simple class name with the title, so identical titles share an id.
 */
package com.elletor.android.merchant.ui.holder.order;

import android.support.v7.widget.RecyclerView;

import com.elletor.android.merchant.ui.holder.LeftRightViewHolder;

public class SmallSectionTitleViewHolder extends LeftRightViewHolder {

    private String title;

    public SmallSectionTitleViewHolder(String title) {
        super(SmallSectionTitleViewHolder.class.getSimpleName() + title);
        this.title = title;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((LeftRightViewHolder.ViewHolder) holder).left.setText(title);
        ((LeftRightViewHolder.ViewHolder) holder).right.setText(null);
    }
}
