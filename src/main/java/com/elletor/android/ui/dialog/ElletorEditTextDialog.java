/*
 * Builds and shows a themed dialog holding one text field, a subtitle, a character counter and two
 * buttons, and reports the result to a Listener. Builder gathers optional settings with defaults,
 * fills in save and cancel titles when none are given, and calls the static show. show applies
 * filters and the length cap, attaches button handlers, and shows the dialog. It then attaches a
 * text watcher and inserts the default value, which runs validation and the counter once before
 * the user types. Each button's boolean result decides whether the dialog stays open.
 */
package com.elletor.android.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.ui.widget.ElletorAlertDialog;
import com.elletor.android.util.KeyboardUtil;

import java.util.Arrays;

public class ElletorEditTextDialog extends ElletorAlertDialog {

    protected ElletorEditTextDialog(Context context) {
        super(context, R.style.Dialog);
    }

    /**
     * Returns the dialog already showing; the caller uses the return value to dismiss it later,
     * for example from onPositiveClick.
     */
    public static ElletorEditTextDialog show(Context context, String title, String defaultValue, String subtitle, String hint, String positiveButtonTitle,
            final ColorStateList positiveButtonColor, String negativeButtonTitle, final ColorStateList negativeButtonColor,
            final InputFilter[] filters, int rawInputType, final Listener listener, final int maxLimit) {

        View view = View.inflate(context, R.layout.dialog_edittext, null);
        final EditText editText = (EditText) view.findViewById(R.id.editText);
        final TextView limit = ((TextView) view.findViewById(R.id.txtLimit));
        // The counter keeps its layout space but is hidden when there is no cap (maxLimit 0 or
        // below).
        limit.setVisibility((maxLimit>0) ? View.VISIBLE : View.INVISIBLE);
        editText.setRawInputType(rawInputType);
        editText.setHint(hint);

        // The length cap is appended after any caller filters instead of replacing them: two
        // filters and maxLimit 50 give a three-element array whose last entry is LengthFilter(50).
        // If both are absent, the field keeps its default filters.
        if ( filters != null  && maxLimit > 0 ) {
            InputFilter[] sums = Arrays.copyOf(filters, filters.length + 1);
            sums[filters.length] = new InputFilter.LengthFilter(maxLimit);
            editText.setFilters( sums);
        }
        else if ( filters != null ) {
            editText.setFilters( filters);
        }
        else if ( maxLimit > 0 ) {
            editText.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(maxLimit) });
        }

        final ElletorEditTextDialog elletorEditTextDialog = new ElletorEditTextDialog(context);
        elletorEditTextDialog.setTitle(title);
        elletorEditTextDialog.setView(view);

        TextView subtitleTextView = (TextView) view.findViewById(R.id.txtSubtitle);
        subtitleTextView.setText(subtitle);

        // These handlers belong to the dialog's built-in button wiring; the onShow code below
        // replaces them on the actual button views once the buttons exist.
        elletorEditTextDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onPositiveClick(elletorEditTextDialog, editText.getText().toString());
                }
            }
        });
        elletorEditTextDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onNegativeClick(editText.getText().toString());
                }
            }
        });

        elletorEditTextDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                KeyboardUtil.showKeyboard(editText);

                // The buttons can only be fetched here, after the dialog has been shown. Setting a
                // new View.OnClickListener replaces the listener passed to setButton, so dismissal
                // is decided only by the code below.
                Button buttonPositive = elletorEditTextDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (positiveButtonColor != null) {
                    buttonPositive.setTextColor(positiveButtonColor);
                }
                buttonPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With a null listener the dialog is never dismissed by this button.
                        // Otherwise it closes only when onPositiveClick returns false.
                        if (listener == null || listener.onPositiveClick(elletorEditTextDialog, editText.getText().toString())) {
                            // Keep the dialog open unless the listener returns false
                            return;
                        }
                        elletorEditTextDialog.dismiss();
                    }
                });

                Button buttonNegative = elletorEditTextDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (negativeButtonColor != null) {
                    buttonNegative.setTextColor(negativeButtonColor);
                }
                buttonNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same rule for the negative button: it closes only when onNegativeClick
                        // returns false.
                        if (listener == null || listener.onNegativeClick(editText.getText().toString())) {
                            // Keep the dialog open unless the listener returns false
                            return;
                        }
                        elletorEditTextDialog.dismiss();
                    }
                });

            }
        });

        elletorEditTextDialog.show();

        // Fetched after show(), because the button does not exist before then. The watcher below
        // uses it to enable or disable saving.
        final Button button = elletorEditTextDialog.getButton(ElletorEditTextDialog.BUTTON_POSITIVE);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    // Runs on every edit, including the setText of the default value, so the
                    // initial enabled state reflects isValid of that value. With no listener the
                    // button keeps its enabled state.
                    button.setEnabled(listener.isValid(s.toString()));
                }
                int lenght = s.toString().length();
                // Counter text is "length / cap", for example 5 characters with cap 20 shows "5 /
                // 20". It is also written when the cap is 0, but then the view is invisible.
                limit.setText( lenght + " / " + maxLimit);
            }
        });

        // Called after the watcher is attached on purpose, so validation and the counter run for
        // the default value. The cursor is then moved to the end of that text.
        editText.setText(defaultValue);
        editText.setSelection(editText.getText().length());

        return elletorEditTextDialog;
    }

    /**
     * Fluent holder for show's arguments; unset text fields default to empty strings, and the
     * colors, listener and filters default to null.
     */
    public static class Builder {

        private String title = "";
        private String defaultValue = "";
        private String subtitle = "";
        private String hint= "";
        private String positiveButtonTitle = null;
        private ColorStateList positiveButtonColor = null;
        private String negativeButtonTitle = null;
        private ColorStateList negativeButtonColor = null;
        private Listener listener = null;
        /**
         * Plain text input unless the caller overrides it.
         */
        private int rawInputType = InputType.TYPE_CLASS_TEXT;
        /**
         * 0 means no length cap and a hidden counter.
         */
        private int maxLimit = 0;
        private InputFilter[] filter = null;

        public Builder() {
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder setHint(String hint) {
            this.hint = hint;
            return this;
        }

        public Builder setPositiveButtonTitle(String positiveButtonTitle) {
            this.positiveButtonTitle = positiveButtonTitle;
            return this;
        }

        public Builder setPositiveButtonColor(ColorStateList positiveButtonColor) {
            this.positiveButtonColor = positiveButtonColor;
            return this;
        }

        public Builder setNegativeButtonTitle(String negativeButtonTitle) {
            this.negativeButtonTitle = negativeButtonTitle;
            return this;
        }

        public Builder setNegativeButtonColor(ColorStateList negativeButtonColor) {
            this.negativeButtonColor = negativeButtonColor;
            return this;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setRawInputType(int rawInputType) {
            this.rawInputType = rawInputType;
            return this;
        }

        public Builder setMaxLimit(int maxLimit) {
            this.maxLimit = maxLimit;
            return this;
        }

        public Builder setFilter( InputFilter[] filter ) {
            this.filter = filter;
            return this;
        }

        public ElletorEditTextDialog show(Context context) {
            // Empty or null titles fall back to the save and cancel strings, so both buttons
            // always get a label.
            if (TextUtils.isEmpty(positiveButtonTitle)) {
                positiveButtonTitle = context.getString(R.string.action_save);
            }
            if (TextUtils.isEmpty(negativeButtonTitle)) {
                negativeButtonTitle = context.getString(R.string.action_cancel);
            }

            return ElletorEditTextDialog.show(context, title, defaultValue, subtitle, hint, positiveButtonTitle, positiveButtonColor, negativeButtonTitle, negativeButtonColor, filter, rawInputType,
                    listener, maxLimit);
        }
    }

    /**
     * Callbacks for the dialog; the boolean returned by both click methods decides dismissal,
     * where true keeps the dialog open and false closes it.
     */
    public interface Listener {

        boolean onPositiveClick(ElletorEditTextDialog dialog, String s);

        boolean onNegativeClick(String s);

        /**
         * Called after each text change; its result enables or disables the positive button.
         */
        boolean isValid(String s);
    }
}
