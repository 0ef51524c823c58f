/*
 * An email version of the text-edit dialog: it keeps the parent's argument handling and save
 * event, accepts only non-empty input that passes the email check, and asks for an email keyboard.
 */
package com.elletor.android.ui.fragment;

import android.text.InputType;
import android.text.TextUtils;

import com.elletor.android.util.CredentialUtil;

/**
 *         Shows a simple email dialog
 */

public class ElletorEmailDialogFragment extends ElletorEditTextDialogFragment {

    @Override
    public boolean isValid(String currentInput) {
        // Null or empty input fails before CredentialUtil is called.
        return !TextUtils.isEmpty(currentInput) && CredentialUtil.isEmailValid(currentInput);
    }

    /**
     * Uses the four-argument createArgs, so the stored limit is 0.
     */
    public static ElletorEmailDialogFragment createInstance(String id, String title, String value, String subtitle) {
        final ElletorEmailDialogFragment fragment = new ElletorEmailDialogFragment();
        fragment.setArguments(createArgs(id, title, value, subtitle));
        return fragment;
    }

    @Override
    public int getRawInputType() {
        // The flags are combined with OR: the text class plus the email-address variation.
        return InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;
    }
}
