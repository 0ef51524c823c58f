/*
 * A square product tile that inflates its own layout, then shows a product's image, title and
 * price. Each constructor runs init, which has to happen before any setProduct call because
 * setProduct writes to the views init looks up. setProduct cancels any pending image load for this
 * view and paints a flat colour first, so a reused tile does not keep showing the previous
 * product's picture; the three-argument form also resizes the image.
 */
package com.elletor.android.consumer.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.model.Product;
import com.elletor.android.storefronts.ui.view.PriceTextView;
import com.elletor.android.ui.transform.OverlayTransformation;
import com.elletor.android.util.PicassoInstance;

public class SquareProductView extends FrameLayout {

    public static final int THEME_GREY_BG = 0x10F3;
    public static final int THEME_WHITE_BG = 0x10F2;

    private ImageView image;
    private TextView name;
    private PriceTextView price;

    public SquareProductView(Context context) {
        super(context);
        init();
    }

    public SquareProductView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SquareProductView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_squared_product_view, this, true);
        image = (ImageView) findViewById(R.id.image);
        name = (TextView) findViewById(R.id.txtName);
        price = (PriceTextView) findViewById(R.id.txtPrice);
    }

    public void setProduct(Product pro) {
        setProduct(pro, THEME_WHITE_BG);
    }

    public void setProduct(Product pro, int theme) {

        final int placeholderId;
        // The placeholder contrasts with the theme: THEME_WHITE_BG gets a grey fill, while
        // THEME_GREY_BG or any other value gets white.
        if (theme == THEME_WHITE_BG) {
            placeholderId = R.color.grey_bg;
        } else {
            placeholderId = R.color.white;
        }

        // Cancelling first keeps an older, slower load from landing on this view after a new
        // product has been bound.
        PicassoInstance.with(getContext()).cancelRequest(image);
        image.setImageDrawable(
                new ColorDrawable(getResources().getColor(placeholderId)));

        // With a null product only the placeholder is shown; the title and price keep whatever
        // they held before.
        if (pro != null) {
            if (pro.hasImageUrl()) {
                PicassoInstance.with(getContext())
                        .load(pro.getFirstImageUrl(435))
                        .transform(new OverlayTransformation(getContext()))
                        .placeholder(placeholderId)
                        .into(image);
            }
            name.setText(pro.getTitle());
            price.setSplitRule(2).setForceRoundPrice().setup(pro);
        }
    }

    /**
     * Binds the product, then changes the image's existing layout params in place to a size by
     * size square.
     */
    public void setProduct(Product pro, int theme, int size) {
        setProduct(pro, theme);
        image.getLayoutParams().width = size;
        image.getLayoutParams().height = size;
    }
}
