/*
 * Shows a row of seven bars that grow one after another to fixed fractions of a maximum height,
 * pause, shrink one after another, pause, and repeat. init builds the bars once. startAnimation
 * chains two sequential AnimatorSets whose end listeners post each other's start. The running flag
 * and the two set fields are the shared state that keeps that loop going or ends it. The loop
 * starts after inflation and whenever the view becomes visible, and stopAnimation ends it when the
 * view is hidden or detached.
 */
package com.elletor.android.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elletor.android.R;

import java.util.ArrayList;

public class ElletorInsightsLoader extends LinearLayout {
    private static final int BAR_COUNT = 7;
    /**
     * One fraction per bar, indexed by bar position, so it must hold at least BAR_COUNT entries or
     * init fails with an index error. Each value sets both the bar's peak height and its grow and
     * shrink time: 0.4 gives 40% of the maximum height in round(150 × 0.4) = 60 ms.
     */
    private static final float[] BAR_HEIGHTS = new float[] { 0.4f, 1.f, 0.75f, 0.85f, 0.5f, 0.3f, 0.7f };

    /**
     * True from startAnimation until stopAnimation; the delayed restarts check it so a stopped
     * loop does not resume.
     */
    private boolean running;
    private ArrayList<ElletorInsightsLoaderBar> bars;
    private AnimatorSet setShow;
    private AnimatorSet setHide;

    public ElletorInsightsLoader(Context context) {
        super(context);
        init();
    }

    public ElletorInsightsLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ElletorInsightsLoader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        startAnimation();
    }

    private void init() {
        setOrientation(HORIZONTAL);

        bars = new ArrayList<>();
        ElletorInsightsLoaderBar bar;
        // Children end up as bar, divider, bar and so on: seven bars and six dividers, with no
        // divider before the first bar.
        for (int i = 0; i < BAR_COUNT; i++) {
            if (i != 0) {
                addView(createDivider());
            }

            bar = createBar(BAR_HEIGHTS[i]);
            bars.add(bar);
            addView(bar);
        }
    }

    private void startAnimation() {
        if (bars == null || bars.isEmpty()) {
            return;
        }

        // Each call builds fresh sets, so a second call while running returns rather than leave
        // the old pair cycling too.
        if (running) {
            return;
        }
        running = true;
        setShow = new AnimatorSet();
        ArrayList<Animator> animatorsShow = new ArrayList<>();
        for (int i = 0; i < bars.size(); i++) {
            animatorsShow.add(bars.get(i).createAnimationShow());
        }
        // Bars grow one at a time, left to right, each starting when the previous one ends.
        setShow.playSequentially(animatorsShow);

        setHide = new AnimatorSet();
        ArrayList<Animator> animatorsHide = new ArrayList<>();
        for (int i = 0; i < bars.size(); i++) {
            animatorsHide.add(bars.get(i).createAnimationHide());
        }
        setHide.playSequentially(animatorsHide);

        setShow.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // After all bars have grown, wait 400 ms before shrinking them. The runnable reads
                // the fields when it runs rather than capturing them, so a stop in between is
                // seen.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // cancel() on an AnimatorSet also reports onAnimationEnd, so stopAnimation
                        // still leads to this runnable being posted; the running check keeps it
                        // from restarting the loop.
                        if (setHide != null && running) {
                            setHide.start();
                        }
                    }
                }, 400L);
            }
        });
        setHide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Shrinking ends the cycle; after 200 ms the same show set starts again, so every
                // cycle reuses the two sets built above.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (setShow != null && running) {
                            setShow.start();
                        }
                    }
                }, 200L);
            }
        });

        setShow.start();
    }

    public void stopAnimation() {
        // Cleared before cancelling so the end callbacks that cancel triggers already find it
        // false; nulling the sets below lets a later startAnimation build fresh ones.
        running = false;
        if (setHide != null && setHide.isRunning()) {
            setHide.cancel();
        }
        if (setShow != null && setShow.isRunning()) {
            setShow.cancel();
        }

        setHide = null;
        setShow = null;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Visibility changes of this view or of an ancestor both arrive here, so hiding a parent
        // also stops the loop and showing it again restarts it.
        if (visibility == VISIBLE) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops before detaching so no delayed runnable restarts sets on a view that has left the
        // window.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    private View createDivider() {
        FrameLayout divider = new FrameLayout(getContext());
        // Fixed-width spacer between bars; the bars share the remaining width through their layout
        // weight.
        divider.setLayoutParams(new LayoutParams(getResources().getDimensionPixelSize(R.dimen.insights_bar_spacing), LayoutParams.MATCH_PARENT));
        return divider;
    }

    private ElletorInsightsLoaderBar createBar(float maxHeightPercent) {
        ElletorInsightsLoaderBar bar = new ElletorInsightsLoaderBar(getContext());
        bar.setPercent(maxHeightPercent);
        return bar;
    }
}
