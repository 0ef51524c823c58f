/*
 * A toggle button whose font is chosen by an XML attribute through TypefaceUtils. The attribute
 * constructors apply it, and so does every setTypeface call, which ignores its Typeface argument.
 */
package com.elletor.android.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.elletor.android.R;
import com.elletor.android.util.TypefaceUtils;

public class ElletorToggleButton extends ToggleButton {

    /**
     * Codes are 1 bold, 2 light, 3 semi-bold, and anything else regular; unlike ElletorTextView,
     * this button has no black code.
     */
    private int typeface = 0;

    public ElletorToggleButton(Context context) {
        super(context);
        setTypeface(null, Typeface.NORMAL);
    }

    public ElletorToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.ElletorToggleButton);
        typeface = attrArray.getInt(0, 0);
        setTypeface(null, Typeface.NORMAL);
        attrArray.recycle();
    }

    public ElletorToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.ElletorToggleButton);
        typeface = attrArray.getInt(0, 0);
        setTypeface(null, Typeface.NORMAL);
        attrArray.recycle();
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // Skipped in the layout editor, which leaves the platform font in previews.
        if (isInEditMode())return;

        // A BOLD style applies bold first, yet the attribute branch below still runs afterwards.
        if (style == Typeface.BOLD) {
            TypefaceUtils.getInstance(getContext()).applyBoldTypeface(this);
        }

        if (typeface == 1) {
            TypefaceUtils.getInstance(getContext()).applyBoldTypeface(this);
        } else if (typeface == 2) {
            TypefaceUtils.getInstance(getContext()).applyLightTypeface(this);
        } else if (typeface == 3) {
            TypefaceUtils.getInstance(getContext()).applySemiBoldTypeface(this);
        } else {
            TypefaceUtils.getInstance(getContext()).applyTypeface(this);
        }
    }
}
