/*
 * Shows one home-list row: a title and a non-scrolling grid of the products given at construction.
 * onCreateViewHolder inflates the row. Each bind then builds a grid layout manager sized for the
 * screen orientation and hands the product list to an inner adapter, which copies it. Each product
 * cell works out its image size from the screen width and the current layout manager's span count,
 * so cells can only be created after a bind has set layoutManager. Tapping a cell logs an
 * analytics event and passes its product to the home listener.
 */
package com.elletor.android.consumer.ui.holder.home;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.consumer.ui.adapter.HomeRecyclerAdapter;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.model.Product;
import com.elletor.android.storefronts.ui.view.PriceTextView;
import com.elletor.android.ui.view.GridItemDecoration;
import com.elletor.android.util.PicassoInstance;
import com.elletor.android.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

public class RecentlyViewedProductsViewHolder extends HomeViewHolder {

	/**
	 * Base column count for portrait; landscape doubles it, so 3 becomes 6.
	 */
	public final static int SPAN_COUNT_PRODUCTS = 3;

	/**
	 * Replaced on every bind. ProductViewHolder reads its span count when a cell is created, and
	 * it is null until the first bind.
	 */
	private GridLayoutManager layoutManager;
    
    /**
     * Shared with the caller. The adapter copies it on each bind, so later changes to this list
     * appear only after the next bind.
     */
    private final ArrayList<Product> products;

    /**
     * A single adapter instance is reused by every bind of this holder.
     */
    private RecyclerAdapter adapter;

	public RecentlyViewedProductsViewHolder(ArrayList<Product> products, HomeRecyclerAdapter.Listener homeListener) {
		super("RecentlyViewedProductsViewHolder", homeListener);
		this.products = products;
        this.adapter = new RecyclerAdapter();
	}
	
	@Override
	public int getViewType() {
		// Must match the nested holder built in onCreateViewHolder, which shares the same
		// constant.
		return ViewHolder.VIEW_ID;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ViewHolder itemHolder = (ViewHolder) holder;
		boolean landscape = itemHolder.itemView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// A fresh manager is created on each bind because a layout manager can serve only one
		// RecyclerView. It gets 3 spans in portrait and 6 in landscape.
		layoutManager = new GridLayoutManager(holder.itemView.getContext(),
				SPAN_COUNT_PRODUCTS * (landscape ? 2 : 1));
		itemHolder.recyclerView.setLayoutManager(layoutManager);
		itemHolder.recyclerView.setAdapter(adapter);

		int padding = itemHolder.itemView.getResources()
				.getDimensionPixelSize(R.dimen.card_padding);
		// Only the top padding changes: it is 0 when this row is at position 1 and the card
		// padding otherwise. Left, right and bottom keep their current values.
		itemHolder.itemView.setPadding(itemHolder.itemView.getPaddingLeft(), (position == 1) ? 0 : padding,
				itemHolder.itemView.getPaddingRight(), itemHolder.itemView.getPaddingBottom());
		
    	itemHolder.txtTitle.setText(itemHolder.itemView.getResources().getString(R.string.title_recently_viewed));

        int offsetInline = itemHolder.itemView.getResources().getDimensionPixelSize(R.dimen.inline_product_padding);
        // The cast requires the grid's parent in the row layout to be a LinearLayout. The bottom
        // margin is half the others, for example 16, 16, 16 and 8.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemHolder.recyclerView.getLayoutParams();
        params.setMargins(offsetInline, offsetInline, offsetInline, offsetInline / 2);

		// Copies the list and refreshes every cell; an empty list leaves the grid blank under the
		// title.
		adapter.setItems(products);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ViewHolder holder = new ViewHolder(parent);
		return holder;
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		public static final int VIEW_ID = 1477;

		private final TextView txtTitle;
		RecyclerView recyclerView;

		public ViewHolder(ViewGroup parent) {
			super(LayoutInflater.from(parent.getContext()).inflate(
					R.layout.item_recently_viewed, parent, false));
			this.txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
			recyclerView = (RecyclerView) itemView
					.findViewById(R.id.recyclerViewItems);
			// With nested scrolling off, drag gestures scroll the outer home list rather than the
			// grid.
			recyclerView.setNestedScrollingEnabled(false);
			
			int dividerDef = R.dimen.divider_grid_big;
			int spacing = parent.getResources().getDimensionPixelOffset(dividerDef);
	        // The spacing decoration is added once per created row, not per bind, so rebinding
	        // does not stack spacing.
	        GridItemDecoration itemDecoration = new GridItemDecoration(spacing);
	        recyclerView.addItemDecoration(itemDecoration);
		}
	}

    @Override
    public void trackPreview(Context context, int position) {
        // The position is ignored; the event carries only the recently-viewed properties.
        MixpanelHelper.track(context, "Discover: Preview",
                MixpanelHelper.createRecentlyViewedDiscover());
    }

    private class ProductViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        PriceTextView priceTextView;

        /**
         * Edge length of the square image, computed once when the cell is created.
         */
        private final int width;

		public ProductViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_product_recent, parent, false));
			// Here parent is the grid RecyclerView, whose margins the outer bind has set. Example:
			// a 1080 px screen with 24 px side margins and 3 spans gives (1080 - 48) / 3 = 344.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)parent.getLayoutParams();
            width = (UiUtil.getScreenWidth(itemView.getContext()) - params.rightMargin - params.leftMargin) / layoutManager.getSpanCount();
            imageView = (ImageView) itemView.findViewById(R.id.image);
            priceTextView = (PriceTextView) itemView.findViewById(R.id.text);
        }

        public void onBindViewHolder(int position, Product item) {
            Product product = item;
            // A null item leaves the cell showing whatever it showed before.
            if (product != null) {
                priceTextView.setVisibility(View.GONE);
                // Cancelling first stops an earlier load from landing in a recycled cell after it
                // is rebound to another product.
                PicassoInstance.with(itemView.getContext()).cancelRequest(imageView);

                if (product.hasImages()) {
                    // Loads a square of the computed width, centre-cropped. onlyScaleDown leaves
                    // smaller source images at their own size, and grey shows while loading.
                    PicassoInstance.with(itemView.getContext())
                            .load(product.getFirstImageUrl(584))
                            .resize(width, width)
                            .centerCrop()
                            .onlyScaleDown()
                            .placeholder(R.color.grey_bg)
                            .into(imageView);
                } else {
                    imageView.setImageResource(R.color.grey_bg);
                }

				// The click handler reads the product from the tag at click time, so it always
				// opens the product bound most recently.
				itemView.setTag(product);
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Product product = (Product) v.getTag();
						MixpanelHelper.track(ProductViewHolder.this.itemView.getContext(),
								"Discover: Open Item",
								MixpanelHelper.createRecentlyViewedDiscover(product));
						homeListener.onOpenProduct(product);
					}
				});
            }
        }
    }

    private class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<Product> items;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new RecentlyViewedProductsViewHolder.ProductViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // No bind happens before setItems, because getItemCount reports 0 while items is null.
            Product item = items.get(position);
			RecentlyViewedProductsViewHolder.ProductViewHolder protractorHolder = (RecentlyViewedProductsViewHolder.ProductViewHolder) holder;
            protractorHolder.onBindViewHolder(position, item);
        }

        public void setItems(List<Product> items) {
			// keep a private copy of the given list
            this.items = new ArrayList<Product>(items);
			// Redraws every cell, since no per-item changes are computed.
			notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }
    }
}
