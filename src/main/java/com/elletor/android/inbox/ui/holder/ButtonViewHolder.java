/*
 * Wraps a single button row of a RecyclerView list: the constructor looks the button up once, and
 * bind refills it each time the row is shown.
 */
package com.elletor.android.inbox.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elletor.android.R;
import com.elletor.android.ui.widget.ElletorButton;

public class ButtonViewHolder extends RecyclerView.ViewHolder {

    public static final int VIEW_TYPE = 3;

    ElletorButton button;

    public ButtonViewHolder(View itemView) {
        super(itemView);
        button = (ElletorButton) itemView.findViewById(R.id.button);
    }

    /**
     * Sets all four properties on every call, so a recycled row keeps nothing from its last use;
     * the tag lets one shared click listener tell rows apart.
     */
    public void bind(CharSequence text, boolean enableButton, Object tag, View.OnClickListener clickListener) {
        button.setText(text);
        button.setTag(tag);
        button.setOnClickListener(clickListener);
        button.setEnabled(enableButton);
    }
}
