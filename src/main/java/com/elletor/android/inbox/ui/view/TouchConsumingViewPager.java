package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager that takes every touch itself instead of letting its pages have them, so the pager's own
 * touch listener sees taps on any page, including the neighbours peeking in at the sides.
 */
public class TouchConsumingViewPager extends ViewPager {

    public TouchConsumingViewPager(Context context) {
        super(context);
    }

    public TouchConsumingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The pager still tracks the gesture, so drags keep paging.
        super.onInterceptTouchEvent(ev);
        // Returning true sends the rest of every gesture to the pager's onTouchEvent, so no page
        // ever gets it.
        return true;
    }
}
