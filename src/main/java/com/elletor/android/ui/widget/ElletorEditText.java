/*
 * Text field with the same typeface mapping as the autocomplete field, light by default. It also
 * has a hook that reports the back key before the input method handles it. A caller registers one
 * Listener through setListener, and onKeyPreIme notifies it and then lets normal back handling
 * continue.
 */
package com.elletor.android.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.elletor.android.R;
import com.elletor.android.util.TypefaceUtils;

public class ElletorEditText extends AppCompatEditText {

    /**
     * 2 is the light face, which the plain-context constructor keeps.
     */
    private int typeface  = 2;
    private Listener listener;

    public ElletorEditText(Context context) {
        super(context);

        setTypeface(null, 0);
    }

    public ElletorEditText(Context context, AttributeSet attrs){
        super(context, attrs);

        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.ElletorEditText);
        // A missing attribute also falls back to 2, light.
        typeface = attrArray.getInt(0, 2);
        setTypeface(null, 0);
        attrArray.recycle();
    }

    public ElletorEditText(Context context, AttributeSet attrs, int defStyleAttr){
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

    /**
     * Only one listener is held; a new call replaces it, and null stops notifications.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back is seen here before the keyboard consumes it. The event action is not checked, so
        // one press notifies the listener for both key down and key up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && listener != null) {
            listener.onElletorEditTextBackPressed();
        }

        // Always passes the event on, so the listener cannot stop the default back handling.
        return super.onKeyPreIme(keyCode, event);
    }

    public static interface Listener {
        public void onElletorEditTextBackPressed();
    }
}
