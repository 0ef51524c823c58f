/*
 * A dialog for editing a store's subdomain. The limits and current value come from arguments read
 * in onAttach. After each edit the text is checked against the minimum length, compared with the
 * current subdomain, or sent to a delayed availability lookup through MerchantApiHelper. Results
 * drive a status line, warning icon and spinner, and Save is enabled only for an available name.
 * Answers go into a static cache shared by all instances, which either button clears. Save posts a
 * SubdomainEvent with the typed text on the BusProvider bus.
 */
package com.elletor.android.merchant.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.merchant.api.MerchantApiHelper;
import com.elletor.android.ui.widget.ElletorAlertDialog;
import com.elletor.android.ui.widget.ElletorSpinner;
import com.elletor.android.ui.widget.ElletorTextView;
import com.elletor.android.util.filter.AlphaNumericFilter;

import java.util.Hashtable;

public class SubdomainDialogFragment extends DialogFragment {

    public static final String TAG = SubdomainDialogFragment.class.getSimpleName();

    private static final String STORE_ID = "store_id";
    private static final String SUBDOMAIN = "subdomain";
    private static final String MIN_LENGTH = "min_length";
    private static final String MAX_LENGTH = "max_length";

    /**
     * A queued lookup fires only if the text is still the same after this delay, so fast typing
     * sends one request for the final text.
     */
    private static final long LOOKUP_THRESHOLD = 500; //milliseconds

    /**
     * Static, so answers outlive a single dialog. It maps subdomain text to the availability
     * reply, and Hashtable synchronizes each of its methods.
     */
    private static Hashtable<String, Boolean> cachedLookups = new Hashtable<>();

    private EditText editText;
    private ElletorTextView status;
    private ElletorSpinner spinner;
    private String storeId;
    private String currentSubdomain;
    private ImageView statusImageView;
    private Button positiveButton;
    /**
     * Read from arguments in onAttach. A missing key reads as 0.
     */
    int minLength;
    int maxLength;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Arguments must have been set, as createInstance does. They are read here because
        // onCreateDialog, which runs later, needs the limits and current value.
        Bundle args = getArguments();
        currentSubdomain = args.getString(SUBDOMAIN);
        storeId = args.getString(STORE_ID);
        minLength = args.getInt(MIN_LENGTH);
        maxLength = args.getInt(MAX_LENGTH);
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();
        // The positive button only exists once the dialog is shown, so it is captured here.
        // setSaveButtonEnbaled also fetches it lazily in case a text change comes first.
        positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = getActivity();
        View view = View.inflate(context, R.layout.view_subdomain, null);

        this.editText = (EditText) view.findViewById(R.id.editText);
        this.status = (ElletorTextView) view.findViewById(R.id.txtStatus);
        this.statusImageView = (ImageView) view.findViewById(R.id.imgStatus);
        this.spinner = (ElletorSpinner) view.findViewById(R.id.spinner);

        // The length filter stops input beyond maxLength. AlphaNumericFilter receives the field's
        // current input type.
        editText.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(maxLength),
                new AlphaNumericFilter(editText.getInputType())
        });

        // The text is set before the watcher is attached, so the starting value triggers no check
        // or lookup.
        editText.setText(currentSubdomain);
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable textFieldReturnValue) {
                status.setText("");
                status.setTextColor(Color.BLACK);
                // Example: with minLength 3, typing "ab" disables Save, shows the warning icon and
                // a message naming 3. Typing back the exact current subdomain hides the icon and
                // spinner and enables Save without any lookup.
                if (textFieldReturnValue.toString().length() < minLength) {
                    setSaveButtonEnbaled(false);
                    showStatusImageError();
                    hideLoadingSpinner();

                    status.setText(getString(R.string.store_settings_subdomain_min_length, "" + minLength));
                } else if (textFieldReturnValue.toString().equals(currentSubdomain)) {
                    hideStatusImage();
                    hideLoadingSpinner();

                    setSaveButtonEnbaled(true);
                } else {
                    lookupSubdomain(textFieldReturnValue.toString());
                }
            }
        });

        return new ElletorAlertDialog.Builder(context)
                .setTitle(R.string.store_settings_handle)
                .setView(view)
                .setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Posts the raw field text. The cache is emptied on both buttons so a
                        // later dialog asks the server again.
                        BusProvider.getInstance().post(new SubdomainEvent(editText.getText().toString()));
                        cachedLookups.clear();
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        cachedLookups.clear();
                    }
                })
                .create();
    }

    private void showLoadingSpinner() {
        if (spinner.getVisibility() != View.VISIBLE)
            spinner.setVisibility(View.VISIBLE);
    }

    private void hideLoadingSpinner() {
        spinner.setVisibility(View.GONE);
    }

    private void showStatusImageError() {
        statusImageView.setImageResource(R.drawable.ic_warning_red);
        statusImageView.setVisibility(View.VISIBLE);
    }

    private void hideStatusImage() {
        statusImageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Safe to call before onStart: it fetches the button from the dialog on demand and does
     * nothing while the button is still null.
     */
    private void setSaveButtonEnbaled(boolean b) {
        if (positiveButton == null) {
            AlertDialog dialog = (AlertDialog) getDialog();
            positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        }

        if (positiveButton != null) {
            positiveButton.setEnabled(b);
        }
    }

    private void lookupSubdomain(final String value) {
        status.setText(null);
        // A cached answer is applied at once, with no spinner and no delay.
        if (cachedLookups.containsKey(value)) {
            boolean isAvaliable = cachedLookups.get(value);
            updateStatusText(value, isAvaliable);
        } else {
            // Save stays disabled until an answer for this exact text arrives.
            setSaveButtonEnbaled(false);
            showLoadingSpinner();
            hideStatusImage();

            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Example: typing "shop" then "shops" within 500 ms queues two runnables. The
                    // first finds the text is now "shops" rather than "shop" and sends nothing.
                    if (editText.getText().toString().equals(value)) {
                        MerchantApiHelper.checkSubdomain(editText.getContext(), storeId, value, new MerchantApiHelper.SubdomainCallback() {
                            @Override
                            public void onResponse(String subdomain, boolean isAvaliable) {
                                updateStatusText(subdomain, isAvaliable);
                                // Every answer is cached even if the field has changed meanwhile.
                                // Connection errors are not cached, so retyping the same text
                                // retries the lookup.
                                cachedLookups.put(subdomain, isAvaliable);
                            }

                            @Override
                            public void onConnectionError(String subdomain) {
                                // An error for text no longer in the field is ignored, so it
                                // cannot overwrite a newer status.
                                if (editText.getText().toString().equals(subdomain)) {
                                    status.setText(R.string.alert_no_connection);
                                    hideLoadingSpinner();
                                    showStatusImageError();
                                }
                            }
                        });
                    }

                }
            }, LOOKUP_THRESHOLD);
        }

    }

    private void updateStatusText(String subdomain, boolean isAvaliable) {
        // Any answer for text the field no longer holds leaves the UI untouched.
        if (editText.getText().toString().equals(subdomain)) {
            setSaveButtonEnbaled(isAvaliable);
            status.setText(isAvaliable ? R.string.store_settings_subdomain_valid :
                    R.string.store_settings_subdomain_invalid);
            hideLoadingSpinner();

            if (isAvaliable)
                hideStatusImage();
            else
                showStatusImageError();
        }
    }

    /**
     * Non-static inner class, so each event keeps a reference to the dialog instance that created
     * it.
     */
    public class SubdomainEvent {
        private String subdomain;

        public SubdomainEvent(String subdomain) {
            this.subdomain = subdomain;
        }

        public String getSubdomain() {
            return subdomain;
        }
    }

    public static SubdomainDialogFragment createInstance(String storeId, String currentSubdomain, int minLength, int maxLength) {
        SubdomainDialogFragment subdomainDialog = new SubdomainDialogFragment();
        Bundle args = new Bundle();
        args.putString(STORE_ID, storeId);
        args.putString(SUBDOMAIN, currentSubdomain);
        args.putInt(MIN_LENGTH, minLength);
        args.putInt(MAX_LENGTH, maxLength);
        subdomainDialog.setArguments(args);
        return subdomainDialog;
    }
}
