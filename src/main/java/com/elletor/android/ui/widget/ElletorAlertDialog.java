/*
 * Builds alert dialogs whose title, message and button labels carry the app's custom typeface
 * through spans. The Builder wraps each title or message in a SpannableString with a TypefaceSpan
 * before handing it to the support AlertDialog.Builder. Its create() attaches a show listener that
 * restyles the positive, negative and neutral buttons once the dialog is on screen. The dialog and
 * builder constructors that take only a context use the R.style.Dialog theme.
 */
package com.elletor.android.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.widget.Button;

import com.elletor.android.R;
import com.elletor.android.util.TypefaceSpan;

public class ElletorAlertDialog extends AlertDialog {
    protected ElletorAlertDialog(Context context) {
        super(context, R.style.Dialog);
    }

    public ElletorAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    protected ElletorAlertDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context, R.style.Dialog);
        }

        public Builder(Context context, int theme) {
            super(context, theme);
        }

        @Override
        public Builder setTitle(int titleId) {
            // Resolves the string and goes through the CharSequence overload, so resource titles
            // get the typeface span too.
            return setTitle(getContext().getResources().getString(titleId));
        }

        @Override
        public Builder setTitle(CharSequence title) {
            Builder builder;
            // A null title becomes an empty string instead of being wrapped, since SpannableString
            // needs a non-null source.
            if (title != null) {
                SpannableString title1 = new SpannableString(title);
                title1.setSpan(new TypefaceSpan(getContext()), 0, title1.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // super.setTitle returns this same builder, so the cast to Builder holds and calls
                // can keep chaining.
                builder = (Builder) super.setTitle(title1);
            } else {
                builder = (Builder) super.setTitle("");
            }
            return builder;
        }

        @Override
        public Builder setMessage(int messageId) {
            return setMessage(getContext().getResources().getString(messageId));
        }

        /**
         * Variant for a resource message with a chosen typeface and text appearance. Both spans
         * cover the whole string, and the text appearance span is attached second.
         */
        public Builder setMessage(int messageId, int textAppearanceResId, int typefaceResId) {
            SpannableString errorMessage = new SpannableString(getContext().getResources().getString(messageId));
            errorMessage.setSpan(new TypefaceSpan(getContext(), typefaceResId), 0, errorMessage.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            errorMessage.setSpan(new TextAppearanceSpan(getContext(), textAppearanceResId), 0, errorMessage.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return (Builder) super.setMessage(errorMessage);
        }

        @Override
        public Builder setMessage(CharSequence message) {
            // Expects a non-null message, since it is wrapped directly in a SpannableString with
            // no null branch.
            SpannableString message1 = new SpannableString(message);
            message1.setSpan(new TypefaceSpan(getContext()), 0, message1.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return (Builder) super.setMessage(message1);
        }

        @Override
        public AlertDialog show() {
            // Goes through the create() override so the button restyling listener is attached
            // before the dialog shows.
            AlertDialog alert = create();
            alert.show();
            return alert;
        }

        @Override
        public AlertDialog create() {
            final AlertDialog alertDialog = super.create();

            // Dialog buttons are built when the dialog is first shown, so their labels are
            // restyled in the show callback instead of here.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    setButtonsTypeface(alertDialog);
                }
            });

            return alertDialog;
        }

        /**
         * Each label is copied into a new SpannableString with a whole-length TypefaceSpan and set
         * back on the button; a null from getButton is skipped.
         */
        private void setButtonsTypeface(AlertDialog alertDialog) {
            Button button;
            SpannableString text;

            button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                text = new SpannableString(button.getText());
                text.setSpan(new TypefaceSpan(getContext()), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                button.setText(text);
            }

            button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (button != null) {
                text = new SpannableString(button.getText());
                text.setSpan(new TypefaceSpan(getContext()), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                button.setText(text);
            }

            button = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (button != null) {
                text = new SpannableString(button.getText());
                text.setSpan(new TypefaceSpan(getContext()), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                button.setText(text);
            }
        }
    }
}
