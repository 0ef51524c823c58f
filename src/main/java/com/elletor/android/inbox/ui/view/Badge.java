package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import com.elletor.android.R;
import com.elletor.android.ui.widget.ElletorTextView;

/**
 * Counter in a pill, e.g. unread messages. Style 1 is the highlighted red, style 0 the quiet grey
 * used for muted channels and for order counts.
 */
public class Badge extends ElletorTextView {

    private static final int STYLE_QUIET = 0;
    private static final int STYLE_HIGHLIGHTED = 1;

    private GradientDrawable background;

    public Badge(Context context) {
        super(context);
        init();
    }

    public Badge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Badge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The corner radius is 100dp in pixels, e.g. 300px at density 3.
        background = new GradientDrawable();
        // Larger than any badge, so the ends are always fully round.
        background.setCornerRadius(getResources().getDisplayMetrics().density * 100);
        setBackgroundDrawable(background);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        // Badges start highlighted until setBadgeStyle says otherwise.
        setBadgeStyle(STYLE_HIGHLIGHTED);
    }

    public void setBadgeStyle(int style) {
        // Any style other than 0 gets the highlighted red.
        int color = style == STYLE_QUIET ? R.color.grey_medium : R.color.btn_red;
        // The same background drawable is recoloured in place, so no new one needs to be set.
        background.setColor(getResources().getColor(color));
    }
}
