/*
 * Merchant list item for editing a store's cover image. It carries its wallpaper and a listener,
 * creates its row from a layout and, on bind, shows either an "add" panel or a "modify" panel with
 * a billboard preview. Clicks on add, remove and learn-more are passed to the listener and ignored
 * when it is null.
 */
package com.elletor.android.storefronts.ui.view;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elletor.android.R;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.model.Wallpaper;

public class CoverImageViewHolder extends MerchantViewHolder {

    private Listener listener;
    private Wallpaper wallpaper;

    public CoverImageViewHolder(Wallpaper wallpaper, Listener listener) {
        // The id defaults to the class's simple name, so every item built through this constructor
        // has the same id string.
        this(CoverImageViewHolder.class.getSimpleName(), wallpaper, listener);
    }

    public CoverImageViewHolder(String id, Wallpaper wallpaper, Listener listener) {
        super(id);
        this.wallpaper = wallpaper;
        this.listener = listener;
    }

    @Override
    public int getViewType() {
        // Fixed view type; onCreateViewHolder inflates the cover layout whatever viewType it
        // receives.
        return 309;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast assumes the holder came from this class's onCreateViewHolder.
        ViewHolder holder = (ViewHolder) viewHolder;
        // The button is hidden, but its click is still passed on.
        holder.btnLearnMore.setVisibility(View.GONE);
        holder.btnLearnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickLearnMore();
                }

            }
        });

        // A null wallpaper and a wallpaper with an empty URL both show the add panel.
        if (wallpaper == null || TextUtils.isEmpty(wallpaper.getUrl())) {
            holder.layoutModify.setVisibility(View.GONE);
            holder.layoutAdd.setVisibility(View.VISIBLE);
            holder.layoutAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClickAdd();
                    }

                }
            });
        } else {
            holder.layoutModify.setVisibility(View.VISIBLE);
            holder.layoutAdd.setVisibility(View.GONE);
            // setEdit switches the billboard to uncapped height and sizes its width from the
            // wallpaper's original ratio.
            holder.billboardView.setEdit(wallpaper);

            // The remove click is wired only when a wallpaper is shown.
            holder.btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClickRemove();
                    }
                }
            });
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.storefront_edit_cover_image, parent, false));
    }

    /**
     * Callbacks run from view click handlers, so they arrive on the UI thread.
     */
    public interface Listener {
        void onClickAdd();

        void onClickLearnMore();

        void onClickRemove();
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout layoutModify;
        FrameLayout layoutAdd;
        BillboardView billboardView;
        ImageView btnRemove;
        Button btnLearnMore;

        public ViewHolder(View itemView) {
            super(itemView);
            // Each view is looked up by id and cast; a layout whose views have other types fails
            // here with ClassCastException.
            layoutModify = (RelativeLayout) itemView.findViewById(R.id.layoutModify);
            layoutAdd = (FrameLayout) itemView.findViewById(R.id.layoutAdd);
            billboardView = (BillboardView) itemView.findViewById(R.id.billboard);
            btnRemove = (ImageView) itemView.findViewById(R.id.btnRemove);
            btnLearnMore = (Button) itemView.findViewById(R.id.btnLearnMore);
        }
    }
}
