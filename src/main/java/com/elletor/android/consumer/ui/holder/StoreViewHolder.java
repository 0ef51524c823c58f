/*
 * Shows one store row through a minimal store view and turns its two actions into calls on this
 * holder's own Listener. Follow taps pass the store id and the tapped view, and row taps pass the
 * store. The listener is stored on each bind and checked for null at click time, so binding with
 * null silences both actions.
 */
package com.elletor.android.consumer.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.R;
import com.elletor.android.consumer.ui.view.MinimalStoreView;
import com.elletor.android.model.Store;

public class StoreViewHolder extends RecyclerView.ViewHolder {
    public static final int VIEW_TYPE = 4857;

    private Listener listener;

    public MinimalStoreView storeView;

    public interface Listener {
        void followClicked(String storeId, MinimalStoreView view);

        void storeClicked(Store store);
    }

    public StoreViewHolder(ViewGroup parent) {
        super(LayoutInflater
                .from(parent.getContext()).inflate(R.layout.item_row_store, parent, false));

        storeView = (MinimalStoreView) itemView.findViewById(R.id.minimalStore);
    }

    public void onBindViewHolder(final Store store, final Listener listener) {
        this.listener = listener;

        // The row tap reads the store back from this tag, so it reports the store of the latest
        // bind.
        itemView.setTag(store);

        storeView.populate(store, 4759,
                new MinimalStoreView.Listener() {
                    @Override
                    public void followClicked(Store currentStore, MinimalStoreView view) {
                        if (StoreViewHolder.this.listener != null) {
                            // Only the store's id goes on, together with the store view that
                            // raised the follow tap.
                            StoreViewHolder.this.listener.followClicked(currentStore.getId(), view);
                        }
                    }
                });

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StoreViewHolder.this.listener != null) {
                    StoreViewHolder.this.listener.storeClicked((Store) itemView.getTag());
                }
            }
        });
    }
}
