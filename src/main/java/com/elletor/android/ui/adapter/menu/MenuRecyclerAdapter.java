/*
 * Drives the drawer list by delegating each RecyclerView callback to the menu item at that
 * position: items report the view type, build holders and bind them. Selection is kept as an id
 * and pushed into every item's selected flag, and badge updates reach only MenuRow items. List and
 * selection changes trigger a full refresh.
 */
package com.elletor.android.ui.adapter.menu;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.elletor.android.ui.adapter.StableIdAdapter;

import java.util.ArrayList;

public class MenuRecyclerAdapter extends StableIdAdapter<RecyclerView.ViewHolder> {

    private ArrayList<AbstractMenuItem> items;

    private int selectedItemId;

    public ArrayList<AbstractMenuItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<AbstractMenuItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }


    public int getSelectedItemId() {
        return selectedItemId;
    }

    /**
     * setItems must have been called first, since the loop walks the list directly; every item
     * whose id equals the given one is marked, all others cleared.
     */
    public void setSelectedItemId(int selectedItemId) {
        this.selectedItemId = selectedItemId;
        for (AbstractMenuItem i : items) {
            i.setSelected(i.getId() == selectedItemId);
        }
        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int typeView) {
        // The holder is built by the first item of the requested type, which works because all
        // items of one class build the same holder; null is returned if no item has that type.
        for (AbstractMenuItem item : items) {
            if (item.getItemViewType() == typeView) {
                return item.createViewHolder(viewGroup);
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        items.get(position).bindViewHolder(viewHolder);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getItemViewType();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public String getId(int position) {
        // The stable id is the item's numeric id as a string, so items need distinct ids for
        // stable ids to hold.
        return String.valueOf(items.get(position).getId());
    }


    /**
     * Uses badge style 1 by default.
     */
    public void setBadgeValue(int position, String value) {
        setBadgeValue(position, value, 1);
    }

    public void setBadgeValue(int position, String value, int style) {
        AbstractMenuItem menuItem = items.get(position);
        // Positions holding anything other than a row are ignored without a refresh.
        if (menuItem instanceof MenuRow) {
            ((MenuRow) menuItem).setBadgeValue(value, style);
            notifyItemChanged(position);
        }
    }
}
