/*
 * A switch whose font comes from an XML attribute through TypefaceUtils rather than from the
 * Typeface argument: 1 selects bold, 2 selects light and anything else selects regular. The two
 * attribute constructors read the code and apply it at once.
 */
package com.elletor.android.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import com.elletor.android.R;
import com.elletor.android.util.TypefaceUtils;

public class ElletorSwitch extends SwitchCompat {

    private int typeface;

    public ElletorSwitch(Context context) {
        super(context);
    }

    public ElletorSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface(context, attrs);
    }

    public ElletorSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface(context, attrs);
    }

    private void initTypeface(Context context, AttributeSet attrs) {
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.ElletorSwitch);
        // Reads the first styleable attribute, defaulting to 0, which means regular.
        typeface = attrArray.getInt(0, 0);
        setTypeface(null, Typeface.NORMAL);
        attrArray.recycle();
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // Requesting BOLD applies bold first, but the attribute branch below still runs afterwards
        // on each call.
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
