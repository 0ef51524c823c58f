/*
 * Compound view showing a title over a summary with a divider, inflated from its own layout into
 * this FrameLayout by every constructor through init. Callers set the texts, colours, divider
 * visibility and selectability through the public setters, which rely on the child views found in
 * init.
 */
package com.elletor.android.tracking.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elletor.android.R;

public class TitleSummaryTextsView extends FrameLayout {
    private TextView txtTitle;
    private TextView txtSummary;
    private View divider;

    public TitleSummaryTextsView(Context context) {
        super(context);
        init();
    }

    public TitleSummaryTextsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TitleSummaryTextsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_title_summary_texts, this, true);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtSummary = (TextView) findViewById(R.id.txtSummary);
        divider = findViewById(R.id.divider);
    }

    public void setTitle(int resId) {
        txtTitle.setText(resId);
    }

    public void setTitle(CharSequence title) {
        txtTitle.setText(title);
    }

    public void setSummary(CharSequence summary) {
        txtSummary.setText(summary);
    }

    private void setDividerColor(int color) {
        divider.setBackgroundColor(color);
    }

    /**
     * The title takes secondary while the summary and divider both take main, so the mainColor
     * passed by TrackingCardViewHolder lands on the summary and divider.
     */
    public void setColors(int main, int secondary) {
        txtTitle.setTextColor(secondary);
        txtSummary.setTextColor(main);
        setDividerColor(main);
    }

    public void setDividerVisible(boolean visible) {
        divider.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Applies to both texts, so the title and summary are always selectable or not together.
     */
    public void setTextIsSelectable(boolean selectable) {
        txtTitle.setTextIsSelectable(selectable);
        txtSummary.setTextIsSelectable(selectable);
    }
}
