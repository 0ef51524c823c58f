package com.elletor.android.ui.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a short text, e.g. a currency symbol, as a compound drawable. The text's baseline is the
 * top of the bounds, so bounds with a negative height (the font's ascent) put it on the line of
 * the text next to it.
 */
public class TextDrawable extends Drawable {

    private final String text;
    private final Paint paint;

    public TextDrawable(String text, int color, float textSize) {
        this.text = text;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize);
        // LEFT makes the x passed to drawText the start of the text.
        paint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The y of drawText is the baseline, which is why it is the top of the bounds.
        canvas.drawText(text, bounds.left, bounds.top, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // Rounded up so the last glyph isn't clipped, e.g. 12.3 px becomes 13.
        return (int) Math.ceil(paint.measureText(text));
    }

    @Override
    public int getIntrinsicHeight() {
        // The ascent is negative, so this is the full line height. E.g. ascent -11.1 and descent
        // 2.9 give 14.
        return (int) Math.ceil(paint.descent() - paint.ascent());
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Only the glyphs are painted and the rest stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
