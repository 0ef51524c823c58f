/*
 * Placeholder view that switches between a black spinner while loading and a message with an
 * optional icon once loading ends. The loading flag and the icon resource together decide every
 * child's visibility. Both setters reapply that rule, so they can be called in any order.
 */
package com.elletor.android.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.ui.widget.ElletorSpinner;

public class EmptyView extends RelativeLayout {

    private final ElletorSpinner spinner;
    /**
     * Starts true, so a freshly inflated view shows the spinner until setLoading(false) is called.
     */
    private boolean loading = true;

    private TextView txtEmpty;
    private ImageView imgIcon;
    /**
     * -1 means no icon. The image shows only when an icon is set and loading is false.
     */
    private int iconResource = -1;

    public EmptyView(Context context) {
        this(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.view_empty, this);

        txtEmpty = (TextView) findViewById(R.id.txtEmpty);
        imgIcon = (ImageView) findViewById(R.id.imgIcon);
        spinner = (ElletorSpinner) findViewById(R.id.spinner);
        spinner.setColor(Color.BLACK);

        setLoading(loading);
    }

    public void setText(String string) {
        txtEmpty.setText(string);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;

        txtEmpty.setVisibility(loading ? GONE : VISIBLE);
        imgIcon.setVisibility(!loading && iconResource != -1 ? VISIBLE : GONE);
        spinner.setVisibility(loading ? VISIBLE : GONE);
    }

    public void setIconResource(int iconResource) {
        this.iconResource = iconResource;

        // Passing -1 leaves the previous image in place but hides it.
        if (iconResource != -1) {
            imgIcon.setImageResource(iconResource);
        }

        imgIcon.setVisibility(!loading && iconResource != -1 ? VISIBLE : GONE);
    }
}
