/*
 * Draws a step progress bar. A Background child strokes a gray track split into one segment per
 * step gap, and a colored child on top scales horizontally from its left edge to step / steps with
 * an animation. setStep and setSteps store their value and call invalidateProgress, which redraws
 * the track and re-animates the fill. Call setSteps before setStep, because setStep ignores values
 * above the current steps.
 */
package com.elletor.android.ui.wizard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

public class ProgressView extends FrameLayout {
    private static final long DURATION = 250;
    private Paint trackPaint;
    private Path path;
    private int step;
    private int steps;
    private View view;
    private Background background;
    /**
     * Shapes the fill animation; the default overshoot briefly runs past the target scale.
     */
    private Interpolator interpolator;

    public ProgressView(Context context) {
        super(context);
        interpolator = new OvershootInterpolator();
        init(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        interpolator = new OvershootInterpolator();
        init(context);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        interpolator = new OvershootInterpolator();
        init(context);
    }

    private void init(Context context) {
        trackPaint = new Paint();
        trackPaint.setColor(Color.GRAY);
        trackPaint.setStyle(Paint.Style.STROKE);

        path = new Path();

        background = new Background(context);
        addView(background);

        // progress view
        view = new View(context);
        view.setBackgroundColor(Color.BLUE);

        // The fill starts at zero width, and the pivot at x = 0 makes it grow rightward.
        ViewCompat.setScaleX(view, 0);
        ViewCompat.setPivotX(view, 0);
        addView(view);
    }

    public void setTrackColor(int color) {
        trackPaint.setColor(color);
        background.postInvalidate();
    }

    public void setProgressColor(int color) {
        view.setBackgroundColor(color);
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void invalidateProgress() {
        background.postInvalidate();
        drawProgress();
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        // Values above steps are ignored, and an unchanged value skips the redraw.
        if (step > steps) return;
        if (this.step == step) return;

        this.step = step;
        invalidateProgress();
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        if (this.steps == steps) return;

        this.steps = steps;
        invalidateProgress();
    }

    // draw track
    private class Background extends View {
        public Background(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = canvas.getWidth();
            int h = canvas.getHeight();

            // The stroke is centered on y = 0, so a width of 2h lets its lower half exactly fill
            // the view height.
            trackPaint.setStrokeWidth(h * 2);
            float stepLength = w;
            float padding = 0;
            // Example: w = 400 and steps = 4 give 100 per step, padding 1 and segments 98 wide,
            // drawn at 1–99, 101–199, 201–299 and 301–399, with 2-pixel gaps between them.
            if (steps > 1) {
                stepLength = w / (float) steps;
                padding = stepLength * 0.01f;
                // remove twice the padding, one for left, one for right
                stepLength -= 2 * padding;
            }

            path.reset();
            path.moveTo(0, 0);

            // draw first padding line
            path.lineTo(padding, 0);
            // With the first and last padding lines the outer segments become 0–99 and 301–400, so
            // the track reaches both edges and gaps appear only between steps.
            float x = 0;
            for (int i = 0; i < steps; i++) {
                x += padding;
                path.moveTo(x, 0);
                x += stepLength;
                path.lineTo(x, 0);
                x += padding;
                path.moveTo(x, 0);
            }
            // draw last padding line
            path.lineTo(w - padding, 0);

            canvas.drawPath(path, trackPaint);
        }
    }

    private void drawProgress() {
        // draw progress
        float scale = step / (float) steps;
        // Example: page index 2 with steps = 4 animates the fill to half width over 250 ms.
        ViewCompat.animate(view).scaleX(scale)
                .setInterpolator(interpolator)
                .setDuration(DURATION)
                .start();
    }
}
