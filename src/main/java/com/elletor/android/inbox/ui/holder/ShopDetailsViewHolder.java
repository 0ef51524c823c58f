/*
 * Describes a store header row. The constructors capture the store's name, country, short
 * description and image URL as fields, onCreateViewHolder inflates the inner ViewHolder, and
 * onBindViewHolder copies the fields into it. The bind also makes a tap anywhere on the row call
 * the Listener's openStore. Data comes in through the constructor rather than through a bind call,
 * and the inner ViewHolder only caches views.
 */
package com.elletor.android.inbox.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.model.Store;
import com.elletor.android.ui.view.InitialsView;

public class ShopDetailsViewHolder extends MerchantViewHolder {

    private String name;
    private String country;
    private String description;
    private String avatarUrl;
    private Listener listener;

    /**
     * Copies the values out of the Store up front; getWallpaper must return a value here, because
     * its URL is read unconditionally.
     */
    public ShopDetailsViewHolder(Store store, Listener listener) {
        super(store.getId());
        this.name = store.getName();
        this.country = store.getCountryName();
        this.description = store.getShortDescription();
        this.avatarUrl = store.getWallpaper().getUrl(142);
        this.listener = listener;
    }

    /**
     * Leaves country and description null; the bind treats null like empty and hides both lines.
     */
    public ShopDetailsViewHolder(final String id, String name, String avatarUrl, Listener listener) {
        super(id);
        this.name = name;
        this.avatarUrl = avatarUrl;
        this.listener = listener;
    }

    /**
     * Fixed number for this row kind; rows reporting it must get the ViewHolder built by
     * onCreateViewHolder, because onBindViewHolder casts to it.
     */
    @Override
    public int getViewType() {
        return 764;
    }

    /**
     * Each optional line is set VISIBLE or GONE on every bind, because the views may come from a
     * recycled row. For example, an empty country hides its line while a description still shows.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.name.setText(name);

        if (!TextUtils.isEmpty(country)) {
            viewHolder.country.setVisibility(View.VISIBLE);
            viewHolder.country.setText(country);
        } else {
            viewHolder.country.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(description)) {
            viewHolder.description.setVisibility(View.VISIBLE);
            viewHolder.description.setText(description);
        } else {
            viewHolder.description.setVisibility(View.GONE);
        }

        viewHolder.initialsView.setNameAndAbsoluteUrl(name, avatarUrl);

        // A new listener on each bind replaces the one from an earlier row; with a null Listener
        // the tap does nothing.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.openStore();
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.inbox_shop_details_view_holder, parent, false));
    }

    public interface Listener {
        void openStore();
    }

    /**
     * Caches the four views once, so each bind skips the lookups.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView country;
        TextView description;
        InitialsView initialsView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.name = (TextView) itemView.findViewById(R.id.txtName);
            this.country = (TextView) itemView.findViewById(R.id.txtCountryName);
            this.description = (TextView) itemView.findViewById(R.id.txtDescription);
            this.initialsView = (InitialsView) itemView.findViewById(R.id.initialsView);
        }
    }
}
