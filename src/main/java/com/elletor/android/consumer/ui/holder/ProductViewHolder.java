/*
 * Wraps a square product view built in code, with no layout file, and sends taps to the
 * product-click listener with the tagged product, its bind-time position and the row view.
 */
package com.elletor.android.consumer.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.consumer.ui.adapter.ProductsAdapter;
import com.elletor.android.consumer.ui.view.SquareProductView;
import com.elletor.android.model.Product;

public class ProductViewHolder extends RecyclerView.ViewHolder {
    public static final int VIEW_TYPE = 4855;

    private final SquareProductView productView;

    private ProductsAdapter.OnProductClickedListener listener;

    public ProductViewHolder(ViewGroup parent) {
        // The square view is the whole row, so itemView and productView are the same object.
        super(new SquareProductView(parent.getContext()));

        productView = (SquareProductView) itemView;
    }

    public void onBindViewHolder(Product product, final int position,
                                 final ProductsAdapter.OnProductClickedListener onClickListener) {
        this.listener = onClickListener;

        productView.setProduct(product, 4339);

        // The click reads the product back from this tag. The listener field, replaced on each
        // bind, must be non-null when a tap arrives.
        itemView.setTag(product);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProductClicked((Product) v.getTag(), position, itemView);
            }
        });
    }
}
