/*
 * Describes a shopper profile row. The constructors capture the name, link, bio and avatar URL,
 * onCreateViewHolder inflates the layout, and onBindViewHolder fills it. The bind shows the link
 * in display form and makes it tappable only when it looks like a web URL. It also fills a
 * search-orders label with the name and sends taps on the link, the search area and the profile
 * area to the three Listener methods. An empty link or bio hides its line.
 */
package com.elletor.android.inbox.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.model.User;
import com.elletor.android.ui.view.InitialsView;
import com.elletor.android.util.URLUtil;

public class ShopperDetailsViewHolder extends MerchantViewHolder {

    private String name;
    private String url;
    private String description;
    private String avatarUrl;
    private Listener listener;

    /**
     * avatarUrl stays null for a shopper without an avatar, so InitialsView gets the name with a
     * null URL.
     */
    public ShopperDetailsViewHolder(User shopper, Listener listener) {
        super(shopper.getId());
        this.name = shopper.getDefaultName();
        this.url = shopper.getLink();
        this.description = shopper.getBio();
        if (shopper.hasAvatar()) {
            this.avatarUrl = shopper.getAvatar().getUrl(142);
        }
        this.listener = listener;
    }
    /**
     * Leaves url and description null, so the bind hides both lines.
     */
    public ShopperDetailsViewHolder(final String id, String name, String avatarUrl, Listener listener) {
        super(id);
        this.name = name;
        this.avatarUrl = avatarUrl;
        this.listener = listener;
    }

    /**
     * Fixed number for this row kind; rows reporting it must use the ViewHolder from
     * onCreateViewHolder, because the bind casts to it.
     */
    @Override
    public int getViewType() {
        return 765;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.name.setText(name);

        // The shown text is URLUtil's display form, but openLink gets the raw url. A value that
        // fails Patterns.WEB_URL, such as free text with spaces, still shows but gets no listener
        // from this bind.
        if (!TextUtils.isEmpty(url)) {
            viewHolder.url.setVisibility(View.VISIBLE);
            viewHolder.url.setText(URLUtil.getDisplayUrl(url));
            if (Patterns.WEB_URL.matcher(url).matches()) {
                viewHolder.url.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.openLink(url);
                        }
                    }
                });
            }
        } else {
            viewHolder.url.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(description)) {
            viewHolder.description.setVisibility(View.VISIBLE);
            viewHolder.description.setText(description);
        } else {
            viewHolder.description.setVisibility(View.GONE);
        }

        // The shopper's name fills the search label's format argument and is also what
        // openSearchOrders receives.
        viewHolder.searchOrdersLabel.setText(holder.itemView.getResources().getString(R.string.inbox_channel_details_search_orders, name));
        viewHolder.initialsView.setNameAndAbsoluteUrl(name, avatarUrl);

        // Listeners are set on every bind and check for a null Listener at tap time, so a holder
        // built without one still renders but ignores taps.
        viewHolder.searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.openSearchOrders(name);
                }
            }
        });
        viewHolder.profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.openProfile();
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.inbox_shopper_details_view_holder, parent, false));
    }

    /**
     * One method for each tappable area: the link, the search row and the profile row.
     */
    public interface Listener {
        void openLink(String url);

        void openSearchOrders(String name);

        void openProfile();
    }

    /**
     * Caches the seven views once for each inflated row.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView url;
        TextView description;
        InitialsView initialsView;
        TextView searchOrdersLabel;
        View searchLayout;
        View profileLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            this.name = (TextView) itemView.findViewById(R.id.txtName);
            this.url = (TextView) itemView.findViewById(R.id.txtUrl);
            this.description = (TextView) itemView.findViewById(R.id.txtDescription);
            this.initialsView = (InitialsView) itemView.findViewById(R.id.initialsView);
            this.searchOrdersLabel = (TextView) itemView.findViewById(R.id.searchOrdersLabel);
            this.searchLayout = itemView.findViewById(R.id.searchLayout);
            this.profileLayout = itemView.findViewById(R.id.profileLayout);
        }
    }
}
