/*
 * Defines what each list item supplies: a view type, a way to create its view and a way to bind
 * it. It also holds the item's id, a default isValid of true, and the displayInvalid flag
 * subclasses check before showing error colours.
 */
package com.elletor.android.merchant.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class MerchantViewHolder {

    protected String id;
    /**
     * False by default, so error styling appears only after setDisplayInvalid(true) and a rebind.
     */
    protected boolean displayInvalid = false;

    public MerchantViewHolder(String id) {
        this.id = id;
    }

    public abstract int getViewType();

    public abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, int position);

    public boolean isValid() {
        return true;
    }

    public void setDisplayInvalid(boolean displayInvalid) {
        this.displayInvalid = displayInvalid;
    }

    public String getId() {
        return id;
    }
}
