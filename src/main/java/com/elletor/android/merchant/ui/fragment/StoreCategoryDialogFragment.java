/*
 * Edit-text dialog for a store category that accepts any non-empty text, with input capped at 128
 * characters by a length filter. createInstance passes the id, title and initial value through the
 * base class's createArgs.
 */
package com.elletor.android.merchant.ui.fragment;

import android.text.InputFilter;
import android.text.TextUtils;

import com.elletor.android.ui.fragment.ElletorEditTextDialogFragment;

public class StoreCategoryDialogFragment extends ElletorEditTextDialogFragment {

    @Override
    public boolean isValid(String text) {
        return !TextUtils.isEmpty(text);
    }

    @Override
    public InputFilter[] getFilters() {
        return new InputFilter[]{new InputFilter.LengthFilter(128)};
    }

    public static StoreCategoryDialogFragment createInstance(
            String id, String title, String value) {

        StoreCategoryDialogFragment dialogFragment = new StoreCategoryDialogFragment();
        dialogFragment.setArguments(createArgs(id, title, value));
        return dialogFragment;
    }
}
