/*
 * Row of dots mirroring a ViewPager's pages. setupWithViewPager registers a listener, builds one
 * dot per adapter page, then marks the current page. Selection is shown only by animated scale:
 * full size for the chosen dot, 0.7 for the rest. The listener and indicator share no state beyond
 * the indicator's child views, whose indices stand for page positions.
 */
package com.elletor.android.ui.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elletor.android.R;

public class DotsIndicator extends LinearLayout {

    public DotsIndicator(Context context) {
        this(context, null);
    }

    public DotsIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotsIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
    }

    /**
     * Call after the pager has its adapter. Dots are built from the adapter's count at this
     * moment.
     */
    public void setupWithViewPager(ViewPager viewPager) {
        // add on page change listener
        final OnPageChangeListener listener = new OnPageChangeListener(this);
        viewPager.addOnPageChangeListener(listener);
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            throw new IllegalArgumentException("ViewPager does not have a PagerAdapter set");
        }

        // create indicator dots
        createIndicators(viewPager.getAdapter());

        // set initial selected page
        listener.onPageSelected(viewPager.getCurrentItem());
    }

    private void createIndicators(PagerAdapter adapter) {
        removeAllViews();

        // With zero or one page no dots are drawn, leaving the view empty. removeAllViews above
        // makes a repeated call start fresh.
        if (adapter.getCount() < 2) {
            return;
        }

        for (int i = 0; i < adapter.getCount(); i++) {
            ImageView dotView = new ImageView(getContext());
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            int spacing = getResources().getDimensionPixelSize(R.dimen.dots_indicator_spacing);
            layoutParams.setMargins(spacing, spacing, spacing, spacing);
            dotView.setLayoutParams(layoutParams);
            dotView.setImageResource(R.drawable.white_dot);
            ViewCompat.setElevation(dotView, getResources()
                    .getDimensionPixelSize(R.dimen.dots_indicator_elevation));
            // Every dot starts shrunken; setupWithViewPager then selects the current page's dot.
            setDotSelected(dotView, false);

            addView(dotView);
        }
    }

    public void setDotSelected(ImageView dotView, boolean selected) {
        float scale = 0.7f;
        if (selected) {
            scale = 1f;
        }
        // The scale change is animated rather than applied at once, so switching pages shrinks the
        // old dot and grows the new one together.
        ViewCompat.animate(dotView).scaleX(scale).scaleY(scale);
    }

    public class OnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        private DotsIndicator dotsIndicator;

        public OnPageChangeListener(DotsIndicator dotsIndicator) {
            this.dotsIndicator = dotsIndicator;
        }

        @Override
        public void onPageSelected(int position) {
            if (position > dotsIndicator.getChildCount()) {
                // position out of bounds
                return;
            }
            // Selects the dot whose index equals the page position. With no dots the loop does
            // nothing.
            for (int i = 0; i < dotsIndicator.getChildCount(); i++) {
                setDotSelected((ImageView) dotsIndicator.getChildAt(i), i == position);
            }
        }
    }
}
