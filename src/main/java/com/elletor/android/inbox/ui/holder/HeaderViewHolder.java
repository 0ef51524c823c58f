/*
 * Wraps a header row whose content lives in a HeaderView: fromParent inflates the row and builds
 * the holder, then setText and updateOffset pass straight through to that view.
 */
package com.elletor.android.inbox.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.R;
import com.elletor.android.inbox.ui.view.HeaderView;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
    public final static int VIEW_TYPE = 2;

    private HeaderView headerView;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        headerView = (HeaderView) itemView.findViewById(R.id.headerView);
    }

    /**
     * Passes the value on unchanged; what the offset means is left to HeaderView.
     */
    public void updateOffset(int newOffset) {
        headerView.updateOffset(newOffset);
    }

    public void setText(CharSequence title) {
        headerView.setText(title);
    }

    /**
     * Inflates with attachToRoot false, so the parent's layout params apply while RecyclerView,
     * not this method, adds the view.
     */
    public static HeaderViewHolder fromParent(ViewGroup parent) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_wizard_picker_header, parent, false);
        return new HeaderViewHolder(view);
    }
}
