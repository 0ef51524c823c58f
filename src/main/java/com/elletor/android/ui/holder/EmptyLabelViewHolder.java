/*
 * Supplies a list row that shows a main line of text, an optional second line and an optional
 * icon. The item object keeps the texts and the icon resource. onCreateViewHolder inflates the row
 * into the nested ViewHolder, which caches the three views. onBindViewHolder copies the stored
 * values onto those views, so setter changes appear only on the next bind.
 */
package com.elletor.android.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elletor.android.R;
import com.elletor.android.ui.widget.ElletorTextView;

public class EmptyLabelViewHolder extends ElletorViewHolder {

    /**
     * Returned from getViewType so an adapter can tell this row kind apart from others.
     */
    public static final int VIEW_TYPE = 9876;

    private String mainText;
    private String subText;
    /**
     * -1 means no icon, and onBindViewHolder hides the image when it sees it.
     */
    private int iconRes = -1;

    public EmptyLabelViewHolder() {
        // No-op
    }


    public EmptyLabelViewHolder(String mainText, String subText, int iconRes) {
        this.mainText = mainText;
        this.subText = subText;
        this.iconRes = iconRes;
    }

    public EmptyLabelViewHolder(String mainText) {
        this(mainText, null, -1);
    }

    public EmptyLabelViewHolder(String mainText, String subText) {
        this(mainText, subText, -1);
    }

    public EmptyLabelViewHolder(String mainText, int iconRes) {
        this(mainText, null, iconRes);
    }

    @Override
    public int getViewType() {
        return VIEW_TYPE;
    }

    public void setMainText(String mainText) {
        this.mainText = mainText;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds only for holders made by this class's onCreateViewHolder.
        ViewHolder holder = (ViewHolder) viewHolder;
        holder.mainText.setText(mainText);

        // A null or empty subtitle is set to GONE, so the layout closes up instead of leaving a
        // blank line.
        if (TextUtils.isEmpty(subText)) {
            holder.subText.setVisibility(View.GONE);
        } else {
            holder.subText.setVisibility(View.VISIBLE);
            holder.subText.setText(subText);
        }

        // Without an icon the image is made INVISIBLE rather than GONE, so it keeps its space.
        // Both branches set visibility because a recycled view may still carry another row's
        // state.
        if (iconRes != -1) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(iconRes);
        } else {
            holder.icon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.empty_label_view_holder, viewGroup, false);
        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ElletorTextView mainText;
        public ElletorTextView subText;
        public ImageView icon;

        public ViewHolder(View itemView) {
            super(itemView);

            mainText = (ElletorTextView) itemView.findViewById(R.id.mainText);
            subText = (ElletorTextView) itemView.findViewById(R.id.subText);
            icon = (ImageView) itemView.findViewById(R.id.imgIcon);
        }
    }
}
