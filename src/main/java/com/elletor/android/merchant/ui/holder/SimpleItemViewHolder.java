/*
 * Binds a one-line clickable text row whose padding, text appearance and colour come from the
 * constructor used, with -1 marking an appearance or colour that is not set. Clicks on the row are
 * forwarded to the Listener together with this holder, which the row points at on each bind.
 */
package com.elletor.android.merchant.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.R;
import com.elletor.android.ui.widget.ElletorTextView;

public class SimpleItemViewHolder extends MerchantViewHolder implements View.OnClickListener {

    /**
     * Adds padding_default above and below the title when true; the first two constructors always
     * turn it on.
     */
    private boolean hasExtraPadding;

    private int textAppearance = -1;
    /**
     * Because -1 marks no colour, a colour argument of -1 (opaque white as an ARGB int) is treated
     * as unset.
     */
    private int textColor = -1;
    private String title;
    private Listener listener;
    
    public SimpleItemViewHolder(String uniqueId, String title, int textColor, Listener listener) {
        super(uniqueId);
        this.title = title;
        this.hasExtraPadding = true;
        this.listener = listener;
        this.textColor = textColor;
    }

    public SimpleItemViewHolder(String title, int textColor, Listener listener) {
        this(SimpleItemViewHolder.class.getSimpleName(), title, textColor, listener);
    }

    /**
     * Has no listener, so row clicks do nothing, and the colour stays unset.
     */
    public SimpleItemViewHolder(String title, int textAppearance, boolean hasExtraPadding) {
        this(SimpleItemViewHolder.class.getSimpleName(), title, -1, null);
        this.textAppearance = textAppearance;
        this.hasExtraPadding = hasExtraPadding;
    }
    
    @Override
    public void onClick(View v) {
        if(listener!=null) {
            listener.onClick(this, v);
        }
    }

    @Override
    public int getViewType() {
        return 111;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.title.setText(title);

        if (hasExtraPadding) {
            int padding = holder.itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_default);
            viewHolder.title.setPadding(0, padding, 0, padding);
        } else {
            viewHolder.title.setPadding(0, 0, 0, 0);
        }

        // Points the recycled row at this holder, so clicks reach the item bound now.
        viewHolder.itemView.setOnClickListener(this);

        // Appearance is applied before colour, so an explicit colour overrides the appearance's
        // own.
        if (textAppearance != -1)
            viewHolder.title.setTextAppearance(holder.itemView.getContext(), textAppearance);

        if (textColor != -1)
            viewHolder.title.setTextColor(textColor);

    }
    
    /**
     * Takes a colour value, not a resource id; it shows at the next bind.
     */
    public void setTextColor(int color) {
        this.textColor = color;
    }
    

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ElletorTextView title;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (ElletorTextView) itemView.findViewById(R.id.txtTitle);
        }
    }

    public interface Listener {
        void onClick(SimpleItemViewHolder holder, View view);
    }
}
