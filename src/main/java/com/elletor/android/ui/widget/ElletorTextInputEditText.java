/*
 * A text input field whose font is picked by an XML attribute through TypefaceUtils and defaults
 * to light. The Typeface and style arguments never change which font is chosen.
 */
package com.elletor.android.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;

import com.elletor.android.R;
import com.elletor.android.util.TypefaceUtils;

public class ElletorTextInputEditText extends TextInputEditText {
    /**
     * 2 means light, and it stays in place when no attribute is given or when the context-only
     * constructor is used.
     */
    private int typeface = 2;

    public ElletorTextInputEditText(Context context) {
        super(context);
        setTypeface(null, Typeface.NORMAL);
    }

    public ElletorTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.ElletorEditText);
        typeface = attrArray.getInt(0, 2);
        setTypeface(null, Typeface.NORMAL);
        attrArray.recycle();
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // 0 is regular, 1 bold and 3 semi-bold; 2 and any unknown code fall through to light.
        if (typeface == 0) {
            TypefaceUtils.getInstance(getContext()).applyTypeface(this);
        } else if (typeface == 1) {
            TypefaceUtils.getInstance(getContext()).applyBoldTypeface(this);
        } else if (typeface == 3) {
            TypefaceUtils.getInstance(getContext()).applySemiBoldTypeface(this);
        } else {
            TypefaceUtils.getInstance(getContext()).applyLightTypeface(this);
        }
    }
}
