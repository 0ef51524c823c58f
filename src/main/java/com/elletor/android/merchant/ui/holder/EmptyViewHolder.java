/*
 * Gives a blank spacer row by reusing the two-column text layout with both texts cleared and both
 * heights set to contentHeight. noPadding additionally zeroes the row's padding.
 */
package com.elletor.android.merchant.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class EmptyViewHolder extends LeftRightViewHolder {

    public static final int TYPE_ID = 4758;

    private int contentHeight;
    private boolean noPadding = false;

    public EmptyViewHolder(String id, int contentHeight) {
        super(id);
        this.contentHeight = contentHeight;
    }

    public EmptyViewHolder() {
        // The no-argument form passes the WRAP_CONTENT constant as the height.
        this(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public EmptyViewHolder(int contentHeight) {
        // The id joins the class name and height, so a height of 40 gives "EmptyViewHolder40" and
        // spacers of equal height share an id.
        this(EmptyViewHolder.class.getSimpleName() + contentHeight, contentHeight);
    }

    public EmptyViewHolder(int contentHeight, boolean noPadding) {
        this(contentHeight);
        // noPadding is set after the delegated constructor, so the id does not depend on it.
        this.noPadding = noPadding;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // Padding is zeroed only when noPadding is set; otherwise the inflated padding is not
        // touched here.
        if (noPadding) {
            viewHolder.itemView.setPadding(0, 0, 0, 0);
        }
        viewHolder.left.setText(null);
        viewHolder.right.setText(null);
        viewHolder.left.setHeight(contentHeight);
        viewHolder.right.setHeight(contentHeight);
    }

    public int getViewType() {
        // Overrides the parent's type 10 so spacer rows get their own view type.
        return 20;
    }
}
