/*
 * Compact store card: a vertical layout with the store name, its country, three product thumbnails
 * and a follow button. populate fills the card. It stores the store and listener, picks a
 * placeholder colour and padding from the theme, loads the first three product images, and sets
 * the follow icon from the profile manager's followed state. A follow tap passes the store from
 * the button's tag to the listener. The icon does not change on tap; updateFollowIcon repaints it.
 */
package com.elletor.android.consumer.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.manager.MyProfileManager;
import com.elletor.android.model.Product;
import com.elletor.android.model.Store;
import com.elletor.android.ui.transform.OverlayTransformation;
import com.elletor.android.util.PicassoInstance;

public class MinimalStoreView extends LinearLayout {

    public static final int THEME_FLAT = 4758;
    public static final int THEME_CARD = 4759;

    public static final int PRODUCTS_COUNT = 3;

    private TextView txtTitle;
    private TextView txtSubtitle;
    private ImageButton btnFollow;
    private LinearLayout layoutImages;
    private LinearLayout layoutStore;
    private ImageView img1;
    private ImageView img2;
    private ImageView img3;

    private Listener listener;
    private Store store;

    /**
     * Read by setProduct, which is why populate sets it from the theme before loading thumbnails.
     */
    private int placeholderResId = R.color.grey_bg;

    public MinimalStoreView(Context context) {
        this(context, null);
    }

    public MinimalStoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MinimalStoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflating with this view as the root adds the layout's children straight into this
        // LinearLayout.
        inflate(context, R.layout.view_store_minimal, this);

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtSubtitle = (TextView) findViewById(R.id.txtSubtitle);
        btnFollow = (ImageButton) findViewById(R.id.btnFollow);
        layoutImages = (LinearLayout) findViewById(R.id.layoutImages);
        layoutStore = (LinearLayout) findViewById(R.id.layoutStore);
        img1 = (ImageView) findViewById(R.id.imgProduct1);
        img2 = (ImageView) findViewById(R.id.imgProduct2);
        img3 = (ImageView) findViewById(R.id.imgProduct3);

        setOrientation(LinearLayout.VERTICAL);
    }

    public void populate(Store store, Listener listener) {
        populate(store, THEME_FLAT, listener);
    }

    public void populate(Store store, int theme, Listener listener) {
        this.store = store;
        this.listener = listener;

        txtTitle.setText(store.getName());
        txtSubtitle.setText(store.getCountryName());
        // Any theme other than THEME_FLAT, THEME_CARD included, gets the white placeholder and the
        // larger padding.
        placeholderResId = theme == THEME_FLAT ? R.color.grey_bg : R.color.white;

        int padding = getResources().getDimensionPixelSize(R.dimen.padding_default);
        if (theme == THEME_FLAT) {
            layoutStore.setPadding(0, padding, 0, padding);
        } else {
            // With a padding of 8, the card theme pads 16 on all four sides; the flat theme pads 8
            // on top and bottom only.
            layoutStore.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
        }

        // Slots take the store's products at indexes 0, 1 and 2 in order.
        setProduct(0, img1);
        setProduct(1, img2);
        setProduct(2, img3);

        btnFollow.setVisibility(View.VISIBLE);
        // Follow state comes from the profile manager each time the view is populated.
        boolean isFollowed = MyProfileManager.get().isStoreFollowed(getContext(), store.getId());
        updateFollowIcon(isFollowed);
        // The click reads the store from the tag and the listener from the field, so the most
        // recent populate decides both.
        btnFollow.setTag(store);
        btnFollow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MinimalStoreView.this.listener.followClicked((Store) v.getTag(), MinimalStoreView.this);
            }
        });
    }

    private void setProduct(int index, ImageView imgView) {
        if (imgView != null) {
            // Every slot is first cancelled and reset to the placeholder colour. Missing products
            // and products without images therefore show plain colour; a store with two products
            // leaves the third slot blank.
            PicassoInstance.with(getContext()).cancelRequest(imgView);
            imgView.setImageDrawable(new ColorDrawable(getResources().getColor(placeholderResId)));
            if (store.getProducts() != null && store.getProducts().size() > index) {
                Product product = store.getProducts().get(index);
                if (product.hasImages()) {
                    // fit sizes the image to the view's measured size. An overlay transformation
                    // is applied, and the placeholder shows while loading.
                    PicassoInstance.with(getContext())
                            .load(product.getFirstImageUrl(435))
                            .fit().centerCrop()
							.transform(new OverlayTransformation(getContext()))
                            .placeholder(placeholderResId)
                            .into(imgView);
                }
            }
        }
    }

    /**
     * Only changes the icon and background; the followed state itself is left as it is.
     */
    public void updateFollowIcon(boolean isFollowed) {
        if (isFollowed) {
            btnFollow.setImageResource(R.drawable.ic_mini_follow_click_white);
            btnFollow.setBackgroundResource(R.drawable.fab_bg);
        } else {
            btnFollow.setImageResource(R.drawable.ic_mini_follow_normal_black);
            btnFollow.setBackgroundResource(R.drawable.fab_black_empty_bg);
        }
    }

    public Store getStore() {
        return store;
    }

    public LinearLayout getLayoutImages() {
        return layoutImages;
    }

    public interface Listener {
        public void followClicked(Store store, MinimalStoreView view);
    }
}
