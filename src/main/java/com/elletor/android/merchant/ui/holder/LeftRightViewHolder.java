/*
 * Base for rows made of a left and a right text view. It inflates the shared two-column layout and
 * exposes both text views through its public ViewHolder, leaving binding to subclasses.
 */
package com.elletor.android.merchant.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.R;
import com.elletor.android.ui.widget.ElletorTextView;

public abstract class LeftRightViewHolder extends MerchantViewHolder {

    public LeftRightViewHolder(String id) {
        super(id);
    }

    public int getViewType() {
        // Default type for two-column rows; subclasses may override it, as EmptyViewHolder does
        // with 20.
        return 10;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_order_left_right_text, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Public so subclasses can cast the RecyclerView holder and fill left and right.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ElletorTextView left;
        public ElletorTextView right;

        public ViewHolder(View itemView) {
            super(itemView);
            left = (ElletorTextView) itemView.findViewById(R.id.txtLeft);
            right = (ElletorTextView) itemView.findViewById(R.id.txtRight);
        }
    }
}
