/*
 * InitialsView variant that changes only the text sizes, using txt_initials_small_2 as the default
 * and txt_initials_small_3 as the smaller size.
 */
package com.elletor.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.elletor.android.R;

public class SmallInitialsView extends InitialsView {

    public SmallInitialsView(Context context) {
        super(context);
    }

    public SmallInitialsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmallInitialsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override public int getDefaultTextSizeResource() {
        return R.dimen.txt_initials_small_2;
    }

    @Override public int getSmallerTextSizeResource() {
        return R.dimen.txt_initials_small_3;
    }
}
