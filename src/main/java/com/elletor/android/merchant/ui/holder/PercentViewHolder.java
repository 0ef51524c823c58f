/*
 * Edits a percentage in a text field and keeps the parsed value in percent, reporting each change
 * to the listener. While focused the field holds a bare number limited to decimals places; on
 * losing focus the value is reformatted with a trailing "%". Text turns red when the value falls
 * outside the inclusive minValue to maxValue range. isValid fails only for a required field that
 * is empty or out of range. Because views are recycled, each bind removes the previous text
 * watcher, kept in the view's tag, before adding its own.
 */
package com.elletor.android.merchant.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.util.filter.DecimalInputFilter;
import com.elletor.android.util.filter.I18nDigitsKeyListener;

import java.text.NumberFormat;

public class PercentViewHolder extends MerchantViewHolder {

    private String hint;
    /**
     * A boxed Double so null can mean the field is empty.
     */
    private Double percent;
    private boolean isRequired;
    private double minValue;
    private double maxValue;
    private int decimals;
    private NumberFormat numberFormat;
    /**
     * Replaced by the locale separator in the constructor.
     */
    private char decimalSeparator = '.'; // Sane default
    private Listener listener;

    public PercentViewHolder(String id, String hint, Double percent, boolean isRequired, double minValue, double maxValue, int decimals, Listener listener) {
        super(id);
        this.hint = hint;
        this.percent = percent;
        this.isRequired = isRequired;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.decimals = decimals;
        this.listener = listener;

        // A default-locale formatter fixed to decimals places, so with 2 decimals 12.5 formats as
        // "12.50".
        this.numberFormat = NumberFormat.getInstance();
        this.numberFormat.setMaximumFractionDigits(decimals);
        this.numberFormat.setMinimumFractionDigits(decimals);
        this.decimalSeparator = I18nDigitsKeyListener.getDecimalSeparator();
    }

    public PercentViewHolder(String hint, Double percent, boolean isRequired, double minValue, double maxValue, int decimals, Listener listener) {
        // The id is only the class name, so every percent row built this way shares one id.
        this(PercentViewHolder.class.getSimpleName(), hint, percent, isRequired, minValue, maxValue, decimals, listener);
    }

    @Override
    public int getViewType() {
        return 113;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.text.setHint(hint);
        // The tag holds the watcher from the previous bind; removing it stops a recycled field
        // from updating an older holder as well.
        TextWatcher oldTextWatcher = (TextWatcher) viewHolder.text.getTag();
        if (oldTextWatcher != null) {
            viewHolder.text.removeTextChangedListener(oldTextWatcher);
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
                // If parsing fails the exception is swallowed and percent keeps its previous
                // value.
                if (!TextUtils.isEmpty(s)) {
                    try {
                        percent = I18nDigitsKeyListener.parseStringAsDouble(s.toString(), decimalSeparator);
                        if (listener != null) {
                            listener.onPercentChanged(percent);
                        }
                        // Recolours the text on every parsed edit, so an out-of-range value shows
                        // red while typing.
                        checkValidPercent(viewHolder.text, percent);
                    } catch (Exception e) {
                        // Do nothing, user is typing
                    }
                } else {
                    // Clearing the field sets percent to null, which makes a required field
                    // invalid.
                    percent = null;
                    if (listener != null) {
                        listener.onEmptyInput();
                    }
                }
            }
        };
        viewHolder.text.addTextChangedListener(textWatcher);
        viewHolder.text.setTag(textWatcher);

        viewHolder.text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText editText = (EditText) v;
                if (hasFocus) {
                    CharSequence t = editText.getText();
                    // Strips the suffix for editing, turning "12.50%" back into "12.50".
                    editText.setText(t.toString().replace("%", ""));
                    editText.setFilters(new InputFilter[]{new DecimalInputFilter(false, decimals)});
                } else {
                    // Filters are removed before the "%" suffix is written back below, since
                    // TextView also runs its filters on setText.
                    editText.setFilters(new InputFilter[0]);
                }

                try {
                    double price = I18nDigitsKeyListener.parseStringAsDouble(editText.getText().toString());
                    final String priceString = numberFormat.format(price);
                    if (!hasFocus) {
                        // On blur the value is reformatted with the suffix: "7.5" with 2 decimals
                        // becomes "7.50%".
                        editText.setText(priceString + "%");
                    }
                    // The colour is checked on both gaining and losing focus.
                    checkValidPercent((EditText) v, price);
                } catch (Exception e) {
                    // Do nothing, user is typing
                }
            }
        });

        viewHolder.text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // clearFocus is posted so it runs after the current editor action completes; the
                // focus listener then adds the "%" suffix.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Remove focus when user presses "Done"
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            v.clearFocus();
                        }
                    });

                    try {
                        double price = I18nDigitsKeyListener.parseStringAsDouble(((EditText) v).getText().toString());
                        final String priceString = numberFormat.format(price);
                        // Writes the formatted number without the suffix.
                        v.setText(priceString);
                    } catch (Exception e) {
                        // Do nothing, user is typing
                    }
                }
                // Returning false lets the default Done handling, such as closing the keyboard,
                // still run.
                return false;
            }
        });

        // Restores the stored value with its suffix; because the watcher is already attached,
        // setting text here also runs it.
        if (percent != null) {
            viewHolder.text.setText(numberFormat.format(percent) + "%");
            checkValidPercent(viewHolder.text, percent);
        } else {
            viewHolder.text.setText(null);
        }

        // The hint turns red only after setDisplayInvalid(true) and while isValid() is false.
        int colorId = R.color.grey_medium;
        if (displayInvalid && !isValid()) {
            colorId = R.color.btn_red;
        }
        int hintColor = holder.itemView.getResources().getColor(colorId);
        viewHolder.text.setHintTextColor(hintColor);
    }

    private void checkValidPercent(EditText editText, double percent) {
        int colorId = R.color.black;

        // The range is inclusive: with min 0 and max 100, 100 stays black and 100.01 turns red.
        if (!isValidValue(percent)) {
            colorId = R.color.btn_red;
        }

        int textColor = editText.getResources().getColor(colorId);
        editText.setTextColor(textColor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_percent_input, parent, false);
        return new ViewHolder(view);
    }

    public boolean isValidValue(double value) {
        return value >= minValue && value <= maxValue;
    }

    @Override
    public boolean isValid() {
        // An optional field is valid whatever it holds, even out of range.
        if (!isRequired) {
            return true;
        } else {
            try {
                // Unboxing a null percent throws a NullPointerException, which is caught, so a
                // required empty field is invalid.
                return isValidValue(this.percent);
            } catch (Exception e) {
                return false;
            }
        }
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {
        EditText text;

        public ViewHolder(View itemView) {
            super(itemView);
            text = (EditText) itemView.findViewById(R.id.editText);
        }
    }

    public interface Listener {
        /**
         * Called with each successfully parsed value, even one out of range.
         */
        void onPercentChanged(double percent);

        void onEmptyInput();
    }
}
