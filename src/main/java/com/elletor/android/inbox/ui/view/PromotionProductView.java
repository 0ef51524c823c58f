/*
 * Shows a product with its title, image and price. setup with null empties the title, price and
 * image. Otherwise the title is set, the image is loaded with Picasso or replaced by an empty
 * drawable, and the PriceTextView is configured before it is given the product. The same view is
 * reused when an attachment changes, so each call overwrites everything the previous one set.
 */
package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.model.Product;
import com.elletor.android.storefronts.ui.view.PriceTextView;
import com.elletor.android.util.PicassoInstance;

public class PromotionProductView extends FrameLayout
{
    private TextView productTitle;
    private ImageView imageView;
    private PriceTextView productPrice;

    public PromotionProductView(Context context)
    {
        super(context);
        init();
    }

    public PromotionProductView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public PromotionProductView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.view_promotion_product, this, true);

        this.productTitle = (TextView) findViewById(R.id.txtTitle);
        this.imageView = (ImageView) findViewById(R.id.image);
        this.productPrice = (PriceTextView) findViewById(R.id.txtPrice);
    }

    public void setup(Product product) {
        if (product == null)
        {
            this.productTitle.setText(null);
            this.productPrice.setText(null);
            this.imageView.setImageResource(R.drawable.none);
        } else {
            this.productTitle.setText(product.getTitle());

            // Without an image URL, any load still pending for this ImageView is cancelled so it
            // cannot replace the empty drawable after a different product has been shown.
            if (product.hasImageUrl())
            {
                PicassoInstance.with(getContext())
                    .load(product.getFirstImageUrl(435))
                    .into(imageView);
            }
            else
            {
                PicassoInstance.with(getContext()).cancelRequest(imageView);
                imageView.setImageResource(R.drawable.none);
            }

            // The price options are set on the PriceTextView before setup(product) receives the
            // product, which shows it in the product's currency.
            this.productPrice.setNeverShowOutOfStock()
                .setSplitRule(2)
                .setDisplayedCurrency(product.getCurrency())
                .setup(product);
        }
    }
}
