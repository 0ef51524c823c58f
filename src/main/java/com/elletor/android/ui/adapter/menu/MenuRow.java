/*
 * Renders a titled drawer entry with an optional icon and badge. The adapter sets the selected
 * flag and badge values on the item, and binding turns them into text color, icon choice, alpha
 * and badge visibility. Clicks are forwarded to the listener with the row itself.
 */
package com.elletor.android.ui.adapter.menu;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elletor.android.R;
import com.elletor.android.inbox.ui.view.Badge;
import com.elletor.android.ui.widget.ElletorTextView;

public class MenuRow extends AbstractMenuItem implements View.OnClickListener {

    private String title;

    /**
     * Values of 0 or less mean no icon; the short constructor leaves both icon fields at 0, so
     * those rows never show one.
     */
    private int iconResource;

    private int iconResourceSelected;

    /**
     * Null or empty hides the badge when bound.
     */
    private String badgeValue;

    private int badgeStyle;

    private AbstractMenuItem.MenuItemListener listener;

    public MenuRow(int id, String title, int iconResource, int iconResourceSelected, AbstractMenuItem.MenuItemListener listener) {
        super(id);
        this.title = title;

        this.iconResource = iconResource;
        this.iconResourceSelected = iconResourceSelected;
        this.listener = listener;
    }

    public MenuRow(int id,String title, AbstractMenuItem.MenuItemListener listener) {
        super(id);
        this.title = title;
        this.listener = listener;
    }

    public int getItemViewType() {
        return 2;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_drawer, viewGroup, false);
        return new RowViewHolder(v);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {

        Context context = holder.itemView.getContext();
        RowViewHolder viewHolder = ((RowViewHolder) holder);

        viewHolder.title.setText(title);
        viewHolder.itemView.setOnClickListener(this);
        viewHolder.title.setTextColor(context.getResources().getColor(isSelected() ? R.color.btn_blue: R.color.black));

        // Full opacity needs both selection and a selected icon; a selected row without one falls
        // to the next branch and is dimmed like unselected rows, though its title stays blue.
        if (isSelected() && iconResourceSelected > 0) {
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.icon.setImageResource(iconResourceSelected);

            viewHolder.icon.setAlpha(1f);
            viewHolder.title.setAlpha(1f);

        } else if (iconResource > 0) {
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.icon.setImageResource(iconResource);

            viewHolder.icon.setAlpha(0.5f);
            viewHolder.title.setAlpha(0.6f);

        } else {
            // With no icon the image view is removed from layout entirely, and the title is dimmed
            // as for unselected rows.
            viewHolder.icon.setVisibility(View.GONE);

            viewHolder.title.setAlpha(0.6f);
        }

        if (TextUtils.isEmpty(badgeValue)) {
            viewHolder.badge.setVisibility(View.GONE);
        } else {
            viewHolder.badge.setText(badgeValue);
            viewHolder.badge.setBadgeStyle(badgeStyle);
            viewHolder.badge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only stores the values; the view changes on the next bind, which the adapter's setBadgeValue
     * requests through notifyItemChanged.
     */
    public void setBadgeValue(String value, int style) {
        badgeValue = value;
        badgeStyle = style;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onMenuItemClicked(this);
        }
    }


    private class RowViewHolder extends RecyclerView.ViewHolder {

        ElletorTextView title;

        ImageView icon;

        Badge badge;

        public RowViewHolder(View itemView) {
            super(itemView);

            title = (ElletorTextView) itemView.findViewById(R.id.txtTitle);
            icon = (ImageView) itemView.findViewById(R.id.imgIcon);
            badge = (Badge) itemView.findViewById(R.id.badge);
        }

    }

}
