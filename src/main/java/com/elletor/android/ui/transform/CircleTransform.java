package com.elletor.android.ui.transform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Crops the centre square of the image to a circle; the corners are transparent.
 */
public class CircleTransform implements Transformation {

    /**
     * Recycles the source, which Picasso expects when a new bitmap is returned.
     */
    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // Centres the square. E.g. 300×200 gives size 200, x 50 and y 0.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
        // createBitmap can return the source itself when the crop is the whole image. Recycling it
        // then would destroy the bitmap about to be drawn.
        if (squared != source) {
            source.recycle();
        }

        Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circle);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);

        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);

        // Only the shader used it, and drawing is finished.
        squared.recycle();
        return circle;
    }

    @Override
    public String key() {
        // Fixed, because the output depends on the source alone.
        return "circle";
    }
}
