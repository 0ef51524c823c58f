/*
 * Page dots for a step-by-step flow that reuse DotsIndicator and change only how a dot looks: the
 * selected dot gets the blue drawable and the others get the grey one.
 */
package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elletor.android.R;
import com.elletor.android.ui.view.DotsIndicator;

public class WizardDotsIndicator extends DotsIndicator {

    public WizardDotsIndicator(Context context) {
        super(context);
    }


    public WizardDotsIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public WizardDotsIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void setDotSelected(ImageView dot, boolean selected) {
        dot.setImageResource(selected ? R.drawable.dot_blue : R.drawable.dot_grey);
    }
}
