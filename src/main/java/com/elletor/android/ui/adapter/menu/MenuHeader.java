/*
 * Builds the drawer's top entry, showing the signed-in user's avatar or initials, name and store
 * and product counts, or sign-up prompts when no user is held. Binding reads the current state
 * from the UserManager singleton on each call, so rebinding after the user or counts change
 * refreshes the header. A click anywhere on the row goes to the listener given at construction.
 * The view holder decodes its background bitmap once, when it is created, not on each bind.
 */
package com.elletor.android.ui.adapter.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elletor.android.R;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Me;
import com.elletor.android.model.PrivateUser;
import com.elletor.android.ui.view.InitialsView;
import com.elletor.android.ui.widget.ElletorTextView;
import com.elletor.android.util.BitmapUtil;

public class MenuHeader extends AbstractMenuItem implements View.OnClickListener {

    /**
     * May be null, in which case clicks on the header do nothing.
     */
    private AbstractMenuItem.MenuItemListener listener;

    public MenuHeader(int id, AbstractMenuItem.MenuItemListener listener) {
        super(id);
        this.listener = listener;
    }

    /**
     * The adapter picks which item builds a holder by this value, so it must stay distinct from
     * the other item types (1 for sections, 2 for rows, 4 for dividers).
     */
    public int getItemViewType() {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_header_home_drawer, viewGroup, false);
        return new HeaderViewHolder(v);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {

        // Taken from the bound view so resources and strings resolve against the drawer's own
        // context.
        Context context = viewHolder.itemView.getContext();

        ((HeaderViewHolder) viewHolder).initialsView.setVisibility(View.INVISIBLE);

        // The initials view was hidden just above, so a user with neither avatar nor name leaves
        // it invisible, and a recycled holder does not keep showing a previous user's picture.
        if (UserManager.getInstance().hasUser()) {

            Me.UserPreview user = UserManager.getInstance().getMe().getUser();

            // An avatar takes priority over initials: it gets a white circle with border padding,
            // while the initials fallback gets a yellow circle and no padding change.
            if (user.hasAvatar()) {
                ((HeaderViewHolder) viewHolder).initialsView.setVisibility(View.VISIBLE);
                ((HeaderViewHolder) viewHolder).initialsView.setUrl(user.getAvatar().getUrl());
                ((HeaderViewHolder) viewHolder).initialsView.setBackgroundResource(R.drawable.white_circle_shape);
                ((HeaderViewHolder) viewHolder).initialsView.setPadding(context.getResources().getDimensionPixelSize(R.dimen.avatar_border));

            } else if (user.hasNameOrUsername()) {
                ((HeaderViewHolder) viewHolder).initialsView.setBackgroundResource(R.drawable.yellow_circle_shape);
                ((HeaderViewHolder) viewHolder).initialsView.setVisibility(View.VISIBLE);
                ((HeaderViewHolder) viewHolder).initialsView.setName(user.getNameOrUsername());
            }

            ((HeaderViewHolder) viewHolder).title.setText(user.getNameOrUsername());

            // Counts come from a separate private profile that may be absent; then the subtitle is
            // cleared so a recycled holder does not keep old counts.
            PrivateUser privateUser = UserManager.getInstance().getPrivateUser();
            if(privateUser != null) {
                // getQuantityString picks the plural form from the count and also formats that
                // count into it, e.g. 3 follows selects the plural form of label_store_count
                // filled with 3; the two results are joined with " - ".
                String storeCount = context.getResources().getQuantityString(R.plurals.label_store_count, privateUser.getFollows(), privateUser.getFollows());
                String productCount = context.getResources().getQuantityString(R.plurals.label_product_count, privateUser.getLikes(), privateUser.getLikes());
                ((HeaderViewHolder) viewHolder).subtitle.setText(storeCount + " - " + productCount);
            } else {
                ((HeaderViewHolder) viewHolder).subtitle.setText("");
            }

        } else {
            ((HeaderViewHolder) viewHolder).title.setText(context.getString(R.string.label_home_drawer_create_account));
            ((HeaderViewHolder) viewHolder).subtitle.setText(context.getString(R.string.label_home_drawer_or_signin));
        }


        ((HeaderViewHolder) viewHolder).itemView.setOnClickListener(this);
    }

    /**
     * Passes the header item itself, not the clicked view, so the listener can tell which menu
     * item fired.
     */
    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onMenuItemClicked(this);
        }
    }

    /**
     * Caches the header's child views once per inflated layout so binding avoids repeated lookups.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        ElletorTextView title;

        ElletorTextView subtitle;

        InitialsView initialsView;

        ImageView imgBackground;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            title = (ElletorTextView) itemView.findViewById(R.id.txtTitle);
            subtitle = (ElletorTextView) itemView.findViewById(R.id.txtSubtitle);
            initialsView = (InitialsView) itemView.findViewById(R.id.initialsView);
            imgBackground = (ImageView) itemView.findViewById(R.id.imgBackground);

            //Set bitmap
            Resources r = itemView.getResources();
            // getDimension returns pixels as a float, truncated here to int; these sizes are the
            // bounds handed to the bitmap helper for the drawable.
            int width = (int) r.getDimension(R.dimen.drawer_max_width);
            int height = (int) r.getDimension(R.dimen.nav_drawer_height);
            Bitmap bitmap = BitmapUtil.shrinkBitmapFromResource(r, R.drawable.nav_drawer_bg, width, height);
            imgBackground.setImageBitmap(bitmap);


        }

    }


}
