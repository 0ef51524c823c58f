/*
 * Drives a RecyclerView from a list of MerchantViewHolder entries supplied by a subclass, where
 * list position equals row position. Each entry supplies its row's view type, stable id and
 * binding, and creates views for its type. getViewHolders is called afresh in every adapter
 * callback, so it must return the current rows each time.
 */
package com.elletor.android.merchant.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.ui.adapter.StableIdAdapter;

import java.util.List;

public abstract class MerchantViewHolderAdapter extends StableIdAdapter<RecyclerView.ViewHolder> {

    public abstract List<MerchantViewHolder> getViewHolders();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Delegates creation to the first entry whose view type matches. If no entry matches, null
        // is returned.
        for (MerchantViewHolder viewHolder : getViewHolders()) {

            if (viewType == viewHolder.getViewType()) {
                return viewHolder.onCreateViewHolder(parent, viewType);
            }

        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        getViewHolders().get(position).onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows. The position-based callbacks below assume a non-null
        // list.
        return getViewHolders() != null ? getViewHolders().size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return getViewHolders().get(position).getViewType();
    }

    @Override
    public String getId(int position) {
        return getViewHolders().get(position).getId();
    }
}
