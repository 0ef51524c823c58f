/*
 * Binds a section heading row: the title in a colour from a resource, plus an optional button
 * label that is shown and made clickable only when a listener is given. Each instance's id joins
 * the class name with its title.
 */
package com.elletor.android.merchant.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.R;
import com.elletor.android.ui.widget.ElletorTextView;

/**
 * RecyclerView's ViewHolder for section titles
 *
 * This class handles showing a the sectoin titles in various parts of the app.
 */
public class SectionTitleViewHolder extends MerchantViewHolder {

    private String title;
    private String buttonLabel;
    private Listener listener;
    /**
     * Applied on every bind; nothing here changes it.
     */
    private int textColorResource = R.color.txt_grey;

    public interface Listener {
        void onButtonClicked(View v);
    }

    public SectionTitleViewHolder(String title, String buttonLabel, Listener listener) {
        // The title is part of the id, so two sections with the same title share one id.
        super(SectionTitleViewHolder.class.getSimpleName() + title);

        this.title = title;
        this.buttonLabel = buttonLabel;
        this.listener = listener;

    }

    /**
     * Title-only heading: with no listener the button stays hidden.
     */
    public SectionTitleViewHolder(String title) {
        this(title, null, null);
    }

    @Override
    public int getViewType() {
        return 110;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.title.setText(title);
        viewHolder.title.setTextColor(holder.itemView.getContext().getResources().getColor(textColorResource));

        // The listener, not the label, decides whether the button shows; a null label with a
        // listener shows an empty button.
        if (listener != null) {
            viewHolder.help.setText(buttonLabel);
            viewHolder.help.setVisibility(View.VISIBLE);
            viewHolder.help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onButtonClicked(v);
                }
            });
        } else {
            viewHolder.help.setVisibility(View.GONE);
            // Drops a click listener left by an earlier bind of this recycled view.
            viewHolder.help.setOnClickListener(null);
        }

        // Padding is reset to zero on every bind, overriding any padding from the layout.
        viewHolder.itemView.setPadding(0,0,0,0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_merchant_section_title, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ElletorTextView title;
        ElletorTextView help;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (ElletorTextView) itemView.findViewById(R.id.txtTitle);
            help = (ElletorTextView) itemView.findViewById(R.id.txtHelp);
        }
    }
}
