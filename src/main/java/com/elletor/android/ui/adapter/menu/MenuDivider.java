/*
 * Supplies the drawer list's divider entry: it inflates a plain divider layout under view type 4
 * and binds nothing, since the row carries no data.
 */
package com.elletor.android.ui.adapter.menu;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.R;

public class MenuDivider extends AbstractMenuItem {


    public MenuDivider() {
        // Every divider passes the same value -1 to the base constructor, so dividers are not told
        // apart by id.
        super(-1);
    }

    public int getItemViewType() {
        return 4;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_drawer_divider, viewGroup, false);
        return new DividerViewHolder(v);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {

    }


    private class DividerViewHolder extends RecyclerView.ViewHolder {

        public DividerViewHolder(View itemView) {
            super(itemView);
        }

    }
}
