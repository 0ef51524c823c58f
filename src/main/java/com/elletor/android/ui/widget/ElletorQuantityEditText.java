/*
 * A quantity input that switches between an "unlimited" display and a digits-only field. It
 * reports each change to a Listener as a count, as UNLIMITED (-1) or as INVALID (-2). Callers
 * construct it, may call setMinQty, and then call setup with the starting value and the listener.
 * setup wires both buttons, the input filters, a text watcher and keyboard handling. The field
 * number holds only the value from setup or from the last button press, and setupUnlimitedState
 * redraws the child views from it. Typed values go straight to the listener and are never stored
 * in number.
 */
package com.elletor.android.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.util.KeyboardUtil;
import com.elletor.android.util.filter.ValueRangeInputFilter;

public class ElletorQuantityEditText extends LinearLayout {
    /**
     * The two sentinels share the int range with real counts, and any negative number is shown as
     * empty text.
     */
    public static final int UNLIMITED = -1;
    public static final int INVALID = -2;

    private EditText txtUnlimited;
    private EditText editNumber;
    private Button btnSwitch;
    private Button btnEdit;
    private TextView txtSubtitle;

    private int number;
    private int minQty = 0;
    private Listener listener;

    public ElletorQuantityEditText(Context context) {
        super(context);
        init();
    }

    public ElletorQuantityEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ElletorQuantityEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The value is only read when setup installs the range filter, so it must be called before
     * setup to take effect.
     */
    public void setMinQty(int minQty) {
        this.minQty = minQty;
    }

    /**
     * Child views come from the quantity_edit_text layout; all three constructors call this, so
     * the fields are set before setup or setSubtitle runs.
     */
    private void init() {
        inflate(getContext(), R.layout.quantity_edit_text, this);
        txtUnlimited = (EditText) findViewById(R.id.txtUnlimited);
        editNumber = (EditText) findViewById(R.id.editNumber);
        btnSwitch = (Button) findViewById(R.id.btnSwitch);
        btnEdit = (Button) findViewById(R.id.btnEdit);
        txtSubtitle = (TextView) findViewById(R.id.txtSubtitle);
    }

    public void setup(int value, Listener l) {
        this.number = value;
        this.listener = l;

        // On a repeated setup the previous watcher is still attached at this point, so this text
        // reset reaches it and, through the shared fields, the new listener.
        setupUnlimitedState(false);

        // Toggles between UNLIMITED and INVALID, and from any count it goes to UNLIMITED. The
        // listener hears the new value before the views change; switching to INVALID clears the
        // text, which makes the watcher report INVALID a second time.
        btnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (number == UNLIMITED) {
                    number = INVALID;
                } else {
                    number = UNLIMITED;
                }
                if (listener != null) {
                    listener.onValueChanged(ElletorQuantityEditText.this, number);
                }

                setupUnlimitedState(true);
            }
        });
        // Only leaves the unlimited state; in any other state this button is hidden and a click
        // does nothing.
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (number == UNLIMITED) {
                    number = INVALID;
                    if (listener != null) {
                        listener.onValueChanged(ElletorQuantityEditText.this, number);
                    }

                    setupUnlimitedState(true);
                }
            }
        });
        // Accepts digits only, with no sign or decimal point, so parsing below can fail only on
        // empty text. The range filter gets minQty and Short.MAX_VALUE (32767) as its bounds.
        editNumber.setFilters(new InputFilter[] {new DigitsKeyListener(false, false),
                new ValueRangeInputFilter(minQty, Short.MAX_VALUE) });

        // The view's tag holds the active watcher, so a second setup removes it instead of
        // stacking a duplicate.
        TextWatcher oldTextWatcher = (TextWatcher) editNumber.getTag();
        if (oldTextWatcher != null) {
            editNumber.removeTextChangedListener(oldTextWatcher);
        }
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Cleared text while unlimited is the display state rather than user input, so
                // nothing is reported.
                if (s.length() == 0 && number == UNLIMITED) {
                    return;
                }

                try {
                    // For example, typing "12" reports 12, and deleting the last digit parses ""
                    // and reports INVALID.
                    int qty = Integer.parseInt(s.toString());
                    if (listener != null) {
                        listener.onValueChanged(ElletorQuantityEditText.this, qty);
                    }
                } catch (NumberFormatException e) {
                    if (listener != null) {
                        listener.onValueChanged(ElletorQuantityEditText.this, INVALID);
                    }
                }
            }
        };
        editNumber.setTag(textWatcher);
        editNumber.addTextChangedListener(textWatcher);
        editNumber.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The keyboard follows focus, so the requestFocus in setupUnlimitedState also
                // opens it.
                if (hasFocus) {
                    KeyboardUtil.showKeyboard(v.getContext(), v);
                } else {
                    KeyboardUtil.hideKeyboard(v.getContext(), v);
                }
            }
        });
    }

    /**
     * An empty or null subtitle hides the view instead of leaving a blank line.
     */
    public void setSubtitle(CharSequence subtitle) {
        txtSubtitle.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        txtSubtitle.setText(subtitle);
    }

    private void setupUnlimitedState(boolean requestFocus) {
        // Only counts of zero or more are shown as text; both sentinels clear the field.
        if (number >= 0) {
            editNumber.setText(String.valueOf(number));
        } else {
            editNumber.setText(null);
        }
        if (number == UNLIMITED) {
            editNumber.setVisibility(GONE);
            txtUnlimited.setVisibility(VISIBLE);
            btnEdit.setVisibility(VISIBLE);
        } else {
            editNumber.setVisibility(VISIBLE);
            txtUnlimited.setVisibility(GONE);
            btnEdit.setVisibility(GONE);

            if (requestFocus) {
                editNumber.requestFocus();
            }

            // Puts the cursor after the last digit, for example at position 2 for "12".
            editNumber.setSelection(editNumber.getText().length());
        }
    }

    public interface Listener {
        void onValueChanged(ElletorQuantityEditText view, int number);
    }
}
