package com.elletor.android.ui.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.squareup.picasso.Transformation;
import com.elletor.android.R;
import com.elletor.android.util.ScrimUtil;

/**
 * Darkens the top of an image with a scrim that fades out downwards, so the toolbar's white
 * title and icons drawn over it stay readable.
 */
public class DarkeningTransform implements Transformation {

    private static final int GRADIENT_STOPS = 8;

    private final int scrimColor;

    public DarkeningTransform(Context context) {
        scrimColor = context.getResources().getColor(R.color.translucent_black_44);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Copied because Canvas needs a mutable bitmap and the source may be immutable. The source
        // is recycled only after the copy exists.
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        source.recycle();

        Drawable scrim = ScrimUtil.makeCubicGradientScrimDrawable(scrimColor, GRADIENT_STOPS, Gravity.TOP);
        // Covers the whole image. Gravity.TOP puts the dark end of the gradient at the top.
        scrim.setBounds(0, 0, result.getWidth(), result.getHeight());
        scrim.draw(new Canvas(result));
        return result;
    }

    @Override
    public String key() {
        // Includes the colour, so Picasso's cache never serves a result made with a different
        // colour.
        return "darkening" + scrimColor;
    }
}
