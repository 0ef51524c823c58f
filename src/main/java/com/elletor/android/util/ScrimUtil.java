package com.elletor.android.util;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;

public class ScrimUtil {
    private ScrimUtil() {}

    /**
     * Creates a PaintDrawable with a decorative gradient.  The gradient is invisible at its
     * "beginning", then cubically (slowly at first and then increasingly quickly) interpolates
     * to the given endColor, reaching this color at the "end" of the drawable.
     *
     * For stop placement purposes, the "beginning" and "end" of the drawable are determined
     * by gravity.  For example, Gravity.BOTTOM indicates a gradient that starts at the top
     * and ends at the bottom; Gravity.END indicates a gradient that starts at the left and
     * ends at the right (in LTR locales).
     *
     * @param endColor The color of the gradient at its end.
     * @param gradientSize An approximation of the number of intermediate stops between the
     *          gradient's beginning and its end.
     * @param gravity The direction of the gradient, as specified by a Gravity constant.
     */

    public static Drawable makeCubicGradientScrimDrawable(int endColor, int gradientSize,
                                                          int gravity) {

        // At least two stops are needed, because each stop divides by gradientSize - 1 and
        // LinearGradient requires two or more colors.
        gradientSize = Math.max(gradientSize, 2);

        PaintDrawable paintDrawable = new PaintDrawable();
        paintDrawable.setShape(new RectShape());

        final int[] stopColors = new int[gradientSize];

        int red = Color.red(endColor),
            green = Color.green(endColor),
            blue = Color.blue(endColor),
            alpha = Color.alpha(endColor);

        for (int i = 0; i < gradientSize; i++) {

            // x runs evenly from 0 to 1; opacity is x cubed. With 3 stops, x = 0, 0.5, 1 gives
            // opacity 0, 0.125, 1, so the alpha scale for endColor is 0, 1/8 and full.
            float x = i * 1.0f / (gradientSize - 1);
            float opacity = constrain(0, 1, (float) Math.pow(x, 3));
            stopColors[i] = Color.argb((int) (alpha * opacity), red, green, blue);

        }

        // Coordinates are fractions of the bounds; the side named by gravity gets the end, which
        // is the full color. An axis with no gravity keeps start equal to end, so it adds no
        // gradient along that axis.
        float startX = 0.0f, startY = 0.0f, endX = 0.0f, endY = 0.0f;

        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                startX = 1.0f;
                endX = 0.0f;
                break;
            case Gravity.RIGHT:
                startX = 0.0f;
                endX = 1.0f;
                break;
            default:
                break;
        }

        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                startY = 1.0f;
                endY = 0.0f;
                break;
            case Gravity.BOTTOM:
                startY = 0.0f;
                endY = 1.0f;
                break;
            default:
                break;
        }

        final float finalStartX = startX;
        final float finalStartY = startY;
        final float finalEndX = endX;
        final float finalEndY = endY;

        // The shader is rebuilt from the actual size whenever the drawable is resized, so the
        // fractions scale to the real bounds.
        paintDrawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                LinearGradient linearGradient =
                        new LinearGradient(
                                width * finalStartX, height * finalStartY,
                                width * finalEndX, height * finalEndY,
                                stopColors, null,
                                Shader.TileMode.CLAMP);
                return linearGradient;
            }
        });

        return paintDrawable;
    }

    public static float constrain(float min, float max, float v) {
        return Math.max(min, Math.min(max, v));
    }
}
