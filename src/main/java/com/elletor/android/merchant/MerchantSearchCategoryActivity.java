/*
 * Category search screen that pre-fills the search box with an optional initial query and passes
 * that query to a CategorySearchFragment. When a screen it started returns OK under request code
 * 131, the returned data goes straight back to this screen's caller and this screen closes.
 */
package com.elletor.android.merchant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.elletor.android.SearchActivity;
import com.elletor.android.merchant.ui.fragment.CategorySearchFragment;
import com.elletor.android.ui.fragment.SearchFragment;

public class MerchantSearchCategoryActivity extends SearchActivity {
    private static final String INIT_QUERY = "INIT_QUERY";

    public static Intent createInstance(Context context, String initQuery) {
        Intent intent = new Intent(context, MerchantSearchCategoryActivity.class);
        intent.putExtra(INIT_QUERY, initQuery);
        return intent;
    }

    @Override
    public SearchFragment createFragment() {
        String initQuery = getIntent().getStringExtra(INIT_QUERY);
        return CategorySearchFragment.newInstance(initQuery);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String initQuery = getIntent().getStringExtra(INIT_QUERY);
        // A null or empty query leaves the field untouched. Otherwise the cursor moves to the end
        // of the text, for example after all 5 characters of a 5-letter query.
        if (!TextUtils.isEmpty(initQuery)) {
            editText.setText(initQuery);
            editText.setSelection(editText.getText().length());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 131 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
