/*
 * Shows one product entry of a collection in a square product view and forwards taps on the whole
 * row to the adapter's listener. The bind step keeps the listener weakly and tags the row with its
 * item. The click handler reads both back, so a tap reaches the listener only while it is still
 * reachable.
 */
package com.elletor.android.consumer.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.R;
import com.elletor.android.consumer.ui.adapter.CollectionRecyclerAdapter;
import com.elletor.android.consumer.ui.view.SquareProductView;
import com.elletor.android.discover.model.CollectionItem;
import com.elletor.android.model.Product;

import java.lang.ref.WeakReference;

public class CollectionProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public static final int TYPE_ID = 7495;

    private SquareProductView productView;

    /**
     * Held weakly so this row does not keep the listener alive. Once the listener is collected,
     * onClick ignores the tap.
     */
    private WeakReference<CollectionRecyclerAdapter.Listener> weakListener;

    public CollectionProductViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_collection_product, parent, false));

        productView = (SquareProductView) itemView.findViewById(R.id.productView);
    }

    public void bindViewHolder(CollectionItem item, CollectionRecyclerAdapter.Listener listener) {
        weakListener = new WeakReference<>(listener);

        // Items that are not products leave the view, the tag and the click handler as they were,
        // so a recycled row keeps whatever an earlier bind set.
        if (item.isProduct()) {
            Product product = item.getProduct();

            productView.setProduct(product, 4339);

            // The tag carries the bound item to onClick, which reads it back from the clicked view
            // rather than from a field.
            itemView.setTag(item);
            itemView.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        CollectionRecyclerAdapter.Listener listener = weakListener.get();

        if (listener != null) {
            CollectionItem item = (CollectionItem) v.getTag();
            Product product = item.getProduct();

            listener.onClick(item, product);
        }
    }
}
