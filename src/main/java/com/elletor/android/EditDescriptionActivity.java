package com.elletor.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elletor.android.util.ToolbarUtil;

/**
 * Edits one free text. Save returns RESULT_OK with the text under "description"; leaving any other
 * way returns RESULT_CANCELED.
 */
public class EditDescriptionActivity extends AppCompatActivity {

    private static final String DESCRIPTION = "description";
    private static final String TOOLTIP = "tooltip";
    private static final String HINT = "hint";
    private static final String MAX_LENGTH = "max_length";
    private static final String TITLE = "title";

    protected EditText editText;

    public static Intent createInstance(Context context, String description, String tooltip) {
        return createInstance(context, description, null, tooltip, null, 0);
    }

    /**
     * hint, tooltip and title may be null; a maxLength of 0 or less sets no limit.
     */
    public static Intent createInstance(Context context, String description, String hint, String tooltip,
                                        String title, int maxLength) {
        Intent intent = new Intent(context, EditDescriptionActivity.class);
        intent.putExtra(DESCRIPTION, description);
        intent.putExtra(HINT, hint);
        intent.putExtra(TOOLTIP, tooltip);
        intent.putExtra(TITLE, title);
        intent.putExtra(MAX_LENGTH, maxLength);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_edit_description);

        String title = getIntent().getStringExtra(TITLE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, title != null ? title : getString(R.string.label_edit_description));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);

        TextView txtTooltip = (TextView) findViewById(R.id.txtTooltip);
        String tooltip = getIntent().getStringExtra(TOOLTIP);
        txtTooltip.setText(tooltip);
        txtTooltip.setVisibility(TextUtils.isEmpty(tooltip) ? View.GONE : View.VISIBLE);

        editText = (EditText) findViewById(R.id.editText);
        editText.setHint(getIntent().getStringExtra(HINT));
        int maxLength = getIntent().getIntExtra(MAX_LENGTH, 0);
        if (maxLength > 0) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        // The restored view state already holds the text being edited.
        if (savedInstanceState == null) {
            editText.setText(getIntent().getStringExtra(DESCRIPTION));
            editText.setSelection(editText.getText().length());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.action_save) {
            savePressed();
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    protected void savePressed() {
        Intent data = new Intent();
        data.putExtra(DESCRIPTION, editText.getText().toString());
        setResult(RESULT_OK, data);
        finish();
    }
}
