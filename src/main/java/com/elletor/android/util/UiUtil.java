package com.elletor.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import com.elletor.android.R;

public class UiUtil {

    /**
     * Milliseconds.
     */
    private static final int DEFAULT_DURATION = 300;

    public static Point getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // The app's display area, which can leave out system bars such as the navigation bar.
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    public static int getScreenWidth(Context context) {
        return getScreenSize(context).x;
    }

    public static int getScreenHeight(Context context) {
        return getScreenSize(context).y;
    }

    /**
     * The system's status bar height, or 0 when the system does not define one.
     */
    public static float getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // There is no public constant for this dimension, so it is looked up by name. The result
        // is 0 when the name is missing.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimension(resourceId) : 0;
    }

    /**
     * Action bar height of the context's theme plus the status bar height.
     */
    public static int getToolbarWithStatusHeight(Context context) {
        TypedValue typedValue = new TypedValue();
        int toolbarHeight = 0;
        // Falls back to 0 when the theme does not define the attribute.
        if (context.getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
            toolbarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
        }
        // The cast truncates, e.g. 24.75 px of status bar counts as 24.
        return toolbarHeight + (int) getStatusBarHeight(context);
    }

    public static void revealView(View view) {
        revealView(view, DEFAULT_DURATION);
    }

    /**
     * Makes the view visible, growing it from nothing to full size while it fades in.
     */
    public static void revealView(View view, int duration) {
        // Only a view that is not shown starts from zero. A visible one, perhaps mid-hide, grows
        // from its current scale and alpha.
        if (view.getVisibility() != View.VISIBLE) {
            view.setScaleX(0f);
            view.setScaleY(0f);
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        // The animator is shared per view; setListener(null) drops a listener left by earlier
        // code.
        view.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(duration).setListener(null);
    }

    public static void hideView(View view) {
        hideView(view, DEFAULT_DURATION);
    }

    public static void hideView(View view, int duration) {
        hideView(view, duration, View.GONE);
    }

    /**
     * Shrinks the view to nothing while it fades out, then gives it the visibility passed
     * (INVISIBLE keeps its space, GONE does not). Size and opacity are then restored, so a later
     * plain setVisibility shows it whole.
     */
    public static void hideView(final View view, int duration, final int visibility) {
        view.animate().scaleX(0f).scaleY(0f).alpha(0f).setDuration(duration).setListener(null)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Visibility changes before size and opacity are restored, so the view
                        // never shows full-size for a frame.
                        view.setVisibility(visibility);
                        view.setScaleX(1f);
                        view.setScaleY(1f);
                        view.setAlpha(1f);
                    }
                });
    }

    public static void fadeInView(View view, long duration) {
        // Starts from transparent only when the view is not yet shown.
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(1f).setDuration(duration).setListener(null);
    }

    /**
     * Fades the view out, then removes it from the layout (GONE) and restores its opacity.
     */
    public static void fadeoutView(final View view) {
        view.animate().alpha(0f).setDuration(DEFAULT_DURATION).setListener(null)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Hidden before the opacity is restored, so it does not flash opaque.
                        view.setVisibility(View.GONE);
                        view.setAlpha(1f);
                    }
                });
    }
}
