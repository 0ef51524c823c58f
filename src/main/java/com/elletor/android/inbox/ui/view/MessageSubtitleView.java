/*
 * Wraps one inflated text view used as a message subtitle, whose setup variants set its text and
 * alignment, and whose multi-line variant also restyles it.
 */
package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elletor.android.R;
import com.elletor.android.ui.widget.ElletorTextView;

public class MessageSubtitleView extends FrameLayout {

    private ElletorTextView textView;

    public MessageSubtitleView(Context context) {
        super(context);
        init();
    }

    public MessageSubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MessageSubtitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_inbox_message_subtitle, this, true);
        textView = (ElletorTextView) findViewById(R.id.txtSubtitle);
    }

    /**
     * LEFT for the left side, RIGHT otherwise.
     */
    public void setup(CharSequence text, boolean ltr) {
        textView.setText(text);
        textView.setGravity(ltr ? Gravity.LEFT : Gravity.RIGHT);
    }

    public void setupCentered(CharSequence text) {
        textView.setText(text);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Allows several lines, sets italic 14sp text, and doubles the vertical padding; for example,
     * a padding_default of 8px gives 8 left and right and 16 top and bottom. The right margin
     * copies the left margin. setup and setupCentered do not undo any of these changes on a reused
     * view.
     */
    public void setupCenteredMultipleLines(CharSequence text) {
        setupCentered(text);

        textView.setSingleLine(false);
        textView.setTypeface(Typeface.ITALIC);
        textView.setTextSize(14f);

        int padding = getResources().getDimensionPixelSize(R.dimen.padding_default);
        textView.setPadding(padding, padding * 2, padding, padding * 2);

        ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams) textView.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin,
                layoutParams.leftMargin, layoutParams.bottomMargin);
    }
}
