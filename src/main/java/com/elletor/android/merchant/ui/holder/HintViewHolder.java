/*
 * Shows a card with a title, body text and an optional button. When button text is given, the
 * bound adapter position is stored as the button's tag and onClick reads it back to report which
 * row was tapped. Without button text the button is hidden.
 */
package com.elletor.android.merchant.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.R;
import com.elletor.android.ui.widget.ElletorButton;
import com.elletor.android.ui.widget.ElletorTextView;

public class HintViewHolder extends MerchantViewHolder implements View.OnClickListener {

    private Listener listener;
    private String title;
    private String body;
    private String buttonText;

    public HintViewHolder(String id, String title, String body) {
        // Passes no button text and no listener, so the button stays hidden.
        this(id, title, body, null, null);
    }

    public HintViewHolder(String id, String title, String body, String buttonText, Listener listener) {
        super(id);
        this.title = title;
        this.body = body;
        this.buttonText = buttonText;
        this.listener = listener;
    }

    public int getViewType() {
        return 200;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.title.setText(title);
        viewHolder.body.setText(body);
        // Null or empty button text hides the button with GONE, removing its space.
        if (!TextUtils.isEmpty(buttonText)) {
            viewHolder.button.setText(buttonText);
            // The tag carries the position seen at bind time, which onClick passes on.
            viewHolder.button.setTag(position);
            // The holder itself handles the click, so all of its buttons report to the one
            // listener.
            viewHolder.button.setOnClickListener(this);
            viewHolder.button.setVisibility(View.VISIBLE);
        } else {
            viewHolder.button.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // The tag must be an Integer set during bind; the cast unboxes it.
        int position = (Integer) view.getTag();
        // With no listener the click is ignored.
        if (listener != null) {
            listener.onClick(view, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_card_hint, parent, false);
        return new ViewHolder(view);
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        ElletorTextView title;
        ElletorTextView body;
        ElletorButton button;

        public ViewHolder(View itemView) {
            super(itemView);
            this.title = (ElletorTextView) itemView.findViewById(R.id.txtTitle);
            this.body = (ElletorTextView) itemView.findViewById(R.id.txtBody);
            this.button = (ElletorButton) itemView.findViewById(R.id.btnOk);
        }
    }

    public interface Listener {
        public void onClick(View view, int adapterPosition);
    }
}
