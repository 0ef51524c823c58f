/*
 * Shows a yellow loading spinner inflated from view_loading. Each bind hides the spinner and then
 * makes it visible again 500 ms later.
 */
package com.elletor.android.ui.holder;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.R;
import com.elletor.android.ui.widget.ElletorSpinner;

/**
 * A view holder showing a loading spinner that appears after a short delay.
 */
public class LoadingViewHolder extends RecyclerView.ViewHolder {

    public static final int TYPE_ID = 1785;

    private final ElletorSpinner spinner;


    public LoadingViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_loading, parent, false));
        spinner = (ElletorSpinner) itemView.findViewById(R.id.spinner);
    }

    public void onBindViewHolder() {
        spinner.setColor(Color.YELLOW);
        // Hiding it on every bind means a recycled row restarts the delay. The runnable posted on
        // the spinner then makes it visible.
        spinner.setVisibility(View.INVISIBLE);
        spinner.postDelayed(new Runnable() {
            @Override
            public void run() {
                spinner.setVisibility(View.VISIBLE);
            }
        }, 500);
    }
}
