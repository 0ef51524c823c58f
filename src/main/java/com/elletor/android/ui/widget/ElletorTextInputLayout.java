/*
 * A TextInputLayout with an error setter that can also switch the error area on or off after a
 * short delay.
 */
package com.elletor.android.ui.widget;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;

public class ElletorTextInputLayout extends TextInputLayout {
    private static final int ANIMATION_DURATION = 200;

    public ElletorTextInputLayout(Context context) {
        super(context);
    }

    public ElletorTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ElletorTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setError(CharSequence error, boolean forceRedrawBounds) {
        // TextUtils.equals treats two nulls as equal, so repeating the same error, or null, does
        // nothing.
        if (!TextUtils.equals(error, getError())) {
            super.setError(error);

            if (forceRedrawBounds) {
                // The value is captured now: setError("Required", true) enables the area 200 ms
                // later on an animation frame, and setError(null, true) disables it.
                final boolean enabled = !TextUtils.isEmpty(error);
                ViewCompat.postOnAnimationDelayed(this, new Runnable() {
                    @Override
                    public void run() {
                        setErrorEnabled(enabled);
                    }
                }, ANIMATION_DURATION);
            }
        }
    }
}
