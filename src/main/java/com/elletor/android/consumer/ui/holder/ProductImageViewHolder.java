/*
 * Shows one product as a bare image cell, filled from the product's first image and center-cropped
 * to the cell. Taps are reported with the product, its bind-time position and the row view.
 */
package com.elletor.android.consumer.ui.holder;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elletor.android.R;
import com.elletor.android.consumer.ui.adapter.ProductsAdapter;
import com.elletor.android.model.Product;
import com.elletor.android.util.PicassoInstance;

public class ProductImageViewHolder extends RecyclerView.ViewHolder {
    public static final int VIEW_TYPE = 4856;

    private final ImageView imageView;

    public ProductImageViewHolder(ViewGroup parent) {
        super(LayoutInflater
                .from(parent.getContext()).inflate(R.layout.item_product_image, parent, false));

        imageView = (ImageView) itemView.findViewById(R.id.imageView);
    }

    public void onBindViewHolder(final Product product, final int position,
                                 final ProductsAdapter.OnProductClickedListener onClickListener) {
        // fit() waits for the view to be measured and sizes the request to it. White shows until
        // the image arrives.
        if (product.hasImageUrl()) {
            PicassoInstance.with(itemView.getContext()).load(product.getFirstImageUrl(435)).fit().centerCrop()
                           .placeholder(R.color.white)
                           .into(imageView);
        } else {
            // Products without an image URL get a grey fill instead.
            imageView
                    .setImageDrawable(new ColorDrawable(itemView.getResources().getColor(R.color.grey_bg)));
        }

        // The position is the one captured at this bind. The listener is called without a null
        // check, so callers must pass one.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.onProductClicked(product, position, itemView);
            }
        });
    }
}
