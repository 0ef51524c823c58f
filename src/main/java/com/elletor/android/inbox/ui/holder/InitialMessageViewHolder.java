/*
 * Shows a conversation's opening line by putting the other party's name into a string resource.
 */
package com.elletor.android.inbox.ui.holder;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elletor.android.R;

public class InitialMessageViewHolder extends RecyclerView.ViewHolder {

    public final static int VIEW_TYPE = 4;

    private TextView body;

    public InitialMessageViewHolder(View itemView) {
        super(itemView);
        body = (TextView) itemView.findViewById(R.id.txtBody);
    }

    /**
     * A null or empty name writes an empty body instead of formatting, so a recycled row never
     * keeps the text of an earlier conversation.
     */
    public void bind(String otherPartyName) {
        if (TextUtils.isEmpty(otherPartyName)) {
            body.setText("");
        } else {
            body.setText(body.getContext().getString(R.string.inbox_message_initial, otherPartyName));
        }
    }
}
