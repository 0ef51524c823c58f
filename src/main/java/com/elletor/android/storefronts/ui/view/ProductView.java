/*
 * Product tile that inflates an image, a title and a PriceTextView, sizes the image from a target
 * height and the first image's ratio, and binds a product into them. The public setProduct
 * resolves the ratio, the middle overload applies the size, and the last one loads the image and
 * sets the title and price.
 */
package com.elletor.android.storefronts.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.model.Product;
import com.elletor.android.util.PicassoInstance;

public class ProductView extends FrameLayout {
    private ImageView image;
    private TextView name;
    private PriceTextView price;

    public ProductView(Context context) {
        super(context);
        init();
    }

    public ProductView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProductView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_storefront_product_holder, this, true);
        image = (ImageView) findViewById(R.id.image);
        name = (TextView) findViewById(R.id.txtName);
        price = (PriceTextView) findViewById(R.id.txtPrice);
    }

    public void setProduct(Product product, int targetHeight) {
        // A product without an image URL uses ratio 1, which gives a square slot.
        float ratio = product.hasImageUrl() ? product.getFirstImage().getRatio() : 1f;
        setProduct(product, targetHeight, ratio);
    }

    private void setProduct(Product product, int targetHeight, float ratio) {
        if (targetHeight != 0) {
            // Height is the target scaled by the ratio and width is the target itself: target 200
            // with ratio 1.5 gives 200 wide and 300 high. A target of 0 keeps the layout's own
            // size.
            image.getLayoutParams().height = (int) (targetHeight * ratio);
            image.getLayoutParams().width = targetHeight;
        }
        setProduct(product);
    }

    private void setProduct(Product product) {
        // Cancelling the pending Picasso load for this ImageView stops an earlier product's image
        // from arriving after a new one is bound to a reused view.
        PicassoInstance.with(getContext()).cancelRequest(image);
        image.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.grey_bg)));
        if (product.hasImageUrl()) {
            PicassoInstance.with(getContext())
                    .load(product.getFirstImageUrl(435))
                    .placeholder(R.color.grey_bg)
                    .into(image);
        }
        name.setText(product.getTitle());
        // In the tile, sale prices always go on a second line and prices are always rounded.
        price.setSplitRule(PriceTextView.Rule.SALE)
                .setForceRoundPrice()
                .setup(product);
    }

    public void forceSingleLineName() {
        name.setMaxLines(1);
    }
}
