/*
 * Provides a clickable single-line text row. The item stores the text, an optional text-appearance
 * style, an optional typeface style and an optional Listener. onCreateViewHolder inflates the row,
 * and the nested ViewHolder caches its text view. onBindViewHolder applies the stored values and
 * registers this item as the row's click listener, so a click is passed to the Listener together
 * with this item.
 */
package com.elletor.android.ui.holder;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.R;
import com.elletor.android.ui.widget.ElletorTextView;

public class OneLineViewHolder extends ElletorViewHolder implements View.OnClickListener {

    public static final int VIEW_TYPE = 9875;

    private String text;
    /**
     * Style resource id; 0 leaves the layout's own text appearance in place.
     */
    private int style;

    private Listener listener;

    /**
     * Typeface style constant such as Typeface.BOLD; NORMAL means no typeface is applied at bind.
     */
    private int typeface = Typeface.NORMAL;

    public OneLineViewHolder() {
        // NO-OP
    }

    public OneLineViewHolder(String text) {
        this.text = text;
    }

    public OneLineViewHolder(String text, Listener listener) {
        this.text = text;
        this.listener = listener;
    }

    public void setTypeface(int typeface) {
        this.typeface = typeface;
    }

    @Override
    public int getViewType() {
        return VIEW_TYPE;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        holder.text.setText(text);
        if (style != 0) {
            holder.text.setTextAppearance(viewHolder.itemView.getContext(),
                    style);
        }

        if (typeface != Typeface.NORMAL) {
            holder.text.setTypeface(typeface);
        }

        // This item, not the view holder, receives the click, so onClick can give the listener the
        // item that owns the row.
        holder.itemView.setOnClickListener(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_one_line, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onClick(View v) {
        // When no listener is set, clicks are ignored.
        if (listener != null) {
            listener.onClick(this, v);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ElletorTextView text;

        public ViewHolder(View itemView) {
            super(itemView);
            text = (ElletorTextView) itemView.findViewById(R.id.text);
        }
    }

    public interface Listener {
        void onClick(OneLineViewHolder holder, View v);
    }
}
