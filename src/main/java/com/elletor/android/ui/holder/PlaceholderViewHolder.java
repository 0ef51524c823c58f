package com.elletor.android.ui.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

/**
 * An empty view holder backed by a bare FrameLayout.
 */
public class PlaceholderViewHolder extends RecyclerView.ViewHolder {

    /**
     * View type id for adapters that need an empty slot.
     */
    public static final int ID = 1474;

    public PlaceholderViewHolder(Context ctx) {
        super(new FrameLayout(ctx));
    }

}
