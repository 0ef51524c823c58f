package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.elletor.android.R;

/**
 * Arrow of an expandable panel: it points up while the panel can be expanded and turns to point
 * down once it is.
 */
public class ExpandView extends AppCompatImageView {

    /**
     * In milliseconds.
     */
    private static final int ROTATION_DURATION = 200;

    public ExpandView(Context context) {
        super(context);
        init();
    }

    public ExpandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setImageResource(R.drawable.ic_expand_less_grey600_24dp);
    }

    public void setExpanded(boolean expanded) {
        // Rotation is absolute, 180 degrees when expanded and 0 otherwise, so repeated calls with
        // the same state leave the arrow where it is.
        animate().rotation(expanded ? 180f : 0f).setDuration(ROTATION_DURATION);
    }
}
