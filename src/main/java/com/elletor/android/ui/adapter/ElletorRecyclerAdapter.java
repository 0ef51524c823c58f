/*
 * Adapter whose item list is the list of ElletorViewHolder entries itself: a position indexes that
 * list for its view type and binding, and creation searches it for the first entry matching the
 * requested view type.
 */
package com.elletor.android.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.elletor.android.ui.holder.ElletorViewHolder;

import java.util.List;

/**
 * Each list item is its own ElletorViewHolder entry, which supplies both the view type and the
 * binding.
 */
public abstract class ElletorRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        List<ElletorViewHolder> viewHolders = getViewHolders();
        // Linear scan in which the first match wins; if no entry has this view type, the method
        // returns null.
        for (ElletorViewHolder elletorViewHolder : viewHolders) {
            if (viewType == elletorViewHolder.getViewType()) {
                viewHolder = elletorViewHolder.onCreateViewHolder(parent, viewType);
                break;
            }
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // getViewHolders is called on every bind, type lookup and count, so it must return the
        // same list between change notifications, or positions and view types will disagree.
        ElletorViewHolder viewHolder = getViewHolders().get(position);
        viewHolder.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return getViewHolders() != null ? getViewHolders().size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        ElletorViewHolder viewHolder = getViewHolders().get(position);
        return viewHolder.getViewType();
    }

    public abstract List<ElletorViewHolder> getViewHolders();
}
