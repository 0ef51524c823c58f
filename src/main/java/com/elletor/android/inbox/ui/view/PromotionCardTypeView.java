/*
 * Inflates a promotion card layout into this LinearLayout and offers setters that size, fill and
 * style it. The child views are looked up once in init, and every setter after that works on those
 * references. setContentSize sizes the image and sets the width of all four dash strips, but it
 * only sets up the top and bottom strips with their patterns. The two strips under the image get
 * their patterns only from showBottomDashes. Store text and logo, the main image and its
 * background can each be set separately, and hideTitle and hideDashes collapse parts of the card.
 */
package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.os.Build;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.elletor.android.R;
import com.elletor.android.util.PicassoInstance;

public class PromotionCardTypeView extends LinearLayout {

    /**
     * Each dash strip is this fraction of the content width, so a 300px wide image gives 180px
     * strips.
     */
    private static final float DASHES_WIDTH_FACTOR = 0.6f;
    /**
     * These four arrays go to DashesView.setup unchanged, together with the shared colour. How
     * they are read is left to DashesView.
     */
    private static final float[] DASHES_TOP = new float[] { 0.22f, 0.03f, 0.50f, 0.03f };
    private static final float[] DASHES_BOTTOM = new float[] { 0f, 0.15f, 0.30f, 0.03f, 0.34f, 0.30f };
    private static final float[] DASHES_IMAGE_TOP = new float[] { 0f, 0.25f, 0.46f, 0.25f };
    private static final float[] DASHES_IMAGE_BOTTOM = new float[] { 0f, 0.40f, 0.15f, 0.40f };
    /**
     * Alpha out of 255 for the lower image strip, applied with ColorUtils.setAlphaComponent, so
     * that strip is drawn at about 39% opacity.
     */
    private static final int DASHES_BOTTOM_ALPHA = 100;

    private View itemView;
    private ImageView imageView;
    private TextView txtTitle;
    private ImageView imgLogotype;
    private DashesView dashesTop;
    private DashesView dashesBottom;
    private DashesView dashesImageTop;
    private DashesView dashesImageSub;
    /**
     * Resolved once in init and shared by all four strips, with only the lower image strip
     * altering its alpha.
     */
    private int dashesColor;

    public PromotionCardTypeView(Context context) {
        super(context);
        init();
    }

    public PromotionCardTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PromotionCardTypeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called by every constructor. Inflating with attachToRoot true puts the layout under this
     * view. The title, image and logo are then found inside itemView, and the dash strips are
     * found from this view as a whole.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_promotion_card_type, this, true);

        itemView = findViewById(R.id.viewItem);
        imageView = ((ImageView) itemView.findViewById(R.id.imageView));
        txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
        imgLogotype = (ImageView) itemView.findViewById(R.id.imgLogotype);

        dashesTop = (DashesView) findViewById(R.id.dashesTop);
        dashesBottom = (DashesView) findViewById(R.id.dashesSub);
        dashesImageTop = (DashesView) findViewById(R.id.dashesImageTop);
        dashesImageSub = (DashesView) findViewById(R.id.dashesImageSub);

        dashesColor = getResources().getColor(R.color.grey_bg_selected);
    }

    /**
     * The cast requires itemView's parent in the layout to be a RelativeLayout. Setting the params
     * again asks for a new layout pass with the new margins.
     */
    public void setHorizontalMargins(int marginPx) {
        RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) itemView.getLayoutParams());
        params.leftMargin = marginPx;
        params.rightMargin = marginPx;
        itemView.setLayoutParams(params);
    }

    /**
     * Sets the item's size in pixels through the same RelativeLayout params that
     * setHorizontalMargins uses.
     */
    public void setItemViewSize(int widthPx, int heightPx) {
        RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) itemView.getLayoutParams());
        params.width = widthPx;
        params.height = heightPx;
        itemView.setLayoutParams(params);
    }

    /**
     * Sizes the image first and then derives the strip width from the same widthPx. The image
     * strips get their width here, but their pattern comes only from showBottomDashes.
     */
    public void setContentSize(int widthPx, int heightPx) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = widthPx;
        params.height = heightPx;
        imageView.setLayoutParams(params);

        // The cast truncates the result, so a width of 333 gives 199.8 and then 199.
        int dashesWidth = (int) (widthPx * DASHES_WIDTH_FACTOR);
        dashesTop.getLayoutParams().width = dashesWidth;
        dashesBottom.getLayoutParams().width = dashesWidth;
        dashesImageTop.getLayoutParams().width = dashesWidth;
        dashesImageSub.getLayoutParams().width = dashesWidth;

        dashesTop.setup(dashesColor, DASHES_TOP);
        dashesBottom.setup(dashesColor, DASHES_BOTTOM);
    }

    /**
     * The title is always set. With a logo URL, the logo is shown and the title is hidden only
     * once Picasso reports success, so a failed load leaves the text title in place. A null URL
     * hides the logo.
     */
    public void setupStore(String storeName, String logotypeUrl) {
        txtTitle.setText(storeName);

        if (logotypeUrl != null) {
            imgLogotype.setVisibility(View.VISIBLE);
            PicassoInstance.with(imgLogotype.getContext()).load(logotypeUrl).placeholder(R.drawable.none).into(imgLogotype, new Callback() {
                @Override
                public void onSuccess() {
                    txtTitle.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                }
            });
        } else {
            imgLogotype.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the item background between the selected and unselected border drawables.
     */
    public void updateItemBorder(boolean selected) {
        itemView.setBackgroundResource(selected ? R.drawable.wizard_segment_type_item_selected : R.drawable.wizard_segment_type_item);
    }

    /**
     * Passes resetAlpha as true, so a successful load brings the image back to full opacity.
     */
    public void setImageUrl(String url, int fallbackResourceId) {
        setImageUrl(url, fallbackResourceId, true);
    }

    /**
     * With a URL, the image is centre-cropped and the fallback is used both while loading and on
     * error. With a null URL, the fallback resource is shown centred and not cropped. resetAlpha
     * lets a loaded photo undo an alpha set earlier by setupImageView.
     */
    public void setImageUrl(String url, int fallbackResourceId, final boolean resetAlpha) {
        if (url != null) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            PicassoInstance.with(imageView.getContext()).load(url).placeholder(fallbackResourceId).error(fallbackResourceId).into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    // ImageView.setImageAlpha exists only from API 16 (Jelly Bean), so on older
                    // devices the alpha is left as it is.
                    if (resetAlpha && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        imageView.setImageAlpha(0xFF);
                    }
                }

                @Override
                public void onError() {

                }
            });
        } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageResource(fallbackResourceId);
        }
    }

    public void setupImageView(int colorResId, int drawableId) {
        setupImageView(colorResId, drawableId, 0xFF);
    }

    /**
     * Sets a colour behind the drawable and the drawable's own alpha (0 to 255), which older
     * devices skip. The alpha is set before the resource is assigned.
     */
    public void setupImageView(int colorResId, int drawableId, int alpha) {
        imageView.setBackgroundColor(getResources().getColor(colorResId));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setImageAlpha(alpha);
        }
        imageView.setImageResource(drawableId);
    }

    /**
     * Both image strips use the card colour, and the lower one uses it at reduced alpha.
     */
    public void showBottomDashes() {
        dashesImageTop.setup(dashesColor, DASHES_IMAGE_TOP);
        dashesImageSub.setup(ColorUtils.setAlphaComponent(dashesColor, DASHES_BOTTOM_ALPHA), DASHES_IMAGE_BOTTOM);
    }

    /**
     * Hides both the text title and the logo. A later setupStore with a URL shows the logo again
     * but never makes the title visible.
     */
    public void hideTitle() {
        txtTitle.setVisibility(View.GONE);
        imgLogotype.setVisibility(View.GONE);
    }

    public void hideDashes() {
        dashesTop.setVisibility(View.GONE);
        dashesBottom.setVisibility(View.GONE);
        dashesImageTop.setVisibility(View.GONE);
        dashesImageSub.setVisibility(View.GONE);
    }
}
