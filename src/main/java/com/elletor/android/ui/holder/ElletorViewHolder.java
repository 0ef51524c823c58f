package com.elletor.android.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * An abstract item that creates and binds a {@link RecyclerView.ViewHolder}
 * for a given view type.
 */
public abstract class ElletorViewHolder {

    protected boolean displayInvalid = false;

    /**
     * Always true here; subclasses may override it.
     */
    public boolean isValid() {
        return true;
    }

    public void setDisplayInvalid(boolean displayInvalid) {
        this.displayInvalid = displayInvalid;
    }

    /** this "better be" unique */
    public abstract int getViewType();

    public abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType);

    public abstract void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position);

}
