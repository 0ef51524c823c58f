package com.elletor.android.ui.adapter.menu;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Item of the drawer menu. It names its view type and creates and binds its own view holder; the
 * id identifies it for selection and as its stable id.
 */
public abstract class AbstractMenuItem {

    public interface MenuItemListener {
        void onMenuItemClicked(AbstractMenuItem menuItem);
    }

    /**
     * Used as the item's stable id, so no two items of one menu may share it.
     */
    private final int id;
    private boolean selected;

    public AbstractMenuItem(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Only stores the flag. The row shows the change once its holder is bound again.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public abstract int getItemViewType();

    public abstract RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup);

    /**
     * The holder may have been created by another item with the same view type, because
     * RecyclerView recycles holders by type. Items sharing a type must accept each other's
     * holders.
     */
    public abstract void bindViewHolder(RecyclerView.ViewHolder viewHolder);
}
