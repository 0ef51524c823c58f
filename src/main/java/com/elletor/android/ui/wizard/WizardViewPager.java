package com.elletor.android.ui.wizard;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager of the wizard steps. Swiping can be turned off, so steps only change through the wizard's
 * buttons.
 */
public class WizardViewPager extends ViewPager {

    private boolean swipeEnabled = true;

    public WizardViewPager(Context context) {
        super(context);
    }

    public WizardViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Not intercepting lets the page's children keep every touch.
        return swipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The pager stays movable in code through setCurrentItem.
        return swipeEnabled && super.onTouchEvent(ev);
    }
}
