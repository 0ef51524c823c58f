package com.elletor.android.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view as high as it is wide.
 */
public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super runs first, so the width honours the spec and the drawable.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height spec is ignored. The square can grow taller than the parent allows.
        int size = getMeasuredWidth();
        setMeasuredDimension(size, size);
    }

    /**
     * The side of the square from the last measure; 0 before the first one.
     */
    public int getMeasuredSquare() {
        return getMeasuredWidth();
    }
}
