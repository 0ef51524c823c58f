/*
 * Binds a product to an inbox card: title, an image loaded through Picasso, colors derived from
 * the first image's palette, an optional description, a price styled differently while a sale is
 * active, and an optional add-to-cart button. The product is stored on the button's tag so onClick
 * can post an AddToCartEvent carrying it on the shared bus. When there is no image or palette,
 * colors is null and the InboxUtil helpers receive null.
 */
package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.inbox.InboxUtil;
import com.elletor.android.inbox.model.Colors;
import com.elletor.android.model.Product;
import com.elletor.android.model.ProductImage;
import com.elletor.android.storefronts.ui.view.PriceTextView;
import com.elletor.android.util.PicassoInstance;

public class ProductCardView extends FrameLayout implements View.OnClickListener {

    private TextView productTitle;
    private TextView productDescription;
    private PriceTextView productPrice;
    private TextView btnAddToCart;
    private CardView cardView;
    private ImageView image;

    public ProductCardView(final Context context) {
        super(context);
        init();
    }

    public ProductCardView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProductCardView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        LayoutInflater.from(getContext()).inflate(R.layout.view_inbox_product, this, true);

        productTitle = (TextView) findViewById(R.id.txtProductTitle);
        image = (ImageView) findViewById(R.id.image);
        productDescription = (TextView) findViewById(R.id.txtProductDescription);
        productPrice = (PriceTextView) findViewById(R.id.txtProductPrice);
        cardView = (CardView) findViewById(R.id.cardView);
        btnAddToCart = (TextView) findViewById(R.id.btnAddToCart);

        // The click listener is set here and again in setup; both times it is this card.
        findViewById(R.id.btnAddToCart).setOnClickListener(this);
    }

    public void setup(final Product product, final boolean hasAddToCartButton) {

        productTitle.setText(product.getTitle());

        ProductImage productImage=null;

        // The first product image supplies the palette only when the product reports an image URL,
        // which assumes the image list is non-empty then.
        if (product.hasImageUrl()) {
            productImage = product.getImages().get(0);

            PicassoInstance.with(getContext()).load(product.getFirstImageUrl(435))
                           .resizeDimen(R.dimen.inbox_card_width, R.dimen.inbox_card_image_height)
                           .onlyScaleDown()
                           .centerCrop()
                           .into(image);
        } else {
            // Cancelling the pending load keeps an earlier request from overwriting the fallback
            // drawable set next.
            PicassoInstance.with(getContext()).cancelRequest(image);
            image.setImageResource(R.drawable.none);
        }


        // colors is null when there is no image or the image has no palette, and the image
        // background then gets placeholder color 0.
        final Colors colors = productImage!=null && productImage.hasColors()
                              ? productImage.getColors() : null;

        final int placeHolderColor =  colors != null ? productImage.getColors().getParsedDominantColor() : 0;
        image.setBackgroundColor(placeHolderColor);

        final int textColor = InboxUtil.getCardDefaultTextColor(getContext(), colors);
        final int backgroundColor = InboxUtil.getCardDefaultBackgroundColor(getContext(), colors);
        final int bodyTextColor = InboxUtil.getCardDefaultBodyTextColor(getContext(), colors);

        cardView.setCardBackgroundColor(backgroundColor);

        productDescription.setTextColor(bodyTextColor);
        productTitle.setTextColor(textColor);
        productPrice.setTextColor(bodyTextColor);
        btnAddToCart.setTextColor(textColor);

        if (!TextUtils.isEmpty(product.getDescription())) {
            productDescription.setText(product.getFormatedDescription());
            productDescription.setVisibility(VISIBLE);
        } else {
            productDescription.setText(null);
            productDescription.setVisibility(GONE);
        }

        // During a sale, the price view receives a split rule, a relative text size and separate
        // regular and sale price colors. Otherwise only the price color is set, with factor 1.f.
        // In both cases the out-of-stock label is suppressed.
        if (product.isSaleActive()) {
                productPrice.setSplitRule(2).setNeverShowOutOfStock()
                        .setPriceRelativeTextSize(0.8f)
                        .setPriceColor(textColor, 0.7f)
                        .setSalePriceColor(textColor)
                        .setup(product);
        } else {
                productPrice.setNeverShowOutOfStock()
                        .setPriceColor(textColor, 1.f).setup(product);
        }

        // Stores the current product on the button tag, replacing the one from any earlier setup
        // call, so onClick posts the product bound most recently.
        btnAddToCart.setTag(product);
        btnAddToCart.setOnClickListener(this);
        btnAddToCart.setVisibility(hasAddToCartButton ? VISIBLE : GONE);
    }

    @Override
    public void onClick(final View v) {
        // Only the add-to-cart button triggers an event, and its tag must hold a Product from
        // setup or the cast fails.
        if (v.getId() == R.id.btnAddToCart) {
            BusProvider.getInstance().post(new AddToCartEvent((Product) v.getTag()));
        }
    }

    /**
     * A non-static inner class, so each event keeps a reference to the card that created it, along
     * with the product that was clicked.
     */
    public class AddToCartEvent {

        private Product product;

        public AddToCartEvent(Product product) {
            this.product = product;
        }

        public Product getProduct() {
            return product;
        }

    }

}
