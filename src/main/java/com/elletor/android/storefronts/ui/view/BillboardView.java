/*
 * Image view whose height follows the aspect ratio of the picture it shows, loaded through
 * Picasso. setStore, setEdit and setPlaceholder record an image width and height and then load the
 * image, and onMeasure turns the measured width into an exact height through getCalculatedHeight.
 * Outside edit mode the height is capped at half the screen height in either orientation. A result
 * of zero or less falls back to the toolbar-plus-status-bar height.
 */
package com.elletor.android.storefronts.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;
import com.elletor.android.R;
import com.elletor.android.model.Store;
import com.elletor.android.model.Wallpaper;
import com.elletor.android.ui.transform.DarkeningTransform;
import com.elletor.android.util.PicassoInstance;
import com.elletor.android.util.UiUtil;

/**
 * Large header image showing a store's wallpaper.
 */
@SuppressWarnings("deprecation")
public class BillboardView extends AppCompatImageView {

    /**
     * Share of the screen height used as the cap in portrait; MAX_HORIZONTAL below is used in
     * landscape.
     */
    public final static float MAX_VERTICAL = 0.5f;
    public final static float MAX_HORIZONTAL = 0.5f;

    private int imageWidth;
    private int imageHeight;
    /**
     * Set only by setEdit and never reset; once set, the height is no longer capped.
     */
    private boolean edit = false;


    public BillboardView(Context context) {
        super(context);
        init();
    }

    public BillboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BillboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setScaleType(ScaleType.CENTER_CROP);
    }


    //imageWidth & imageHeight are used for calculating the height for this view
    private void setImage(String url, int width, int height, Transformation transformation) {
        // The next measure uses these values; they must be stored for the new image's ratio to
        // take effect.
        imageWidth = width;
        imageHeight = height;

        RequestCreator requestCreator = PicassoInstance.with(getContext())
                .load(url)
                .placeholder(R.color.toolbar_bg);
        if (transformation != null) requestCreator = requestCreator.transform(transformation);
        requestCreator.into(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = getCalculatedHeight(width);

        // Both dimensions are passed as EXACTLY, so the parent's height constraint is ignored.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public int getCalculatedHeight(int viewWidth) {
        // Example: a 1200x800 image in a 1080 px view gives ratio 0.667 and height 720; on a 1920
        // px screen the cap is 960, so 720 stays. With no image both values are 0, the ratio is
        // NaN, the cast yields 0 and the fallback height is used.
        float ratio = (float) imageHeight / (float) imageWidth;
        int height = (int) (viewWidth * ratio);

        // Outside edit mode the height is capped at a share of the screen height
        int max = (int) (UiUtil.getScreenHeight(getContext()) * MAX_VERTICAL);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            max = (int) (UiUtil.getScreenHeight(getContext()) * MAX_HORIZONTAL);
        }

        // The checks are exclusive, so the fallback applies only when the height was not capped.
        if (!edit && height > max) {
            height = max;
        } else if (height <= 0) {
            height = UiUtil.getToolbarWithStatusHeight(getContext());
        }

        return height;
    }

    public void setEdit(Wallpaper wallpaper) {
        this.edit = true;
        // Width over height; below 2/3 the image is taller than wide and is sized from two thirds
        // of the screen height. A 600x1000 image (ratio 0.6) on a 1920 px screen becomes 0.6 *
        // 1280 = 768 px wide. Layout params must already exist.
        float ratio = wallpaper.getOriginalWidth() * 1f / wallpaper.getOriginalHeight();
        if (ratio < 2f / 3f) {
            getLayoutParams().width = (int) (ratio * (UiUtil.getScreenHeight(getContext()) * 2f / 3f));
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape the width is set to the screen height.
                getLayoutParams().width = UiUtil.getScreenHeight(getContext());
            } else {
                getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }
        setImage(wallpaper.getUrl(), wallpaper.getOriginalWidth(), wallpaper.getOriginalHeight(), null);
    }

    public void setStore(Store store) {
        String wallpaperUrl = null;
        int originalWidth = 0;
        int originalHeight = 0;

        // This path reads getWidth/getHeight, while setEdit reads
        // getOriginalWidth/getOriginalHeight.
        if (store.hasWallpaper()) {
            wallpaperUrl = store.getWallpaper().getUrl();
            originalWidth = store.getWallpaper().getWidth();
            originalHeight = store.getWallpaper().getHeight();
        }
        if (!TextUtils.isEmpty(wallpaperUrl)) {
            setImage(wallpaperUrl, originalWidth, originalHeight, new DarkeningTransform(getContext()));
        } else {
            // Zeroing the size makes getCalculatedHeight fall back to the toolbar-plus-status-bar
            // height.
            removeImage();
        }
    }

    private void removeImage() {
        imageWidth = 0;
        imageHeight = 0;
        setImageDrawable(null);
    }

    public void setPlaceholder(int res) {
        // Fixed 3:2 ratio: a 1080 px wide view is 720 px tall before the cap.
        imageWidth =3;
        imageHeight = 2;
        PicassoInstance.with(getContext())
                .load(res)
                .placeholder(R.color.toolbar_bg)
                .into(this);
    }

}
