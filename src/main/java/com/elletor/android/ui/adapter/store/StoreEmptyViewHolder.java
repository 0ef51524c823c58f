/*
 * Shows the empty-store list row and hides or shows its blocking overlay depending on whether text
 * is being edited. The first bindViewHolder call registers the holder on the shared bus. After
 * that, each EditStoreState event reapplies the same rule that binding uses.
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

public class StoreEmptyViewHolder extends RecyclerView.ViewHolder {

    public static final int TYPE_ID = 19485;

    /**
     * Set before the bus registration so repeated binds skip it.
     */
    private boolean isRegistered;
    private View blockingOverlay;

    public StoreEmptyViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_store_empty, parent, false));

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
        // A null state is treated as not editing, so the overlay is hidden; unlike the blank-slate
        // holder, the overlay height is left to the layout.
        if (editStoreState != null && editStoreState.isEditingText()) {
            blockingOverlay.setVisibility(View.VISIBLE);
        } else {
            blockingOverlay.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onEditStoreState(EditStoreState editStoreState) {
        updateOverlay(editStoreState);
    }
}
