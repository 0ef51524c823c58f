/*
 * Adapter for a collection's items. Each CollectionItem is shown as a store, product or user row
 * according to its flags, and any other kind falls back to an unbound empty store holder. Items
 * arrive in pages through addItems, where page 1 replaces the list and later pages append.
 * notifyItemDataChanged swaps a single item by id. The Collection given to the constructor is
 * passed on only to user rows.
 */
package com.elletor.android.consumer.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.elletor.android.consumer.ui.holder.CollectionProductViewHolder;
import com.elletor.android.consumer.ui.holder.CollectionStoreViewHolder;
import com.elletor.android.consumer.ui.holder.CollectionUserViewHolder;
import com.elletor.android.discover.model.Collection;
import com.elletor.android.discover.model.CollectionItem;
import com.elletor.android.model.Product;
import com.elletor.android.model.Store;
import com.elletor.android.model.User;
import com.elletor.android.ui.adapter.store.StoreEmptyViewHolder;

import java.util.ArrayList;

public class CollectionRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<CollectionItem> items;
    private Listener listener;
    private Collection collection;

    public CollectionRecyclerAdapter(Collection collection, Listener listener) {
        this.collection = collection;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // These codes match those returned by getItemViewType; 19485 and any other value fall
        // through to StoreEmptyViewHolder.
        if (viewType == 7854) {
            holder = new CollectionStoreViewHolder(parent);
        } else if (viewType == 7495) {
            holder = new CollectionProductViewHolder(parent);
        } else if (viewType == 7841) {
            holder = new CollectionUserViewHolder(parent);
        } else {
            // Type not found but provide a default
            holder = new StoreEmptyViewHolder(parent);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CollectionItem item = items.get(position);

        // StoreEmptyViewHolder matches none of these branches, so it is shown without binding.
        if (holder instanceof CollectionStoreViewHolder) {
            ((CollectionStoreViewHolder) holder).bindViewHolder(item, listener);
        } else if (holder instanceof CollectionProductViewHolder) {
            ((CollectionProductViewHolder) holder).bindViewHolder(item, listener);
        } else if (holder instanceof CollectionUserViewHolder) {
            ((CollectionUserViewHolder) holder).bindViewHolder(collection, item, listener);
        }

    }

    @Override
    public int getItemViewType(int position) {
        CollectionItem item = items.get(position);

        // Default for items that are none of store, product or user. The flags are checked in
        // order, so an item flagged as several kinds takes the first match.
        int type = 19485;

        if (item.isStore()) {
            type = 7854;
        } else if (item.isProduct()) {
            type = 7495;
        } else if (item.isUser()){
            type = 7841;
        }

        return type;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void addItems(ArrayList<CollectionItem> newItems, int page) {
        // Page 1 or a null list starts a fresh list; for example, page 1 with 10 items followed by
        // page 2 with 10 leaves 20.
        if (page == 1 || newItems == null) {
            items = new ArrayList<>();
        }

        // A null newItems only clears the list, and items is still null if the first call is for a
        // page other than 1.
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    /**
     * Finds the first item whose id equals the given item's id, replaces it at the same index and
     * refreshes only that row; if no id matches, nothing changes.
     */
    public void notifyItemDataChanged(CollectionItem item){
        if (items != null) {
            for (int i=0; i< items.size(); i++){
                if (items.get(i).getId().equals(item.getId())){
                    items.remove(i);
                    items.add(i, item);
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    public interface Listener {
        public void onClick(CollectionItem item, Store store);
        public void onClick(CollectionItem item, Product product);
        public void onClick(CollectionItem item, User user);
        public void onFollowClick(CollectionStoreViewHolder holder, Store store);
        public void onStoreClick(CollectionItem item, String username);
        public void onFollowUserClick(CollectionUserViewHolder holder, User user);
    }
}
