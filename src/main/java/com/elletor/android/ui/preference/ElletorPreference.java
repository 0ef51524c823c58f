/*
 * Preference that forces the app's own row layout in every constructor and, on each bind, hides
 * that layout's divider when the preference's order is 0 and shows it for any other order.
 */
package com.elletor.android.ui.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.elletor.android.R;

public class ElletorPreference extends Preference {

    public ElletorPreference(Context context) {
        super(context);
        init();
    }

    public ElletorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ElletorPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Set after the super constructor runs, so every instance uses this layout regardless of
        // the constructor called.
        setLayoutResource(R.layout.preference);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        View preferenceDivider = view.findViewById(R.id.divider);
        // Layouts without a divider are tolerated, and visibility is reset on every bind rather
        // than assumed.
        if (preferenceDivider != null) {
            preferenceDivider.setVisibility(getOrder() == 0 ? View.GONE : View.VISIBLE);
        }
    }
}
