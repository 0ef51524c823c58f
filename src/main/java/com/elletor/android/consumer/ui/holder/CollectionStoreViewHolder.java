/*
 * Binds a store entry of a collection: country and name, a main image, a strip of up to four
 * product thumbnails, a follower line and a follow button. The main image comes from the store
 * wallpaper, or else from the first product's image, and the thumbnail strip skips that first
 * product when it is already the main image. Row taps and follow taps go to the adapter listener
 * kept in a field. updateFavoriteIcon can be called again on its own to redraw the follower line
 * and the button after the follow state changes. Images load through the shared Picasso instance.
 */
package com.elletor.android.consumer.ui.holder;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.consumer.ui.adapter.CollectionRecyclerAdapter;
import com.elletor.android.discover.model.CollectionItem;
import com.elletor.android.manager.MyProfileManager;
import com.elletor.android.model.Product;
import com.elletor.android.model.Store;
import com.elletor.android.ui.transform.OverlayTransformation;
import com.elletor.android.ui.widget.ElletorTextView;
import com.elletor.android.util.PicassoInstance;

public class CollectionStoreViewHolder extends RecyclerView.ViewHolder {
    public static final int TYPE_ID = 7854;
    public static final String TYPE_SLUG = "store";

    private TextView type;
    private ElletorTextView title;
    private ImageView imageMain;
    private ImageView imageProduct1;
    private ImageView imageProduct2;
    private ImageView imageProduct3;
    private ImageView imageProduct4;
    private LinearLayout layoutProducts;
    private TextView txtFollowers;
    private Button btnFavorite;

    /**
     * Replaced on every store bind and read only when a click handler fires, so taps reach the
     * listener from the latest bind.
     */
    private CollectionRecyclerAdapter.Listener listener;

    /**
     * Read once at construction, so it holds the parent's width at the moment this holder was
     * created.
     */
    private final int parentWidth;

    public CollectionStoreViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_collection_store, parent, false));

        type = (TextView) itemView.findViewById(R.id.txtType);
        title = (ElletorTextView) itemView.findViewById(R.id.txtTitle);

        imageMain = (ImageView) itemView.findViewById(R.id.imageView);
        imageProduct1 = (ImageView) itemView.findViewById(R.id.imgProduct1);
        imageProduct2 = (ImageView) itemView.findViewById(R.id.imgProduct2);
        imageProduct3 = (ImageView) itemView.findViewById(R.id.imgProduct3);
        imageProduct4 = (ImageView) itemView.findViewById(R.id.imgProduct4);

        layoutProducts = (LinearLayout) itemView.findViewById(R.id.layoutProducts);

        txtFollowers = (TextView) itemView.findViewById(R.id.txtFollowers);
        btnFavorite = (Button) itemView.findViewById(R.id.btnFavorite);

        parentWidth = parent.getWidth();
    }

    public void bindViewHolder(final CollectionItem item, CollectionRecyclerAdapter.Listener listener) {
        // Items that are not stores leave every view and handler as the previous bind left them.
        if (item.isStore()) {
            this.listener = listener;

            final Store store = item.getStore();

            type.setText(store.getCountryName());
            title.setText(store.getName());

            String imageUrl = null;

            // The wallpaper takes priority over products. A store with both shows its wallpaper,
            // and a store with products but no wallpaper shows its first product's image. With
            // neither, imageUrl stays null.
            if (store.hasWallpaper()) {
                imageUrl = store.getWallpaper().getUrl(584);
            } else if (store.hasProducts() && store.hasFirstProductUrl()) {
                imageUrl = store.getFirstProductUrl(584);
            }

            // A null or empty URL cancels any pending load into the main image and paints a grey
            // fill, so the previous store's picture cannot stay or arrive late.
            if (!TextUtils.isEmpty(imageUrl)) {
                PicassoInstance.with(itemView.getContext())
                               .load(imageUrl)
                               .transform(new OverlayTransformation(itemView.getContext()))
                               .placeholder(R.color.white)
                               .into(imageMain);
            } else {
                PicassoInstance.with(itemView.getContext()).cancelRequest(imageMain);
                imageMain.setImageDrawable(new ColorDrawable(itemView.getResources()
                                                                     .getColor(R.color.grey_bg)));
            }

            // The handler captures this bind's item and store but reads the listener from the
            // field at click time.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CollectionStoreViewHolder.this.listener != null) {
                        CollectionStoreViewHolder.this.listener.onClick(item, store);
                    }
                }
            });

            // The follow state is looked up in the profile manager by this store's id at bind
            // time.
            updateFavoriteIcon(
                    store,
                    MyProfileManager.get().isStoreFollowed(itemView.getContext(), store.getId())
            );
            btnFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CollectionStoreViewHolder.this.listener != null) {
                        // Passes the holder itself, which gives the listener access to this row,
                        // for example to call updateFavoriteIcon.
                        CollectionStoreViewHolder.this.listener.onFollowClick(
                                CollectionStoreViewHolder.this, store);
                    }
                }
            });

            if (store.hasProducts()) {
                layoutProducts.setVisibility(View.VISIBLE);

                // Without a wallpaper the first product is the main image, so skip it here
                int offset = !store.hasWallpaper() ? 1 : 0;

                // The loop always fills four slots. For example, with offset 1 and three products,
                // slots 0 and 1 show products 1 and 2, and slots 2 and 3 stay empty.
                for (int index = offset; index < offset + 4; index++) {
                    ImageView imageView = getImageView(index - offset);

                    // Each slot is cancelled and cleared first, so a slot with no product, or a
                    // product with no image, ends blank instead of showing a thumbnail from the
                    // last store.
                    PicassoInstance.with(itemView.getContext()).cancelRequest(imageView);
                    imageView.setImageDrawable(null);

                    if (index < store.getProducts().size()) {
                        Product product = (Product) store.getProducts().get(index);

                        // A product without images leaves its slot blank. A product whose URL
                        // turns out empty gets the grey fill in setupImage.
                        if (product.hasImages()) {
                            String url = product.getFirstImageUrl(435);

                            setupImage(url, imageView);
                        }
                    }
                }
            } else {
                // With no products the whole strip is hidden, and its image views keep whatever
                // they last held.
                layoutProducts.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows either the follow button with a follower count, or the following label with the button
     * hidden. Both views are made visible first, so each branch only hides what it does not use
     * and a hide left by an earlier bind is undone.
     */
    public void updateFavoriteIcon(Store store, boolean isFollower) {
        txtFollowers.setVisibility(View.VISIBLE);
        btnFavorite.setVisibility(View.VISIBLE);

        if (!isFollower) {
            // If is not a follower, show the number of followers
            btnFavorite.setText(R.string.action_follow);
            btnFavorite.setTextAppearance(itemView.getContext(), R.style.soft_btn_blue_caps);

            // A store without followers hides the count with INVISIBLE, which keeps its space. The
            // follower count is passed twice: once to choose the plural form and once as the
            // format argument.
            if (store.hasFollower()) {
                txtFollowers.setText(itemView.getResources().getQuantityString(
                        R.plurals.label_follower_count, store.getFollowers(), store.getFollowers()));
            } else {
                txtFollowers.setVisibility(View.INVISIBLE);
            }
        } else {
            // Is a follower, hide the button and show the following label
            btnFavorite.setVisibility(View.INVISIBLE);
            txtFollowers.setText(R.string.label_you_are_following);
        }
    }

    /**
     * Maps slots 0 to 3 onto the four thumbnail views, and any other index falls back to the first
     * view. The bind loop passes only 0 to 3.
     */
    private ImageView getImageView(int index) {
        ImageView imageView;

        switch (index) {
            case 0:
                imageView = imageProduct1;
                break;
            case 1:
                imageView = imageProduct2;
                break;
            case 2:
                imageView = imageProduct3;
                break;
            case 3:
                imageView = imageProduct4;
                break;
            default:
                imageView = imageProduct1;
        }

        return imageView;
    }

    private void setupImage(String url, ImageView imgView) {
        // Each thumbnail side is a quarter of the store image height dimension. For example, a 400
        // px height gives 100 px squares, and Picasso resizes and center-crops to that size.
        int size =
                itemView.getResources().getDimensionPixelSize(R.dimen.collection_store_image_height) /
                        4;

        // An empty URL gets a grey fill. The bind loop has already cancelled this view's pending
        // request.
        if (!TextUtils.isEmpty(url)) {
            PicassoInstance.with(itemView.getContext())
                           .load(url)
                           .resize(size, size)
                           .centerCrop()
                           .transform(new OverlayTransformation(imgView.getContext()))
                           .placeholder(R.color.grey_bg)
                           .into(imgView);
        } else {
            imgView.setImageDrawable(new ColorDrawable(imgView.getResources()
                                                             .getColor(R.color.grey_bg)));
        }
    }

    /**
     * Returns the main image, not a thumbnail, so callers holding the holder can reach that view.
     */
    public View getImageView() {
        return imageMain;
    }
}
