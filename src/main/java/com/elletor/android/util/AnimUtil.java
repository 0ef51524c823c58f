package com.elletor.android.util;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

/**
 * Height animations driven by a rebound spring. The spring is clamped, so a collapse never goes
 * below 0.
 */
public class AnimUtil {

    /**
     * The spring settings shared by all height animations.
     */
    private static final SpringConfig HEIGHT_SPRING_CONFIG = SpringConfig.fromOrigamiTensionAndFriction(40, 8);

    private static SpringSystem springSystem;

    public interface SpringCallback {
        void onSpringCreated(Spring spring);

        void onSpringDestroyed(Spring spring);
    }

    /**
     * Springs the layout height from its current value to targetHeight. The spring is destroyed
     * once at rest, which is when onSpringDestroyed runs; the callback may be null.
     */
    public static void animateHeight(final View view, int targetHeight, final SpringCallback callback) {
        // Created lazily and shared. Callers touch views, so they run on the UI thread, and this
        // unguarded creation relies on that.
        if (springSystem == null) {
            springSystem = SpringSystem.create();
        }
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // An explicit height is the latest value set, possibly by a spring still running; wrap or
        // match heights start from the laid out height.
        int startHeight = layoutParams.height >= 0 ? layoutParams.height : view.getHeight();

        final Spring spring = springSystem.createSpring();
        spring.setSpringConfig(HEIGHT_SPRING_CONFIG);
        // Stops at the end value instead of overshooting it, so a collapse never reaches a
        // negative height.
        spring.setOvershootClampingEnabled(true);
        if (callback != null) {
            callback.onSpringCreated(spring);
        }

        if (startHeight == targetHeight) {
            // The spring would not move, so it would never come to rest and report back.
            layoutParams.height = targetHeight;
            view.setLayoutParams(layoutParams);
            spring.destroy();
            if (callback != null) {
                callback.onSpringDestroyed(spring);
            }
            return;
        }

        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                // Rounding, not truncating, makes the last update land on the target.
                layoutParams.height = (int) Math.round(spring.getCurrentValue());
                view.setLayoutParams(layoutParams);
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                spring.destroy();
                if (callback != null) {
                    callback.onSpringDestroyed(spring);
                }
            }
        });
        // The listener is in place before the values are set, so the first update already reaches
        // the view. The current value is set before the end value, so the motion starts at
        // startHeight.
        spring.setCurrentValue(startHeight);
        spring.setEndValue(targetHeight);
    }

    /**
     * Expands the view to its wrapped content height or collapses it to 0. Without animation, the
     * height is set at once. An expanded view ends with a wrap-content height, so later content
     * changes resize it.
     */
    public static void animateCollapse(final View view, boolean expand, boolean animate, final SpringCallback callback) {
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (!animate) {
            // A collapsed view has height 0, not GONE.
            layoutParams.height = expand ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
            view.setLayoutParams(layoutParams);
            return;
        }

        int targetHeight = 0;
        if (expand) {
            // A view not laid out yet has width 0, so the parent's width is used instead. The
            // parent must then be a View.
            int width = view.getWidth() > 0 ? view.getWidth() : ((View) view.getParent()).getWidth();
            // An exact width with an unspecified height yields the full content height at that
            // width.
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            targetHeight = view.getMeasuredHeight();
        }

        final boolean wrapAtEnd = expand;
        animateHeight(view, targetHeight, new SpringCallback() {
            @Override
            public void onSpringCreated(Spring spring) {
                if (callback != null) {
                    callback.onSpringCreated(spring);
                }
            }

            @Override
            public void onSpringDestroyed(Spring spring) {
                // Only an expand switches back to wrap content. A collapse keeps height 0.
                if (wrapAtEnd) {
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    view.setLayoutParams(layoutParams);
                }
                if (callback != null) {
                    callback.onSpringDestroyed(spring);
                }
            }
        });
    }
}
