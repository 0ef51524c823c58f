/*
 * Full-size, slightly translucent overlay that catches clicks meant for whatever lies beneath it.
 * Each caught click is posted as a BlockingClicked event on the shared bus from BusProvider, so
 * subscribers can react without holding a reference to the view.
 */
package com.elletor.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elletor.android.R;
import com.elletor.android.api.BusProvider;

public class BlockingOverlayView extends FrameLayout implements View.OnClickListener {

    public static final float ALPHA = 0.9f;

    public BlockingOverlayView(Context context) {
        this(context, null);
    }

    public BlockingOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlockingOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.view_blocking_overlay, this);

        // At 0.9 alpha the covered content stays faintly visible.
        setAlpha(ALPHA);
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // click blocker
        findViewById(R.id.viewBlockingOverlay).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // A new event object is posted per click. It carries no data, so subscribers only learn
        // that a click happened.
        BusProvider.getInstance().post(new BlockingClicked());
    }

    // EVENTS

    public class BlockingClicked {

    }
}
