/*
 * Shows a title and value pair from an inflated layout: every constructor looks up the two text
 * views, and setup fills both.
 */
package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elletor.android.R;

public class PromotionCountView extends FrameLayout {
    private TextView txtTitle;
    private TextView txtValue;

    public PromotionCountView(Context context) {
        super(context);
        init();
    }

    public PromotionCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PromotionCountView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.view_inbox_promotion_count, this, true);

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtValue = (TextView) findViewById(R.id.txtValue);
    }

    /**
     * Both texts are replaced each time, and passing null leaves that text view empty.
     */
    public void setup(String title, String value) {
        txtTitle.setText(title);
        txtValue.setText(value);
    }
}
