/*
 * An ImageView that spins a colored spinner drawable endlessly. Each cycle flips it on the X axis,
 * then on the Y axis, and restarts while running stays true. The animation starts after inflation
 * and whenever the view becomes visible, and it stops when the view is hidden or detached.
 */
package com.elletor.android.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.elletor.android.R;

public class ElletorSpinner extends ImageView {
    private static final long DURATION = 500;

    private AnimatorSet set;
    private boolean running;

    public ElletorSpinner(Context context) {
        this(context, null);
    }

    public ElletorSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ElletorSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setImageResource(R.drawable.spinner_black);
    }

    /**
     * Only white, black and yellow have drawables; any other color keeps the current image.
     */
    public void setColor(int color) {
        if (color == Color.WHITE) {
            setImageResource(R.drawable.spinner_white);
        } else if (color == Color.BLACK) {
            setImageResource(R.drawable.spinner_black);
        } else if (color == Color.YELLOW) {
            setImageResource(R.drawable.spinner_yellow);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        startAnimation();
    }

    /**
     * Builds the set only once. While the set exists a later call just sets running, so repeated
     * calls never stack animations.
     */
    public void startAnimation() {
        running = true;
        if (set == null) {
            set = new AnimatorSet();
            ObjectAnimator animator = ObjectAnimator.ofFloat(this, "rotationX", 0.0f, 180f);
            // Each half lasts 500 ms, so one full cycle takes 1000 ms before the end callback
            // restarts it.
            animator.setDuration(DURATION);
            ObjectAnimator animator2 = ObjectAnimator.ofFloat(this, "rotationY", 0.0f, 180f);
            animator2.setDuration(DURATION);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // End also fires on cancel, which is why stopAnimation clears running before
                    // it cancels.
                    if (running) {
                        animation.start();
                    }
                }
            });
            set.play(animator).before(animator2);
            set.start();
        }
    }

    public void stopAnimation() {
        running = false;
        if (set != null) {
            if (set.isRunning()) {
                set.cancel();
            }
            // Dropping the set makes the next startAnimation build and start a fresh one.
            set = null;
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Any state other than VISIBLE, whether INVISIBLE or GONE, stops the loop.
        if (visibility == VISIBLE) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }
}
