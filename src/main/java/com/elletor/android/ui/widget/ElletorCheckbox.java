/*
 * Checkbox whose label font comes from a typeface code read from the first ElletorCheckbox
 * attribute. Every setTypeface call applies bold first when style is Typeface.BOLD, then applies
 * the face for the code. Code 1 is bold, 2 light, and any other value, including 3, regular.
 */
package com.elletor.android.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.elletor.android.R;
import com.elletor.android.util.TypefaceUtils;

public class ElletorCheckbox extends AppCompatCheckBox {
    private int typeface;

    /**
     * Reads no attributes and applies no face itself, so typeface stays 0, the regular face.
     */
    public ElletorCheckbox(Context context) {
        super(context);
    }

    public ElletorCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface(context, attrs);
    }

    public ElletorCheckbox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface(context, attrs);
    }

    private void initTypeface(Context context, AttributeSet attrs) {
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.ElletorCheckbox);
        typeface = attrArray.getInt(0, 0);
        // The Typeface argument is ignored, and style 0 leaves the choice to the code alone.
        setTypeface(null, 0);
        attrArray.recycle();
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        if (style == Typeface.BOLD) {
            TypefaceUtils.getInstance(getContext()).applyBoldTypeface(this);
        }

        if (typeface == 1) {
            TypefaceUtils.getInstance(getContext()).applyBoldTypeface(this);
        } else if (typeface == 2) {
            TypefaceUtils.getInstance(getContext()).applyLightTypeface(this);
        } else {
            TypefaceUtils.getInstance(getContext()).applyTypeface(this);
        }
    }
}
