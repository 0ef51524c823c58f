/*
 * Binds one editable price row in a RecyclerView: a text field limited by a price input filter, a
 * currency label, and a title line showing the title or, once text is typed, the hint. Typed text,
 * focus changes and the Done key all go through handleNewInput, which parses the text into the
 * price field, reports it to the Listener and refreshes the error on the TextInputLayout. The
 * stored price is read as a whole number of minor units, scaled by the currency's default fraction
 * digits for display and for the AmountValidator check. A field that is not required is always
 * valid.
 */
package com.elletor.android.merchant.ui.holder;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.elletor.android.R;
import com.elletor.android.model.Product;
import com.elletor.android.ui.widget.ElletorTextView;
import com.elletor.android.util.CurrencyUtil;
import com.elletor.android.util.EditTextInputUtil;
import com.elletor.android.util.filter.PriceInputFilter;

import io.fabric.sdk.android.Fabric;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.Currency;

/**
 * RecyclerView's ViewHolder for prices.
 * <p>
 * This class handles showing a product's price editing with a text field.
 */
public class PriceViewHolder extends MerchantViewHolder {

    /**
     * Receives the parsed price string after each accepted input, or a notice when the field is
     * erased.
     */
    public interface Listener {
        void onPriceChanged(String newPrice);

        void onEmptyInput();
    }

    /**
     * Supplies the range check and error text used through isValid and invalidateField.
     */
    public interface AmountValidator {
        /**
         * Implement me if you need custom validation of price
         */
        boolean isValidPrice(BigDecimal price, String currency);
        String getErrorMessage(boolean isRequired, String price);
    }
    
    /**
     * The returned validator keeps only the application context and accepts whatever
     * Product.isValidPrice accepts, ignoring the currency; its error text is the same string
     * whatever the arguments.
     */
    public static AmountValidator createDefaultValidator(Activity activity) {
        final Context applicationContext = activity.getApplicationContext();
        return new AmountValidator() {
            @Override
            public boolean isValidPrice(BigDecimal price, String currency) {
                return Product.isValidPrice(price);
            }

            @Override
            public String getErrorMessage(boolean isRequired, String price) {
                return applicationContext.getString(R.string.price_error_empty);
            }
        };
    }

    protected String title = null;
    private String currency;
    protected String hint;
    protected boolean isRequired;
    /**
     * Read by getPriceDisplayString and isPriceValid as whole minor units: "1234" in a currency
     * with two fraction digits means 12.34. Null when the field is empty.
     */
    protected String price;
    protected final Currency currencyInstance;
    private final NumberFormat currencyFormatter;
    private Listener listener;
    /**
     * onBindViewHolder turns each flag into a margin of padding_double or 0.
     */
    protected boolean marginTop = true;
    protected boolean marginBottom = true;
    private AmountValidator amountValidator;

    public PriceViewHolder(String uniqueId, String title, String hint, String price, String currency, boolean isRequired, AmountValidator amountValidator, Listener listener) {
        super(uniqueId);
        this.title = title;
        this.hint = hint;
        this.price = price;
        this.currency = currency;
        this.isRequired = isRequired;
        this.listener = listener;
        this.amountValidator = amountValidator;

        // Currency.getInstance throws for a code that is not a supported ISO 4217 currency, so
        // construction fails on such a string.
        currencyInstance = Currency.getInstance(currency);
        currencyFormatter = CurrencyUtil.getEditCurrencyFormatter(currencyInstance);
    }

    /**
     * Leaves the title null and marks the field required; like the constructor below, it uses the
     * class's simple name as the id, so rows built this way share one id.
     */
    public PriceViewHolder(String hint, String price, String currency, AmountValidator amountValidator, Listener listener) {
        this(null, hint, price, currency, true, amountValidator, listener);
    }

    public PriceViewHolder(String title, String hint, String price, String currency, boolean isRequired, AmountValidator amountValidator, Listener listener) {
        this(PriceViewHolder.class.getSimpleName(), title, hint, price, currency, isRequired, amountValidator, listener);
    }

    public void setMarginTop(boolean marginTop) {
        this.marginTop = marginTop;
    }

    public void setMarginBottom(boolean marginBottom) {
        this.marginBottom = marginBottom;
    }

    @Override
    public int getViewType() {
        // Distinct from the 110, 111, 112 and 755 used by the other holders alongside.
        return 103;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder baseViewHolder, int position) {
        final PriceViewHolder.ViewHolder viewHolder = (PriceViewHolder.ViewHolder) baseViewHolder;
        // Sets the margins
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) viewHolder.relativeLayout.getLayoutParams();
        int verticalDefaultMargin = baseViewHolder.itemView.getResources().getDimensionPixelSize(R.dimen.padding_double);
        param.bottomMargin = marginBottom ? verticalDefaultMargin : 0;
        param.topMargin = marginTop ? verticalDefaultMargin : 0;

        // Must come before invalidateFloatingHint, which reads the hint back from the text field.
        viewHolder.text.setHint(hint);

        // Shows the title, or the hint once something is typed
        invalidateFloatingHint(viewHolder);

        // Passes the currency's fraction digits to the filter, e.g. 2 for USD and 0 for JPY.
        viewHolder.text.setFilters(new InputFilter[]{new PriceInputFilter(false, currencyInstance.getDefaultFractionDigits())});
        viewHolder.currency.setHint(currency);

        // The recycled EditText keeps the watcher from its last bind in its tag; removing it stops
        // edits from reaching a PriceViewHolder no longer bound to this view.
        TextWatcher oldWatcher = (TextWatcher) viewHolder.text.getTag();
        if (oldWatcher != null) {
            viewHolder.text.removeTextChangedListener(oldWatcher);
        }
        TextWatcher priceWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Passes false so the parsed value is not written back; writing it here would fire
                // this watcher again.
                handleNewInput(viewHolder.inputLayout, viewHolder.text, editable.toString(), false);
                invalidateFloatingHint(viewHolder);
            }
        };
        viewHolder.text.addTextChangedListener(priceWatcher);
        viewHolder.text.setTag(priceWatcher);
        // On gaining or losing focus, reparses and rewrites the text in display form; that rewrite
        // fires the watcher once, which passes false and stops there.
        viewHolder.text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                final EditText editText = (EditText) view;
                handleNewInput(viewHolder.inputLayout, editText, editText.getText().toString(), true);
            }
        });
        viewHolder.text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Clearing focus is posted to run after this event; it then triggers the focus
                    // listener, which reformats the value.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            v.clearFocus();
                        }
                    });
                    EditText editText = (EditText) v;
                    handleNewInput(viewHolder.inputLayout, editText, editText.getText().toString(), false);
                }
                // Returning false also lets the text view run its default handling of the action.
                return false;
            }
        });
        // Setting text after the watcher is attached runs handleNewInput, so each bind reparses
        // the shown price and notifies the listener, or calls onEmptyInput when the text is null.
        if (price != null) {
            viewHolder.text.setText(getPriceDisplayString(this.price));
        } else {
            viewHolder.text.setText(null);
        }
        // displayInvalid is inherited; when set, the error appears on bind without waiting for
        // input.
        if (displayInvalid) {
            invalidateField(viewHolder.inputLayout);
        }
    }

    private void handleNewInput(TextInputLayout inputLayout, EditText editText, String input, boolean shouldShowEditedValue) {

        // A parse failure lands in the catch below, which keeps the previous price and sends no
        // callback.
        if (!TextUtils.isEmpty(input)) {
            try {
                this.price = EditTextInputUtil.parseInputNumberString(input, currencyInstance);
                if (listener != null) {
                    listener.onPriceChanged(price);
                }
                if (shouldShowEditedValue) {
                    // Show the parsed value formatted in the field
                    editText.setText(getPriceDisplayString(price));
                }
                invalidateField(inputLayout);

            } catch (Exception e) {
                // the amount was incorrectly formatted, ignore it
            }
        } else {
            // an erased field means no price
            this.price = null;
            // Erasing clears the price and calls onEmptyInput; the error text is not refreshed on
            // this path.
            if (listener != null) {
                listener.onEmptyInput();
            }
        }
    }

    /**
     * Example with two fraction digits: "1200" strips to 1.2E+3, prints plain as "1200" and
     * becomes 12.00 for the formatter. A string with a fractional part, such as "12.5", fails in
     * BigInteger, is logged when Fabric is running, and yields null.
     */
    private String getPriceDisplayString(String priceString) {

        String price = null;
        try {
            price = new BigDecimal(priceString).stripTrailingZeros().toPlainString();
            BigDecimal number = new BigDecimal(new BigInteger(price), currencyInstance.getDefaultFractionDigits());
            price = currencyFormatter.format(number);
        } catch (NumberFormatException e) {
            if(Fabric.isInitialized()) {
                Crashlytics.getInstance().core.logException(e);
            }
            price = null;
        }
        return price;
    }

    protected boolean isPriceValid() {
        if (TextUtils.isEmpty(price)) {
            return false; // invalid if not set
        }
        // Example: price "1234" with two fraction digits gives 12.34 to the validator; a
        // non-integer string throws here, which isValid turns into false.
        BigDecimal priceInt = new BigDecimal(new BigInteger(price), currencyInstance.getDefaultFractionDigits());

        return amountValidator.isValidPrice(priceInt, currency);
    }

    /**
     * If not valid, show error on field
     */
    protected void invalidateField(TextInputLayout inputLayout) {
        // Clears any earlier error first so a now-valid value drops it; an error shows only if the
        // validator gives a non-empty message.
        inputLayout.setError(null);
        inputLayout.setErrorEnabled(false);

        if (!isValid()) {
            String message = amountValidator.getErrorMessage(isRequired, price);
            if (!TextUtils.isEmpty(message)) {
                inputLayout.setError(message);
                inputLayout.setErrorEnabled(true);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_edit_price, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public boolean isValid() {

        // We have a valid price if it's required AND if the price is valid
        // OR not required
        if (!isRequired) {
            // A required field must hold a price the validator accepts; any exception during that
            // check counts as invalid.
            return true;
        }
        try {
            return isPriceValid();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Looks up the row's views once per inflated layout.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {

        ElletorTextView currency;
        EditText text;
        TextInputLayout inputLayout;
        ElletorTextView txtTitle;
        RelativeLayout relativeLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            currency = (ElletorTextView) itemView.findViewById(R.id.txtCurrency);
            text = (EditText) itemView.findViewById(R.id.editText);
            inputLayout = (TextInputLayout) itemView.findViewById(R.id.inputLayout);
            txtTitle = (ElletorTextView) itemView.findViewById(R.id.txtTitle);
            relativeLayout = (RelativeLayout) itemView.findViewById(R.id.relativeLayout);
        }
    }

    /**
     * A set title always shows; otherwise the hint shows above the field only while the trimmed
     * text is non-empty, so "  " hides it and "5" shows it. INVISIBLE keeps the title's space so
     * the field does not shift.
     */
    private void invalidateFloatingHint(ViewHolder viewHolder) {
        String hint = viewHolder.text.getHint().toString();
        int inputLength = viewHolder.text.getText().toString().trim().length();

        if (!TextUtils.isEmpty(title)) {
            viewHolder.txtTitle.setVisibility(View.VISIBLE);
            viewHolder.txtTitle.setText(title);
        } else if (!TextUtils.isEmpty(hint) && inputLength > 0) {
            viewHolder.txtTitle.setVisibility(View.VISIBLE);
            viewHolder.txtTitle.setText(hint);
        } else {
            viewHolder.txtTitle.setVisibility(View.INVISIBLE);
        }
    }
}
