/*
 * Shows an edit text whose background can be faded in or out while its padding grows or shrinks,
 * driven by Rebound springs from a SpringSystem created per instance. currentAlpha is both the
 * background alpha and the animation state: 0 means hidden, 255 means shown, and any value between
 * means a spring is still running. In that last case a new animate call retries itself after 500
 * ms without animation. Editing ends by moving focus onto a separate dummy view, and every focus
 * change reapplies the alpha, dimmed when unfocused. Text and focus changes are reported to one
 * Listener.
 */
package com.elletor.android.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.elletor.android.R;
import com.elletor.android.util.ImageUtil;

public class ElletorEditTextToggle extends RelativeLayout implements TextWatcher,
        View.OnFocusChangeListener, TextView.OnEditorActionListener {

    /**
     * During the fade-in, vertical padding is the horizontal padding times this factor; the
     * non-animated paths and the fade-out use equal padding on all sides.
     */
    private static final float VERTICAL_PADDING = 1.5F;
    /**
     * Multiplies the background alpha while the edit text lacks focus, so a full 255 becomes 191.
     */
    private static final float NON_FOCUS_ALPHA = 0.75F;
    private static final float FOCUS_ALPHA = 1.0F;

    private SpringSystem springSystem;
    private ElletorEditText editText;
    /**
     * previousPadding is the last padding an animation applied, so each spring update can only
     * grow it (fade-in) or shrink it (fade-out).
     */
    private int previousPadding, currentAlpha;
    private View dummyFocus;

    public interface Listener {
        public void textDidChange(ElletorEditTextToggle editTextToggle, String newValue);

        public void focusChanged(ElletorEditTextToggle editTextToggle, boolean hasFocus);
    }

    public interface AnimationCallback {

        public void onUpdate(double value);

        public void onDone(ElletorEditTextToggle editTextToggle);
    }

    private String identifier;
    private Listener listener;

    public ElletorEditTextToggle(Context context) {
        super(context);
        init();
    }

    public ElletorEditTextToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ElletorEditTextToggle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.elletor_edit_text_toggle, this, true);

        dummyFocus = findViewById(R.id.dummyFocus);
        editText = (ElletorEditText) findViewById(R.id.editText);

        editText.addTextChangedListener(this);
        editText.setVisibility(View.VISIBLE);
        editText.setOnFocusChangeListener(this);
        editText.setOnEditorActionListener(this);

        springSystem = SpringSystem.create();

        // Starts in the hidden state, so the first animateInBackground call proceeds rather than
        // retrying.
        currentAlpha = 0;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (listener != null) {
            listener.textDidChange(this, editable.toString());
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only focus changes of the inner edit text reach the listener, but the alpha is refreshed
        // for any view this is registered on.
        if (view == editText && listener != null) {
            listener.focusChanged(this, hasFocus);
        }

        updateAlpha();
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            setEditing(false);
        }
        // Returning false leaves the action unconsumed, so the framework's default handling still
        // runs after focus has moved.
        return false;
    }

    public void setEditing(boolean editing) {
        if (editing) {
            editText.requestFocus();
        } else {
            dummyFocus.requestFocus();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public ElletorEditText getEditText() {
        return editText;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void applyStyleOf(TextView textView) {
        float textSize = textView.getTextSize();
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        editText.setTextColor(textView.getCurrentTextColor());
        editText.setTypeface(textView.getTypeface());
        editText.setHintTextColor(ImageUtil.getColorWithAlpha(textView.getCurrentTextColor(), (float) 0.75));
    }

    @SuppressWarnings("deprecation")
    private void updateAlpha() {

        // Without a background there is nothing to fade, but currentAlpha is still kept for the
        // state checks in the animate methods.
        if (editText.getBackground() != null) {
            float focusMultiplier = editText.hasFocus() ? FOCUS_ALPHA : NON_FOCUS_ALPHA;
            editText.getBackground().setAlpha((int) (currentAlpha * focusMultiplier));
        }
    }

    public void setMaxLengthAndLines(int maxLength, int maxLines) {
        editText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(maxLength)
        });

        editText.setMaxLines(maxLines);
    }

    private static final int ANIMATION_MAX = 255;
    private static final int ANIMATION_MIN = 0;

    public void animateInBackground(final boolean animated, final int backgroundResource, final AnimationCallback callback) {

        // Already fully shown: returns without calling the callback, unlike the hidden case in
        // animateOutBackground.
        if (currentAlpha == ANIMATION_MAX) return;

        final float first;

        if (currentAlpha > ANIMATION_MIN) {

            // an animation is still running; retry later
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Once the running spring settles, the retry either finds the background
                    // already shown or jumps straight to shown without animating.
                    animateInBackground(false, backgroundResource, callback);
                }
            };
            postDelayed(runnable, 500);


            return;
        }

        editText.setBackgroundResource(backgroundResource);

        first = getResources().getDimension(R.dimen.edit_toggle_padding);

        if (!animated) {

            previousPadding = (int) first;
            currentAlpha = ANIMATION_MAX;

            editText.setPadding(previousPadding, previousPadding, previousPadding, previousPadding);
            updateAlpha();

            if (callback != null) {
                callback.onDone(this);
            }

            return;
        }

        // Set to 1 rather than 0 so concurrent calls see an animation in progress and retry.
        currentAlpha = ANIMATION_MIN + 1;
        previousPadding = 0;

        Spring spring = springSystem.createSpring();
        // Tension 32 and friction 8 in Origami units; the spring moves toward the end value of 1
        // set below, and each update maps its value onto alpha and padding.
        spring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(32, 8));

        editText.setPadding(0, 0, 0, 0);
        updateAlpha();
        editText.requestLayout();

        final float finalFirst = first;
        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {

                double val = spring.getCurrentValue();

                // The spring value maps linearly onto alpha, capped at 255, so 0.5 gives 127. Only
                // increases are applied, so alpha never drops if the value falls back.
                int alpha = (int) Math.min(ANIMATION_MAX, val * ANIMATION_MAX);
                if (alpha > currentAlpha) {
                    currentAlpha = alpha;
                    updateAlpha();

                    if (callback != null) {
                        callback.onUpdate(val);
                    }
                }

                // With a 20 px padding dimension and a value of 0.5, horizontal padding is 10 and
                // vertical 15. Only larger values are applied, so any value above 1 the spring
                // reaches is kept.
                int newPadding = (int) (finalFirst * val);
                if (newPadding > previousPadding) {
                    previousPadding = newPadding;
                    editText.setPadding(previousPadding, (int) (previousPadding * VERTICAL_PADDING), previousPadding, (int) (previousPadding * VERTICAL_PADDING));
                }
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                spring.destroy();

                // Marks the shown state so later animateInBackground calls return at once and
                // animateOutBackground calls proceed.
                currentAlpha = ANIMATION_MAX;

                if (callback != null) {
                    callback.onDone(ElletorEditTextToggle.this);
                }
            }
        });

        spring.setEndValue(1);
    }

    public void animateOutBackground(final boolean animated, final AnimationCallback callback) {

        if (currentAlpha == ANIMATION_MIN) {
            if (callback != null) {
                callback.onDone(this);
            }

            return;
        }

        // A value strictly between 0 and 255 means a spring is running; the retry is non-animated.
        if (currentAlpha < ANIMATION_MAX) {
            // an animation is still running; retry later
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    animateOutBackground(false, callback);
                }
            };
            postDelayed(runnable, 500);

            return;
        }

        if (!animated) {

            currentAlpha = ANIMATION_MIN;
            previousPadding = 0;
            editText.setPadding(previousPadding, previousPadding, previousPadding, previousPadding);
            updateAlpha();

            if (callback != null) {
                callback.onDone(this);
            }

            return;
        }

        // 254 marks the fade-out as running, so concurrent calls see an in-between value and
        // retry.
        currentAlpha = ANIMATION_MAX - 1;

        final float first = getResources().getDimension(R.dimen.edit_toggle_padding);

        previousPadding = (int) first;

        Spring spring = springSystem.createSpring();
        spring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(32, 8));

        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {

                double val = spring.getCurrentValue();

                // Alpha falls as the value rises, floored at 1 so the state reads as running until
                // the spring rests; 0.4 gives 153. Only decreases are applied.
                int alpha = (int) Math.max(ANIMATION_MIN + 1, (1 - val) * ANIMATION_MAX);
                if (alpha < currentAlpha) {
                    currentAlpha = alpha;

                    if (callback != null) {
                        callback.onUpdate(val);
                    }
                }

                // Padding shrinks from the full dimension toward zero, equal on all sides, and
                // only ever decreases.
                int newPadding = (int) ((1 - val) * first);
                if (newPadding < previousPadding) {
                    previousPadding = newPadding;
                    editText.setPadding(previousPadding, previousPadding, previousPadding, previousPadding);
                }

                updateAlpha();
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                spring.destroy();
                currentAlpha = ANIMATION_MIN;
                previousPadding = 0;

                if (callback != null) {
                    callback.onDone(ElletorEditTextToggle.this);
                }
            }
        });

        spring.setEndValue(1);
    }
}
