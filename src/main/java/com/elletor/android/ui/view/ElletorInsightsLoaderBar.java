/*
 * Draws one loader bar and builds the animators that raise its height from zero to its peak and
 * lower it back. setPercent must be called before either create method, because the stored
 * fraction fixes both the peak height and the duration when the animator is built. The loader
 * chains the returned animators itself.
 */
package com.elletor.android.ui.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elletor.android.R;

public class ElletorInsightsLoaderBar extends FrameLayout {
    public static final long DURATION = 150L;

    /**
     * Fraction of the maximum height; if left at 0, both animators run from 0 to 0 in 0 ms.
     */
    private float percent;

    public ElletorInsightsLoaderBar(Context context) {
        this(context, null);
    }

    public ElletorInsightsLoaderBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ElletorInsightsLoaderBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setBackgroundResource(R.drawable.insights_bar_shape);
        // Zero width with weight 1 splits the row's free width evenly among the bars; zero height
        // keeps the bar invisible until the show animator runs.
        setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1.f));
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public Animator createAnimationShow() {
        // For example, with a 100 px maximum and percent 0.5, the peak is 50 px, reached in
        // round(150 × 0.5) = 75 ms.
        int maxHeight = Math.round(percent * getResources().getDimensionPixelSize(R.dimen.insights_bar_max));

        ValueAnimator anim = ValueAnimator.ofInt(0, maxHeight);
        int duration = Math.round(DURATION * percent);
        anim.setDuration(duration);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                // Each frame writes the animated height into the layout params and reassigns them,
                // so the parent lays the bar out again at the new size.
                layoutParams.height = (Integer) valueAnimator.getAnimatedValue();
                setLayoutParams(layoutParams);
            }
        });
        return anim;
    }

    public Animator createAnimationHide() {
        int maxHeight = Math.round(percent * getResources().getDimensionPixelSize(R.dimen.insights_bar_max));

        // Mirror of the show animator: same peak and duration, running from the peak down to zero.
        ValueAnimator anim = ValueAnimator.ofInt(maxHeight, 0);
        int duration = Math.round(DURATION * percent);
        anim.setDuration(duration);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.height = (Integer) valueAnimator.getAnimatedValue();
                setLayoutParams(layoutParams);
            }
        });
        return anim;
    }
}
