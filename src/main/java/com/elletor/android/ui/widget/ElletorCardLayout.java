/*
 * Vertical card made of an inflated top piece, a white inner content column and an inflated bottom
 * piece. The addView override redirects every other child into the content column, including
 * children declared inside the card in XML. Callers can therefore add views to the card as if it
 * were the column.
 */
package com.elletor.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elletor.android.R;

public class ElletorCardLayout extends LinearLayout {
    private View top;
    private View bottom;
    private LinearLayout content;

    public ElletorCardLayout(Context context) {
        super(context);
        init(context, null);
    }

    public ElletorCardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ElletorCardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);

        // Inflated with attachToRoot false so init can add the three pieces itself in a fixed
        // order.
        top = LayoutInflater.from(context).inflate(R.layout.card_top, this, false);

        // Built from the card's own attribute set, so the same XML attributes are also read by the
        // inner column. It must exist before any other child is added, or addView would hit a null
        // column.
        content = new LinearLayout(context, attrs);
        content.setOrientation(VERTICAL);
        // Opaque white in ARGB.
        content.setBackgroundColor(0xFFFFFFFF);

        bottom = LayoutInflater.from(context).inflate(R.layout.card_bottom, this, false);

        addView(top);
        addView(content);
        addView(bottom);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // We add views to the internal card linear layout
        if (child == top || child == bottom || child == content) {
            // The card's own three parts go to the outer layout; routing them into content would
            // nest content inside itself.
            super.addView(child, index, params);
        } else {
            // Index and params here refer to positions inside the content column, not the card.
            content.addView(child, index, params);
        }
    }
}
