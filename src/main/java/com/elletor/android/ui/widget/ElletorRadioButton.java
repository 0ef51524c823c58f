/*
 * A radio button whose font comes from an XML attribute through TypefaceUtils rather than from the
 * Typeface argument: 1 gives bold, 2 gives light and anything else gives regular. The attribute
 * constructors read the code and apply it at once.
 */
package com.elletor.android.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.elletor.android.R;
import com.elletor.android.util.TypefaceUtils;

public class ElletorRadioButton extends AppCompatRadioButton {

    private int typeface;

    public ElletorRadioButton(Context context) {
        super(context);
    }

    public ElletorRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface(context, attrs);
    }

    public ElletorRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface(context, attrs);
    }

    private void initTypeface(Context context, AttributeSet attrs) {
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.ElletorRadioButton);
        // Reads the first attribute of the styleable, defaulting to 0, which means regular.
        typeface = attrArray.getInt(0, 0);
        setTypeface(null, Typeface.NORMAL);
        attrArray.recycle();
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // A BOLD style request applies bold first, and the attribute branch below still runs on
        // every call.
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
