/*
 * Describes a single text label row. The constructors store the label, which also goes to the
 * superclass, plus an optional style resource and an optional Listener. onCreateViewHolder
 * inflates the row, and onBindViewHolder applies the text and style, then sends row taps to the
 * Listener with the label view as argument.
 */
package com.elletor.android.inbox.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.R;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.ui.widget.ElletorTextView;

public class UnderLabelViewHolder extends MerchantViewHolder {

    public interface Listener {
        public void onClick(View labelView);
    }

    /**
     * -1 means no style, and the bind then leaves the label's text appearance as it finds it.
     */
    private int style = -1;
    private String label;
    private Listener listener;

    /**
     * The shorter constructors chain down, filling in a null Listener and style -1.
     */
    public UnderLabelViewHolder(String name) {
        this(name, null);
    }

    public UnderLabelViewHolder(String name, Listener listener) {
        this(name, -1, listener);
    }

    /**
     * The label text doubles as the value given to the superclass constructor.
     */
    public UnderLabelViewHolder(String name, int style, Listener listener) {
        super(name);
        this.label = name;
        this.style = style;
        this.listener = listener;
    }

    @Override
    public int getViewType() {
        return 321;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.label.setText(label);
        // Any value other than -1 is used as a style resource id for the label's text appearance.
        if (style != -1) {
            viewHolder.label.setTextAppearance(viewHolder.itemView.getContext(), style);
        }

        // The label view is stored as the row's tag so the click handler can pass it on: the whole
        // row takes the tap, but the listener receives only the label.
        holder.itemView.setTag(viewHolder.label);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClick((View)view.getTag());
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_under_label, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Caches the label view once per inflated row; the field is public.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ElletorTextView label;

        public ViewHolder(View view) {
            super(view);
            label = (ElletorTextView) view.findViewById(R.id.txtLabel);
        }
    }
}
