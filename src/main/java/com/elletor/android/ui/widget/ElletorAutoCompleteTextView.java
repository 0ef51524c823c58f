/*
 * Autocomplete text field whose font comes from a stored typeface code instead of the usual
 * typeface arguments. The code is read from the first ElletorEditText attribute. Every setTypeface
 * call maps it through the TypefaceUtils singleton: 0 is regular, 1 bold, 3 semibold, and any
 * other value light.
 */
package com.elletor.android.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

import com.elletor.android.R;
import com.elletor.android.util.TypefaceUtils;

public class ElletorAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    /**
     * Starts as 2, the light face, which the plain-context constructor keeps.
     */
    private int typeface  = 2;

    public ElletorAutoCompleteTextView(Context context) {
        super(context);

        // The override ignores both arguments; the call only applies the face for the current
        // code.
        setTypeface(null, 0);
    }

    public ElletorAutoCompleteTextView(Context context, AttributeSet attrs){
        super(context, attrs);

        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.ElletorEditText);
        // Index 0 is the first attribute of the ElletorEditText styleable, defaulting to light.
        typeface = attrArray.getInt(0, 2);
        // Re-applies the face once the attribute is read. A setTypeface call made from inside the
        // super constructor would have seen 0, because field initializers and this assignment run
        // only after super returns.
        setTypeface(null, 0);
        attrArray.recycle();
    }

    public ElletorAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);

        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.ElletorEditText);
        typeface = attrArray.getInt(0, 2);
        setTypeface(null, 0);
        attrArray.recycle();
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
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
