/*
 * Binds a feed card with a store header and a horizontal, nested list of product tiles.
 * bindViewHolder fills the header from the card, collects the product items, and for one or two
 * products in portrait works out a square tile width from the parent's width, which was captured
 * when the holder was created. It then sizes the inner list's height and hands width, listener and
 * items to the inner RecyclerAdapter, whose ProductViewHolder draws each tile. The click listener
 * reaches the tiles through weak references held by the adapter and by each tile holder.
 */
package com.elletor.android.discover.ui.holder;

import android.content.res.Configuration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.consumer.ui.view.SquareProductView;
import com.elletor.android.discover.model.FeedCard;
import com.elletor.android.discover.model.FeedCardItem;
import com.elletor.android.discover.ui.adapter.NewForYouAdapter;
import com.elletor.android.model.Product;
import com.elletor.android.ui.listener.SnappyScrollListener;
import com.elletor.android.ui.transform.CircleTransform;
import com.elletor.android.util.PicassoInstance;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FeedCardNewProductsViewHolder extends RecyclerView.ViewHolder {

    public static final String SLUG = "new-products-followed-store";
    public static final int TYPE_ID = 7845;
    private final RecyclerAdapter adapter;

    private RecyclerView recyclerViewItems;
    private LinearLayout layoutStore;
    private ImageView image;
    private TextView title;
    private TextView subtitle;
    private int parentWidth;

    public FeedCardNewProductsViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_feed_new_products, parent, false));
        // Width of the parent at the moment this holder is created; it is not refreshed on later
        // binds, so every bind of this holder sizes tiles from this value.
        parentWidth = parent.getWidth();
        title = (TextView) itemView.findViewById(R.id.txtTitle);
        subtitle = (TextView) itemView.findViewById(R.id.txtSubtitle);
        image = (ImageView) itemView.findViewById(R.id.imageMain);
        recyclerViewItems = (RecyclerView) itemView.findViewById(R.id.recyclerViewItems);
        adapter = new RecyclerAdapter();
        // Nested scrolling is off so the horizontal inner list does not take part in nested
        // scrolling with the outer list.
        recyclerViewItems.setNestedScrollingEnabled(false);

        RecyclerView.LayoutManager layoutManager =
                new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerViewItems.setLayoutManager(layoutManager);
        recyclerViewItems.setAdapter(adapter);
        recyclerViewItems.addOnScrollListener(new SnappyScrollListener());

        layoutStore = (LinearLayout) itemView.findViewById(R.id.layoutStore);
    }

    public void bindViewHolder(FeedCard item, NewForYouAdapter.OnFeedItemClickedListener listener) {
        // With no items the bind stops here, leaving the views and inner list exactly as the
        // previous bind left them.
        if (item.getItems() == null) {
            return;
        }

        // The first item is used as the store header, while products are collected from all items,
        // including the first if it is a product.
        final FeedCardItem storeItem = item.getFirstItem();
        final ArrayList<FeedCardItem> productItems = new ArrayList<>();
        for (FeedCardItem feedCardItem : item.getItems()) {
            if (feedCardItem.isProduct()) {
                productItems.add(feedCardItem);
            }
        }

        // With a store header the subtitle is the pluralised count of new products, e.g. three
        // products selects the plural form for 3 and formats 3 into it; otherwise the card's own
        // context text is shown.
        if (storeItem != null && storeItem.isStore()) {
            // Use localized text
            subtitle.setText(itemView.getContext().getResources().getQuantityString(
                    R.plurals.label_new_product, productItems.size(), productItems.size()));
        } else {
            subtitle.setText(item.getContext());
        }

        title.setText(item.getTitle());

        int imageSize = (int) itemView.getResources().getDimension(R.dimen.feed_new_item);
        // Without an image nothing is loaded, so the view keeps the image from any earlier bind.
        if (item.hasImage()) {
            PicassoInstance.with(itemView.getContext())
                    .load(item.getMainImageUrl(142))
                    .resize(imageSize, imageSize)
                    .centerCrop()
                    .onlyScaleDown()
                    .transform(new CircleTransform())
                    .into(image);
        }

        layoutStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks on the header reach the listener only when the first item is a store.
                if (storeItem != null && storeItem.isStore()) {
                    listener.onFeedItemClicked(storeItem.getStore());
                }
            }
        });

        // Positive number when we should make the child item square
        int childItemWidth = -1;
        if (itemView.getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_LANDSCAPE) {
            int itemPadding = itemView.getContext().getResources()
                    .getDimensionPixelSize(R.dimen.activity_item_card_padding);
            int feedLeftPadding = itemView.getContext().getResources()
                    .getDimensionPixelSize(R.dimen.feed_left_padding);

            // For example, with parentWidth 1080, feedLeftPadding 48 and itemPadding 16, one
            // product gives 1080 - (48 + 32) = 1000, and two give (1080 - 48) / 2 - 32 = 484.
            if (productItems.size() == 1) {
                // Container is from left side to recycler view's end
                childItemWidth = parentWidth - (feedLeftPadding + itemPadding * 2);
            } else if (productItems.size() == 2) {
                // Container width = (parent width - left padding) / 2 - 2 * padding
                childItemWidth = (parentWidth - feedLeftPadding) / 2 - itemPadding * 2;
            }
        }

        // Image height plus product details and card padding
        int productDetailsHeight = (childItemWidth != -1 ? childItemWidth
                : itemView.getContext().getResources().getDimensionPixelSize(
                        R.dimen.feed_card_image_size))
                + itemView.getContext().getResources().getDimensionPixelSize(
                        R.dimen.feed_card_product_details_height)
                + itemView.getContext().getResources().getDimensionPixelSize(
                        R.dimen.activity_item_card_padding) * 2;
        // Height is the tile width, or the fixed image size when the width is -1, plus the product
        // details height and twice the card padding, e.g. 484 + details + 32.
        recyclerViewItems.getLayoutParams().height = productDetailsHeight;
        // Width and listener are set before setItems because setItems calls notifyDataSetChanged,
        // and the rebinds it triggers read both values.
        adapter.setItemWidth(childItemWidth);
        adapter.setListener(listener);
        adapter.setItems(productItems);
    }

    /**
     * Holds one product tile and keeps its own weak reference to the click listener, replaced on
     * every bind.
     */
    private class ProductViewHolder extends RecyclerView.ViewHolder {

        private final SquareProductView productView;
        private WeakReference<NewForYouAdapter.OnFeedItemClickedListener> weakListener;

        public ProductViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_feed_product, parent, false));
            productView = (SquareProductView) itemView.findViewById(R.id.productView);
        }

        public void onBindViewHolder(final FeedCardItem item, int itemWidth,
                NewForYouAdapter.OnFeedItemClickedListener listener) {
            weakListener = new WeakReference<>(listener);
            Product product = item.getProduct();
            // A null product leaves the tile unchanged and sets no click listener on it.
            if (product != null) {
                // The tile size passed is itemWidth, or the fixed card image size when itemWidth
                // is the -1 sentinel.
                productView.setProduct(product, 4339,
                        itemWidth == -1
                                ? itemView.getResources().getDimensionPixelSize(
                                        R.dimen.feed_card_image_size)
                                : itemWidth);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        NewForYouAdapter.OnFeedItemClickedListener listener = weakListener.get();
                        // Items with valid data pass that data to the listener; all others pass
                        // their action instead.
                        if (item.isDataValid()) {
                            listener.onFeedItemClicked(item.getData());
                        } else {
                            listener.onFeedItemClicked(item.getAction());
                        }
                    }
                });
            }
        }
    }

    /**
     * Supplies the product tiles to the inner list; items, width and listener must be set through
     * the setters before rows are bound.
     */
    private class RecyclerAdapter extends RecyclerView.Adapter<ProductViewHolder> {

        private ArrayList<FeedCardItem> items;
        private int itemWidth;
        private WeakReference<NewForYouAdapter.OnFeedItemClickedListener> weakListener;

        @Override
        public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ProductViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(ProductViewHolder holder, int position) {
            // The listener is dereferenced here and wrapped weakly again by the holder.
            holder.onBindViewHolder(items.get(position), itemWidth, weakListener.get());
        }

        @Override
        public int getItemCount() {
            // Reports no rows until setItems has supplied a list, so onBindViewHolder is not
            // reached with items unset.
            return items == null ? 0 : items.size();
        }

        public void setItems(ArrayList<FeedCardItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public void setItemWidth(int itemWidth) {
            this.itemWidth = itemWidth;
        }

        public void setListener(NewForYouAdapter.OnFeedItemClickedListener listener) {
            weakListener = new WeakReference<>(listener);
        }
    }


}
