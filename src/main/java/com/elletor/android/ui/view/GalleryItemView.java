/*
 * Full-screen gallery page that downloads an image by URL through the shared Picasso instance and
 * shows it in a zoomable subsampling image view. loadUrl hides the image and shows a white
 * spinner. The Picasso target then either fits the bitmap to the screen and reveals it, or shows a
 * warning icon on failure. The screen size read once at construction drives the fit.
 */
package com.elletor.android.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.elletor.android.R;
import com.elletor.android.ui.widget.ElletorSpinner;
import com.elletor.android.util.PicassoInstance;

public class GalleryItemView extends LinearLayout {

    private static final float DEFAULT_MAX_SCALE = 4f;

    private SubsamplingScaleImageView imageView;
    private ElletorSpinner spinner;
    /**
     * Display size in pixels, captured once in init and reused for every loaded bitmap.
     */
    private Point screenSize;

    public GalleryItemView(Context context) {
        this(context, null);
    }

    public GalleryItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GalleryItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        final View inflated = inflate(getContext(), R.layout.item_gallery, this);
        spinner = (ElletorSpinner) inflated.findViewById(R.id.spinner);
        spinner.setColor(Color.WHITE);

        imageView = (SubsamplingScaleImageView) inflated.findViewById(R.id.galleryImg);
        imageView.setMaxScale(DEFAULT_MAX_SCALE);

        final WindowManager wm =
                (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
    }

    public void loadUrl(String url) {
        // Hiding the image first keeps an earlier bitmap from showing while the new one downloads.
        imageView.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);

        PicassoInstance.with(getContext())
                .load(url)
                .into(picassoTarget);
    }

    /**
     * Kept in a field so it stays strongly reachable while Picasso, which holds targets only
     * weakly, completes the load.
     */
    private Target picassoTarget = new Target() {
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            imageView.setImage(ImageSource.bitmap(bitmap));

            // initial scale fits the image to the shorter screen side
            final float initScale;
            if (screenSize.x < screenSize.y) { // portrait
                // Example: a 1080x1920 portrait screen and a 2160-pixel-wide bitmap give 1080 /
                // 2160 = 0.5, so the bitmap's width fills the screen.
                initScale = screenSize.x / ((float) bitmap.getWidth());
            }
            else { // landscape
                initScale = screenSize.y / ((float) bitmap.getHeight());
            }
            // max scale is relative to the initial scale
            imageView.setMaxScale(initScale + DEFAULT_MAX_SCALE);
            // Continuing the example, the max scale set above is 0.5 + 4 = 4.5. The view starts at
            // 0.5, centred on the bitmap's midpoint in source pixels.
            imageView.setScaleAndCenter(initScale, new PointF(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f));

            imageView.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            imageView.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);

            // On failure the spinner is still removed, and a bundled warning drawable replaces the
            // photo.
            imageView.setImage(ImageSource.resource(R.drawable.ic_warning));
        }
    };
}
