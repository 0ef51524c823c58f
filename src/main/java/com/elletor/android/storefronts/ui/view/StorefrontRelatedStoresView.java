/*
 * A titled grid section listing up to three stores related to a storefront. The
 * RelatedStoresModule's list goes straight into the adapter. Each cell wraps a MinimalStoreView
 * that gets its store and the listener passed to setup. The image row height is set once per view
 * holder from the screen width. Tapping a cell posts an OpenStoreRequestEvent on the shared bus.
 */
package com.elletor.android.storefronts.ui.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.consumer.ui.view.MinimalStoreView;
import com.elletor.android.model.Store;
import com.elletor.android.storefronts.event.OpenStoreRequestEvent;
import com.elletor.android.storefronts.model.RelatedStoresModule;
import com.elletor.android.util.UiUtil;

import java.util.ArrayList;

public class StorefrontRelatedStoresView extends FrameLayout {

    public static final int ID = 4458;

    public StorefrontRelatedStoresView(Context context) {
        super(context);
        init();
    }

    public StorefrontRelatedStoresView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StorefrontRelatedStoresView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // View
    private RecyclerView recyclerView;
    private Adapter adapter;
    private MinimalStoreView.Listener listener;
    private TextView title;

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_storefront_related_stores, this, true);
        setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // recyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setNestedScrollingEnabled(false);
        // Only the layout manager keeps this count; the view holder reads it back from there when
        // sizing cells.
        final int spanCount = getResources().getInteger(R.integer.storefront_stores_column);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
        title = (TextView)findViewById(R.id.txtTitle);
        title.setText(getResources().getString(R.string.label_similar_title));
    }

    // Setup
    public void setup(RelatedStoresModule module, MinimalStoreView.Listener listener) {
        // The listener is stored before the adapter refreshes, so the cells that rebind pass on
        // the new listener.
        this.listener = listener;
        // The adapter keeps the module's list itself, not a copy.
        adapter.setStores(module.getRelatedStores());
    }

    public class MinimalStoreViewHolder extends RecyclerView.ViewHolder {

        MinimalStoreView minimalStoreView;

        public MinimalStoreViewHolder(View view) {
            super(view);

            minimalStoreView = (MinimalStoreView) view.findViewById(R.id.minimalStore);

            // image row height is a third of the cell width
            int padding = view.getResources().getDimensionPixelSize(R.dimen.inline_store_padding);
            view.setPadding(padding,padding,padding,padding);
            // The cell width is the screen width less the grid and cell padding, split by columns;
            // e.g. (1080 − 16 − 16 − 12 − 12) / 3 = 341, giving an image row of 113 px after
            // integer division.
            int h = (UiUtil.getScreenWidth(view.getContext()) - recyclerView.getPaddingRight() - recyclerView.getPaddingLeft()
                        - view.getPaddingRight() - view.getPaddingLeft())
                        / ((GridLayoutManager)recyclerView.getLayoutManager()).getSpanCount();
            // This runs in the holder constructor, so a recycled holder keeps the height from when
            // it was created.
            minimalStoreView.getLayoutImages().getLayoutParams().height = h / 3;

        }
    }


    public class Adapter extends RecyclerView.Adapter<MinimalStoreViewHolder> {

        private ArrayList<Store> stores;

        @Override public MinimalStoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MinimalStoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_storefront_store_holder, parent, false));
        }

        @Override public void onBindViewHolder(MinimalStoreViewHolder holder, int position) {
            final Store store = stores.get(position);
            holder.minimalStoreView.populate(store, listener);
            // The whole cell is clickable and posts an event for the store bound at this position.
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View view) {
                    BusProvider.getInstance().post(new OpenStoreRequestEvent(store));
                }
            });
        }

        @Override public int getItemCount() {
            // Shows at most three stores; before setup the list is null and the grid is empty.
            return stores == null ? 0 : Math.min(stores.size(), 3);
        }

        public void setStores(ArrayList<Store> stores) {
            this.stores = stores;
            notifyDataSetChanged();
        }
    }
}
