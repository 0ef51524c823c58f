package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.elletor.android.R;
import com.elletor.android.util.PicassoInstance;

/**
 * Image attached to a promotion draft, shown at the card's width with its own proportions.
 */
public class PromotionImageView extends AppCompatImageView {

    public PromotionImageView(Context context) {
        super(context);
        init();
    }

    public PromotionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PromotionImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Lets the view's height follow the image's proportions at its width.
        setAdjustViewBounds(true);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * Large pictures are scaled down to the card width; small ones are kept as they are.
     */
    public void loadImage(Uri uri) {
        // Height 0 in resize keeps the aspect ratio; e.g. a 2000x1000 picture with a 500px card
        // width loads as 500x250, while a 400px-wide one stays unchanged.
        PicassoInstance.with(getContext())
                .load(uri)
                .resize(getResources().getDimensionPixelSize(R.dimen.inbox_card_width), 0)
                .onlyScaleDown()
                .into(this);
    }
}
