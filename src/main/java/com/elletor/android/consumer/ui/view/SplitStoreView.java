/*
 * Store card with a large main image under a gradient scrim, the store name and country, three
 * product thumbnails and an optional follow button. populate stores the store and listener, then
 * rebuilds every part through notifyDataSetChanged. The main image is the store wallpaper if it
 * has one, otherwise its first product's image. In the second case the thumbnails start at the
 * second product so the first one is not shown twice. The follow button appears only when a
 * listener is given.
 */
package com.elletor.android.consumer.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.manager.MyProfileManager;
import com.elletor.android.model.Product;
import com.elletor.android.model.Store;
import com.elletor.android.util.PicassoInstance;
import com.elletor.android.util.ScrimUtil;

public class SplitStoreView extends LinearLayout {

    private TextView txtTitle;
    private TextView txtSubtitle;
    private ImageView imageMain;
    private FrameLayout mask;
    private ImageButton btnFollow;

    private Listener listener;
    private Store store;

    public SplitStoreView(Context context) {
        this(context, null);
    }

    public SplitStoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SplitStoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(LinearLayout.VERTICAL);
        inflate(context, R.layout.view_split_store, this);
        // Turning off clipping lets children draw outside this view's padding and bounds.
        setClipToPadding(false);
        setClipChildren(false);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtSubtitle = (TextView) findViewById(R.id.txtSubtitle);
        imageMain = (ImageView) findViewById(R.id.imageMain);
        mask = (FrameLayout) findViewById(R.id.mask);

        btnFollow = (ImageButton) findViewById(R.id.btnFollow);
    }

    public void populate(Store store) {
        // Without a listener the follow button is hidden.
        populate(store, null);
    }

    public void populate(Store store, Listener listener) {
        this.store = store;
        this.listener = listener;
        notifyDataSetChanged();
    }

    private void notifyDataSetChanged() {
        // The scrim is rebuilt on every populate from the translucent black colour, with bottom
        // gravity.
        mask.setBackgroundDrawable(ScrimUtil.makeCubicGradientScrimDrawable(getContext().getResources()
                .getColor(R.color.translucent_black_44), 8, Gravity.BOTTOM));

        // Cancelling and clearing first means a store with neither wallpaper nor product image
        // shows an empty main image, not the previous store's.
        PicassoInstance.with(getContext()).cancelRequest(imageMain);
        imageMain.setImageDrawable(null);

        if (store.hasWallpaper()) {
            // The wallpaper is resized to the card's dimensions and centre-cropped, with white
            // shown while loading. The first-product fallback below loads with no resize or
            // placeholder.
            PicassoInstance.with(getContext())
                    .load(store.getWallpaper().getUrl(584))
                    .placeholder(R.color.white)
                    .resizeDimen(R.dimen.split_store_width, R.dimen.collection_carousel_store_height)
                    .centerCrop()
                    .into(imageMain);
        } else if (store.hasFirstProductUrl()) {
            PicassoInstance.with(getContext())
                    .load(store.getFirstProductUrl(584))
                    .into(imageMain);
        }

        txtTitle.setText(store.getName());
        txtSubtitle.setText(store.getCountryName());

        // The offset skips the product already used as the main image. Without a wallpaper,
        // thumbnails show products 1, 2 and 3; with one, they show 0, 1 and 2.
        int offset = store.hasWallpaper() ? 0 : 1;
        setProduct(offset, (ImageView) findViewById(R.id.imgProduct1));
        setProduct(offset+1, (ImageView) findViewById(R.id.imgProduct2));
        setProduct(offset+2, (ImageView) findViewById(R.id.imgProduct3));

        btnFollow.setVisibility(View.VISIBLE);
        boolean isFollowed = MyProfileManager.get().isStoreFollowed(getContext(), store.getId());
        updateFollowIcon(isFollowed);

        // The click handler reads the listener field at click time. The button is first made
        // visible, then hidden here when no listener is set.
        if (listener != null) {
            btnFollow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.followClicked(store);
                }
            });
        }else{
            btnFollow.setVisibility(View.GONE);
        }
    }

    private void setProduct(int index, ImageView imgView) {
        if (imgView != null) {
            // Missing products or images fall back to the grey colour; like the main image, any
            // pending request is cancelled first.
            if (store.getProducts() != null && store.getProducts().size() > index) {
                Product product = store.getProducts().get(index);
                if (product.getImages() != null && !product.getImages().isEmpty()) {
                    PicassoInstance.with(getContext())
                            .load(product.getImages().get(0).getUrl())
                            .resizeDimen(R.dimen.split_store_product_size, R.dimen.split_store_product_size)
                            .centerCrop()
                            .placeholder(R.color.grey_bg)
                            .into(imgView);
                    // Only thumbnails that load an image get the product id tag; placeholder slots
                    // keep any earlier tag.
                    imgView.setTag(product.getId());
                } else {
                    PicassoInstance.with(getContext()).cancelRequest(imgView);
                    imgView.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.grey_bg)));
                }
            } else {
                PicassoInstance.with(getContext()).cancelRequest(imgView);
                imgView.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.grey_bg)));
            }
        }
    }

    /**
     * The unfollowed state uses blue drawables here, where the minimal store and user cards use
     * black ones.
     */
    public void updateFollowIcon(boolean isFollowed) {
        if (isFollowed) {
            btnFollow.setImageResource(R.drawable.ic_mini_follow_click_white);
            btnFollow.setBackgroundResource(R.drawable.fab_bg);
        } else {
            btnFollow.setImageResource(R.drawable.ic_mini_follow_normal_blue);
            btnFollow.setBackgroundResource(R.drawable.fab_blue_empty_bg);
        }
    }

    public Store getStore() {
        return store;
    }

    public View getImageView() {
        return imageMain;
    }

    public static interface Listener{
        public void followClicked(Store store);
    }
}
