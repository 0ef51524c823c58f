/*
 * Abstract base for the rows of the home feed. Each row holds an id and the adapter's listener,
 * and subclasses supply a view type, create and bind their own RecyclerView holder, and log a
 * preview event for their position.
 */
package com.elletor.android.consumer.ui.holder.home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.elletor.android.consumer.ui.adapter.HomeRecyclerAdapter;

public abstract class HomeViewHolder {

    protected final HomeRecyclerAdapter.Listener homeListener;
    private String id;

    public HomeViewHolder(String id, HomeRecyclerAdapter.Listener homeListener) {
        this.homeListener = homeListener;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public abstract int getViewType();

    public abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, int position);

    public abstract void trackPreview(Context context, int adapterPosition);
}
