/*
 * A text-entry dialog for a zip code that accepts any non-empty text and asks the keyboard for
 * capital letters. createInstance packs id, title, value and subtitle into arguments through the
 * base class.
 */
package com.elletor.android.merchant.ui.dialog;

import android.text.InputType;
import android.text.TextUtils;

import com.elletor.android.ui.fragment.ElletorEditTextDialogFragment;

public class ZipCodeDialogFragment extends ElletorEditTextDialogFragment {
    @Override
    public boolean isValid(String value) {
        // Null or empty text is rejected, while whitespace-only text passes.
        return !TextUtils.isEmpty(value);
    }

    public static ZipCodeDialogFragment createInstance(String id, String title, String value, String subtitle) {
        ZipCodeDialogFragment dialogFragment = new ZipCodeDialogFragment();
        dialogFragment.setArguments(createArgs(id, title, value, subtitle));
        return dialogFragment;
    }

    @Override
    public int getRawInputType() {
        return InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
    }
}
