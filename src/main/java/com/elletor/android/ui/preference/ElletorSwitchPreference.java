package com.elletor.android.ui.preference;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;

import com.elletor.android.R;

/**
 * Switch preference in the same row layout as ElletorPreference; the switch goes into the
 * layout's widget frame.
 */
public class ElletorSwitchPreference extends SwitchPreference {

    public ElletorSwitchPreference(Context context) {
        super(context);
        init();
    }

    public ElletorSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ElletorSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Set in every constructor, so inflated and coded instances get the same row layout. That
        // layout must have the widget frame that SwitchPreference fills.
        setLayoutResource(R.layout.preference);
    }

    @Override
    protected void onBindView(View view) {
        // super binds the title, summary and switch. This method only adjusts the divider
        // afterwards.
        super.onBindView(view);

        View preferenceDivider = view.findViewById(R.id.divider);
        // The row layout may have no divider view.
        if (preferenceDivider != null) {
            // As in ElletorPreference: no divider above the first row.
            preferenceDivider.setVisibility(getOrder() == 0 ? View.GONE : View.VISIBLE);
        }
    }
}
