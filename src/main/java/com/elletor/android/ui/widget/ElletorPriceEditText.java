/*
 * Takes a price in one currency, showing the currency symbol as a drawable at the start of the
 * field and a label while text is present. setCurrency must be called first: it sets the symbol,
 * the input filter and the number format that setPrice and the focus handler depend on. Every edit
 * is parsed through EditTextInputUtil and the normalized string is passed to the Listener. A focus
 * change also rewrites the field in display form.
 */
package com.elletor.android.ui.widget;

import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.elletor.android.R;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.util.EditTextInputUtil;
import com.elletor.android.util.filter.PriceInputFilter;

import io.fabric.sdk.android.Fabric;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class ElletorPriceEditText extends LinearLayout {

    private View container;

    private TextView txtLabel;
    private ElletorEditText txtEdit;

    private Currency currencyInstance;
    private NumberFormat format;

    private Listener listener;

    public void setMarginTop(boolean topMargin) {
        // Sets top padding on the inner container, not a layout margin, and resets the other three
        // sides to zero.
        container.setPadding(0, topMargin ? getResources().getDimensionPixelSize(R.dimen.padding_double) : 0, 0, 0);
    }

    public ElletorPriceEditText(Context context) {
        super(context);
        init();
    }

    public ElletorPriceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ElletorPriceEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_price_edit_text, this);

        container = findViewById(R.id.container);
        txtEdit = (ElletorEditText) findViewById(R.id.txtEdit);
        txtLabel = (TextView) findViewById(R.id.txtLabel);

        // A watcher stored in the tag earlier is removed before the new one is added and stored,
        // so this path leaves only one such watcher attached.
        final TextWatcher oldTextWatcher = (TextWatcher) txtEdit.getTag();
        if (oldTextWatcher != null) {
            txtEdit.removeTextChangedListener(oldTextWatcher);
        }

        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                handleNewInput(s.toString(), false);
            }
        };

        txtEdit.addTextChangedListener(textWatcher);
        txtEdit.setTag(textWatcher);

        txtEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText editText = (EditText) v;
                // Runs on both gaining and losing focus, passing true so the field is rewritten in
                // display form.
                handleNewInput(editText.getText().toString(), true);
            }
        });

        txtEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Posted so focus is cleared after the editor action finishes; clearing it
                    // fires the focus listener, which reformats the text.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            v.clearFocus();
                        }
                    });
                }
                return false;
            }
        });
    }

    private void handleNewInput(String inputText, boolean addCurrencySymbolIfDecimalsAreBeingCut) {
        if (TextUtils.isEmpty(inputText)) {
            txtLabel.setVisibility(INVISIBLE);

            if (listener != null) {
                listener.onEmptyInput(addCurrencySymbolIfDecimalsAreBeingCut);
            }
        } else {
            txtLabel.setVisibility(VISIBLE);
            try {
                // If parsing throws, the exception is swallowed, the listener is not called and
                // the text stays as typed.
                String newNormalizedPrice = EditTextInputUtil.parseInputNumberString(inputText, currencyInstance);
                if (listener != null) {
                    listener.onPriceChanged(newNormalizedPrice);
                }

                if (addCurrencySymbolIfDecimalsAreBeingCut) {
                    // setText fires the text watcher again, which reparses the formatted text with
                    // false, so the rewrite does not repeat.
                    txtEdit.setText(getPriceDisplayString(newNormalizedPrice));
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public void setPrice(String price) {
        if (currencyInstance == null) {
            throw new IllegalStateException("No currency. Are you sure you you called setCurrency before setting the price");
        }

        txtEdit.setText(getPriceDisplayString(price));
    }

    public void setCurrency(String currencyCode) {
        currencyInstance = Currency.getInstance(currencyCode);

        TextDrawable textDrawable = new TextDrawable(currencyInstance.getSymbol(), getResources().getColor(R.color.txt_grey), txtEdit.getTextSize());
        // Width is the symbol's own width; the bottom bound is the label font's ascent from
        // getTopSpace.
        textDrawable.setBounds(0, 0, textDrawable.getIntrinsicWidth(), getTopSpace());

        txtEdit.setCompoundDrawables(textDrawable, null, null, null);
        txtEdit.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.padding_default));

        txtEdit.setFilters(new InputFilter[]{new PriceInputFilter(false, currencyInstance.getDefaultFractionDigits())});

        // The decimal separator follows the supported locale's language, with grouping off and
        // fraction digits fixed to the currency's default; ten with two digits prints as 10.00 or
        // 10,00.
        format = NumberFormat.getNumberInstance(new Locale(LocaleManager.getSupportedLocale().getLanguage()));
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(currencyInstance.getDefaultFractionDigits());
        format.setMaximumFractionDigits(currencyInstance.getDefaultFractionDigits());
    }

    private Paint tmpPaint;

    private int getTopSpace() {
        if (tmpPaint == null) {
            tmpPaint = new Paint();
        }
        tmpPaint.setTypeface(txtLabel.getTypeface());
        tmpPaint.setTextSize(txtLabel.getTextSize());
        // Paint reports ascent as a negative offset above the baseline; it is truncated to int.
        return (int) tmpPaint.ascent();
    }

    public void setHint(String hint) {
        txtEdit.setHint(hint);
        txtLabel.setText(hint);
    }

    private String getPriceDisplayString(String numberString) {
        String displayPrice = null;
        try {
            if (!TextUtils.isEmpty(numberString)) {
                // strip trailing zeros
                BigDecimal strippedNumberString = new BigDecimal(numberString).stripTrailingZeros();
                String withoutComma = strippedNumberString.toPlainString();
                // The digits are read as a count of the currency's smallest unit: "1000" strips to
                // 1E+3, prints plainly as "1000" and, with two fraction digits, becomes 10.00. A
                // value still fractional after stripping, such as "12.5", makes BigInteger throw.
                // The exception is then logged when Fabric is initialised, and null is returned.
                BigDecimal decimal = new BigDecimal(new BigInteger(withoutComma), currencyInstance.getDefaultFractionDigits());
                displayPrice = format.format(decimal);
            }
        } catch (NumberFormatException e) {
            if (Fabric.isInitialized()) {
                Crashlytics.getInstance().core.logException(e);
            }
        }

        return displayPrice;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        txtEdit.setEnabled(enabled);
    }

    public interface Listener {
        void onPriceChanged(String normalizedPrice);

        void onEmptyInput(boolean setValueInInputField);
    }
}
