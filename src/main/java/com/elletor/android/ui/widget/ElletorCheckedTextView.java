/*
 * Checked text view whose font follows a typeface code from the ElletorTextView attributes and is
 * re-applied after each text change. Unlike the button and the checkbox, a BOLD style here
 * replaces the code's face instead of running before it. BOLD gives bold; otherwise code 1 is
 * bold, 2 light, 3 semibold, and any other value regular.
 */
package com.elletor.android.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.util.TypefaceUtils;

public class ElletorCheckedTextView extends AppCompatCheckedTextView {
    private int typeface;

    /**
     * Reads no attributes, so typeface keeps 0, the regular face.
     */
    public ElletorCheckedTextView(Context context) {
        super(context);
    }

    public ElletorCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.ElletorTextView);
        typeface = attrArray.getInt(0, 0);
        setTypeface(null, 0);
        attrArray.recycle();
    }

    public ElletorCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.ElletorTextView);
        typeface = attrArray.getInt(0, 0);
        setTypeface(null, 0);
        attrArray.recycle();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);

        // Re-applies the face after every text change so new text keeps the custom font.
        setTypeface(null, 0);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // Because of the else-if chain, BOLD with code 2 gives bold only; the light branch is
        // never reached.
        if (style == Typeface.BOLD) {
            TypefaceUtils.getInstance(getContext()).applyBoldTypeface(this);
        } else if (typeface == 1) {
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
