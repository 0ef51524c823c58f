package com.elletor.android.ui.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.squareup.picasso.Transformation;
import com.elletor.android.R;

/**
 * Covers the whole image with a translucent black layer, so white text on top of it stays
 * readable.
 */
public class OverlayTransformation implements Transformation {

    private final int overlayColor;

    public OverlayTransformation(Context context) {
        overlayColor = context.getResources().getColor(R.color.translucent_black_44);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Canvas needs a mutable bitmap, so the image is copied before the source is recycled.
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        source.recycle();

        // drawColor blends over the pixels, so the image stays visible under the layer.
        new Canvas(result).drawColor(overlayColor);
        return result;
    }

    @Override
    public String key() {
        // Includes the colour, so a different colour gets its own cache entry.
        return "overlay" + overlayColor;
    }
}
