/*
 * Shows a blank-slate list row with an overlay view that blocks the row while store text is being
 * edited. The first call to bindViewHolder registers the holder on the shared event bus and then
 * applies the given EditStoreState. Later EditStoreState events reach onEditStoreState, which
 * applies the same visibility rule, so the overlay follows editing without a rebind.
 */
package com.elletor.android.ui.adapter.store;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.model.EditStoreState;

public class BlankSlateViewHolder extends RecyclerView.ViewHolder {

    public static final int TYPE_ID = 19486;

    /**
     * Guards registration so rebinding the same holder never registers it on the bus a second
     * time.
     */
    private boolean isRegistered;
    private View blockingOverlay;

    public BlankSlateViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_blank_slate, parent, false));

        blockingOverlay = itemView.findViewById(R.id.viewBlockingOverlay);
    }

    public void bindViewHolder(EditStoreState editStoreState) {
        registerBus();
        updateOverlay(editStoreState);
    }

    private void registerBus() {
        if (!isRegistered) {
            isRegistered = true;
            BusProvider.getInstance().register(this);
        }
    }

    private void updateOverlay(EditStoreState editStoreState) {
        // A null state counts as not editing and hides the overlay.
        if (editStoreState != null && editStoreState.isEditingText()) {
            blockingOverlay.setVisibility(View.VISIBLE);
        } else {
            blockingOverlay.setVisibility(View.GONE);
        }

        // Match the overlay to the item's height
        blockingOverlay.getLayoutParams().height = itemView.getHeight();
    }

    @Subscribe
    public void onEditStoreState(EditStoreState editStoreState) {
        updateOverlay(editStoreState);
    }
}
