/*
 * Button whose font is picked from a typeface code set in XML or through setTypeface(int). Outside
 * the layout editor, each setTypeface call maps the code through TypefaceUtils: 1 is bold, 2
 * light, 3 semibold, and any other value regular. A style of Typeface.BOLD triggers the bold face
 * first. setTextColors builds a two-state colour list for pressed and unpressed text.
 */
package com.elletor.android.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.elletor.android.R;
import com.elletor.android.util.TypefaceUtils;

public class ElletorButton extends AppCompatButton {
    private int typeface = 0;

    public ElletorButton(Context context) {
        super(context);
        setTypeface(null, 0);
    }

    public ElletorButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.ElletorButton);
        typeface = attrArray.getInt(0, 0);
        setTypeface(null, 0);
        attrArray.recycle();
    }

    public ElletorButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.ElletorButton);
        typeface = attrArray.getInt(0, 0);
        setTypeface(null, 0);
        attrArray.recycle();
    }

    /**
     * Lets code change the face after creation; the new code takes effect at once.
     */
    public void setTypeface(int nTypeface) {
        typeface = nTypeface;
        setTypeface(null, 0);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // Skipped in the layout editor preview, so the framework font stays as it is there.
        if (!isInEditMode()) {
            // Runs before the code branch below, so the branch's face is applied last. With style
            // BOLD and code 2, bold is applied and then light.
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

    /**
     * A leading minus on a state means that state must be absent. The first matching row wins, so
     * unpressed text uses normal and pressed text uses pressed.
     */
    public void setTextColors(int normal, int pressed) {
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_pressed },
                new int[] { android.R.attr.state_pressed }
        };

        int[] color = new int[] { normal, pressed };

        setTextColor(new ColorStateList(states, color));
    }
}
