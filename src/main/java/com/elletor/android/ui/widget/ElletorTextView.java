/*
 * A text view that applies a font code, set from XML or by setTypeface(int), through
 * TypefaceUtils. It reapplies the font after every setText, so text changes keep the chosen font.
 * Measuring is wrapped so that an IndexOutOfBoundsException from the framework falls back to
 * fixOnMeasure, which rewrites the text and measures again. The measured height then grows when
 * the font's line spacing exceeds the line height.
 */
package com.elletor.android.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.style.MetricAffectingSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.util.TypefaceUtils;

public class ElletorTextView extends AppCompatTextView {
    /**
     * Codes are 1 bold, 2 light, 3 semi-bold, 4 black, and anything else regular.
     */
    private int typeface = 0;

    public ElletorTextView(Context context) {
        super(context);
        setTypeface(null, Typeface.NORMAL);
    }

    public ElletorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.ElletorTextView);
        typeface = attrArray.getInt(0, 0);
        setTypeface(null, Typeface.NORMAL);
        attrArray.recycle();
    }

    public ElletorTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.ElletorTextView);
        typeface = attrArray.getInt(0, 0);
        setTypeface(null, Typeface.NORMAL);
        attrArray.recycle();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        // Reapplies the font after each text change; the setText calls in fixOnMeasure land here
        // too.
        setTypeface(null, Typeface.NORMAL);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // In the layout editor no font is applied, so previews use the platform font.
        if (isInEditMode())return;
        if (style == Typeface.BOLD) {
            TypefaceUtils.getInstance(getContext()).applyBoldTypeface(this);
        }

        if (typeface == 1) {
            TypefaceUtils.getInstance(getContext()).applyBoldTypeface(this);
        } else if (typeface == 2) {
            TypefaceUtils.getInstance(getContext()).applyLightTypeface(this);
        } else if (typeface == 3) {
            TypefaceUtils.getInstance(getContext()).applySemiBoldTypeface(this);
        }else if (typeface == 4) {
            TypefaceUtils.getInstance(getContext()).applyBlackTypeface(this);
        }  else {
            TypefaceUtils.getInstance(getContext()).applyTypeface(this);
        }
    }

    /**
     * Changes the code at runtime and applies it at once.
     */
    public void setTypeface(int typeface) {
        this.typeface = typeface;
        setTypeface(null, Typeface.NORMAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IndexOutOfBoundsException e) {
            fixOnMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        // Font metrics spacing minus line height: for example, spacing of 40 px with a line height
        // of 36 px adds 4 px, while zero or a negative result leaves the size alone.
        int textSpacePadding = getPaint().getFontMetricsInt(null) - getLineHeight();
        if (textSpacePadding > 0) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + textSpacePadding);
        }
    }

    /**
     * Work-around for TextView throwing index out of bounds while measuring:
     * pads metric-affecting spans with spaces and measures again.
     */
    @SuppressLint("WrongCall")
    private void fixOnMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        CharSequence text = getText();
        if (text instanceof SpannedString) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            // Each span's positions are read again after earlier inserts through getSpanStart and
            // getSpanEnd, so the shifted positions are used.
            MetricAffectingSpan[] spans = builder.getSpans(0, text.length(), MetricAffectingSpan.class);
            for (MetricAffectingSpan span : spans) {
                int start = builder.getSpanStart(span);
                // For example, "ab" + span "cd" + "ef" becomes "ab cd ef"; no space goes before a
                // span at index 0 or after one that ends the text.
                if (start > 0 && builder.charAt(start - 1) != ' ') {
                    builder.insert(start, " ");
                }
                int end = builder.getSpanEnd(span);
                if (end < builder.length() && builder.charAt(end) != ' ') {
                    builder.insert(end, " ");
                }
            }
            // The padded text replaces the shown text for good, not only for this measure.
            setText(builder);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Text that isn't a SpannedString is reset as plain text, which drops any spans before
            // measuring again.
            setText(text.toString());
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
