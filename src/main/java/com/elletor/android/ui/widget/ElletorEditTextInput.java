/*
 * Wraps a single edit text in a field that adds a caption, a subtitle, a character counter and a
 * show/hide toggle for password text. The child views are looked up once in init. After that,
 * focus changes and every text edit recompute which of them are visible. The counter shows only
 * when a positive limit is set and the field is focused, the caption whenever text is present, and
 * the toggle only for non-empty password-variation input. After each edit the registered Listener
 * receives the full text.
 */
package com.elletor.android.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.elletor.android.R;

public class ElletorEditTextInput extends LinearLayout implements TextWatcher {

    private ElletorEditText editText;
    private ElletorToggleButton btnShow;
    private ElletorTextView limit, caption, subtitle;

    private Listener listener;
    /**
     * Stays -1 until setMaxLimit is called; the focus handler only reveals the counter for values
     * above zero, so the default keeps it hidden.
     */
    private int maxLimit = -1;

    public ElletorEditTextInput(Context context) {
        super(context);
        init();
    }

    public ElletorEditTextInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ElletorEditTextInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.elletor_edit_text_input, this, true);

        editText = (ElletorEditText) findViewById(R.id.editText);
        caption = (ElletorTextView) findViewById(R.id.txtCaption);
        subtitle = (ElletorTextView) findViewById(R.id.txtSubtitle);
        limit = (ElletorTextView) findViewById(R.id.txtLimit);
        btnShow = (ElletorToggleButton) findViewById(R.id.btnShow);

        limit.setVisibility(View.INVISIBLE);
        editText.addTextChangedListener(this);

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (maxLimit > 0) {
                    limit.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
                }
                updateCaptionVisibility(hasFocus);
                updateShowToggleVisibility(hasFocus);
            }
        });

        btnShow.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Captured before the transformation method is swapped and restored afterwards so
                // the caret stays where it was; checked means masked, unchecked means plain text.
                int start = editText.getSelectionStart();
                if (btnShow.isChecked()) {
                    editText.setTransformationMethod(new PasswordTransformationMethod());
                } else {
                    editText.setTransformationMethod(null);
                }
                editText.setSelection(start);
            }
        });

        // Brings the child views in line with the initial empty, unfocused state; the counter text
        // reads "0 / -1" here but is invisible.
        updateLimitText();
        updateCaptionVisibility(false);
        updateShowToggleVisibility(false);
    }

    private void updateCaptionVisibility(boolean hasFocus) {
        // Depends only on whether text is present; the hasFocus argument is not consulted.
        int visibility = editText.getText().length() > 0 ? View.VISIBLE : View.INVISIBLE;
        caption.setVisibility(visibility);
    }

    private void updateShowToggleVisibility(boolean hasFocus) {
        // Only an input type whose variation is TYPE_TEXT_VARIATION_PASSWORD shows the toggle. Any
        // other variation keeps it GONE.
        int visibility = hasFocus && editText.getText().length() > 0 && (editText.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD
                ? VISIBLE : GONE;
        btnShow.setVisibility(visibility);
    }

    private void updateLimitText() {
        int length = editText.getText().length();
        // For example, 12 characters with a limit of 40 gives "12 / 40".
        limit.setText(length + " / " + maxLimit);
    }

    public void setMaxLimit(int maxLimit) {
        this.maxLimit = maxLimit;
        // Replaces every existing filter with one LengthFilter, so filters set earlier on the
        // inner edit text are dropped.
        editText.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(maxLimit)
        });
        updateLimitText();
    }

    @SuppressWarnings("deprecation")
    public void setTextSize(int dimen) {
        // The argument is a dimension resource id, resolved to whole pixels and applied in pixel
        // units so no further scaling happens.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(dimen));
    }

    public void setCaptionText(String text) {
        caption.setText(text);
        // The same string serves as the caption shown when text is present and as the hint inside
        // the empty field.
        editText.setHint(text);
    }

    public void setEditTextText(String text) {
        editText.setText(text);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setHintTextColor(int color) {
        editText.setHintTextColor(color);
    }

    public void setInputType(int type) {
        editText.setInputType(type);
        // After a change to the password variation, masking is reapplied to match the toggle's
        // checked state, using the same mapping as the click handler.
        if ((editText.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            if (btnShow.isChecked()) {
                editText.setTransformationMethod(new PasswordTransformationMethod());
            } else {
                editText.setTransformationMethod(null);
            }
        }
    }

    public void setSubtitle(CharSequence subtitle) {
        this.subtitle.setText(subtitle);
    }

    public void setError(String errorMessage) {
        editText.setError(errorMessage);
    }

    public void setError(String errorMessage, Drawable drawable) {
        editText.setError(errorMessage, drawable);
    }

    public String getText() {
        return editText.getText().toString();
    }

    public ElletorEditText getEditText() {
        return editText;
    }

    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return editText.requestFocus(direction, previouslyFocusedRect);
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateLimitText();
        // Passes true for focus whatever the real focus state, so a non-empty password field shows
        // the toggle after any text change, including one made through setEditTextText.
        updateCaptionVisibility(true);
        updateShowToggleVisibility(true);
        if (listener != null)
            listener.onTextChanged(this, s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editText.setEnabled(enabled);
    }

    public interface Listener {
        void onTextChanged(ElletorEditTextInput input, String text);
    }

}
