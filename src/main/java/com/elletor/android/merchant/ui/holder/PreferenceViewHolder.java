/*
 * Shows a settings-style row with a title and an optional summary, where tapping anywhere on the
 * row calls the listener with this item. The summary is hidden when empty and shown again
 * otherwise, since recycled views may still hold an earlier visibility.
 */
package com.elletor.android.merchant.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.R;
import com.elletor.android.ui.widget.ElletorTextView;

public class PreferenceViewHolder extends MerchantViewHolder implements View.OnClickListener {

    private Listener listener;
    private String title;
    private String summary;

    public PreferenceViewHolder(String id, String title, String summary, Listener listener) {
        super(id);
        this.title = title;
        this.summary = summary;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Passing this item as well as the view lets one listener serve several rows and tell
            // them apart, for example by getId().
            listener.onClick(this, v);
        }
    }

    public int getViewType() {
        return 114;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.title.setText(title);
        viewHolder.summary.setText(summary);
        // The whole row is clickable, not just the text.
        viewHolder.itemView.setOnClickListener(this);

        // Both branches are needed because a recycled view may still have the summary hidden from
        // an earlier bind.
        if (TextUtils.isEmpty(summary)) {
            viewHolder.summary.setVisibility(View.GONE);
        }
        else {
            viewHolder.summary.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.preference_holder, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ElletorTextView title;
        ElletorTextView summary;

        public ViewHolder(View itemView) {
            super(itemView);
            // The views are found by the platform's android.R.id.title and android.R.id.summary
            // ids.
            this.title = (ElletorTextView) itemView.findViewById(android.R.id.title);
            this.summary = (ElletorTextView) itemView.findViewById(android.R.id.summary);
        }
    }

    public interface Listener {
        public void onClick(PreferenceViewHolder preferenceViewHolder, View adapterView);
    }
}
