/*
 * Holds the sort row: a button showing the current order, and a separate anchor view that the
 * dialog uses to place the order popup.
 */
package com.elletor.android.discover.dialog.holder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elletor.android.R;

public class OrderViewHolder extends RecyclerView.ViewHolder {

    public final Button button;
    /**
     * Only used as the popup's anchor, so it is kept as a plain View.
     */
    public final View anchor;

    public OrderViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_stort,
                parent,
                false));
        this.button = (Button) itemView.findViewById(R.id.spinnerSort);
        this.anchor = itemView.findViewById(R.id.anchor);
    }
}
