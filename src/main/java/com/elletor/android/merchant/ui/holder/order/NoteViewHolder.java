/*
 * Shows one note string in a single-text row, either plain or styled with a text appearance
 * resource, and forwards taps to an optional Listener. A style of -1 means plain text. The two
 * short constructors build the id from the class name plus the note text, so the note "Gift" gives
 * "NoteViewHolderGift".
 */
package com.elletor.android.merchant.ui.holder.order;

import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.R;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.ui.widget.ElletorTextView;

public class NoteViewHolder extends MerchantViewHolder implements View.OnClickListener {

    private int style;
    private String note;
    private Listener listener;

    /**
     * Styled and without a listener, so taps do nothing.
     */
    public NoteViewHolder(String note, int style) {
        this(NoteViewHolder.class.getSimpleName()+note, note, style, null);
    }

    /**
     * Passes -1 as the style, which makes onBindViewHolder set the text unstyled.
     */
    public NoteViewHolder(String note, Listener listener) {
        this(NoteViewHolder.class.getSimpleName()+note,note, -1, listener);
    }

    public NoteViewHolder(String id, String note, int style, Listener listener) {
        super(id);
        this.note = note;
        this.style = style;
        this.listener = listener;
    }

    @Override
    public int getViewType() {
        return 14;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        if (style != -1) {
            SpannableString spannableString = new SpannableString(note);
            // The span covers the whole string, so for "Hello" it runs from 0 to 5.
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either end unstyled.
            spannableString.setSpan(new TextAppearanceSpan(holder.itemView.getContext(), style), 0,
                    spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.text.setText(spannableString);
        } else {
            viewHolder.text.setText(note);
        }
        // Both the text view and the row get the listener, so a tap on the text or anywhere else
        // in the row reaches onClick.
        viewHolder.text.setOnClickListener(this);
        viewHolder.itemView.setOnClickListener(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_order_note, parent, false);
        return new ViewHolder(inflate);
    }

    @Override
    public void onClick(View v) {
        // The style-only constructor passes a null listener, so this check is what stops a tap
        // from throwing.
        if (listener != null) {
            listener.onNoteClick();
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        ElletorTextView text;

        public ViewHolder(View itemView) {
            super(itemView);
            text = (ElletorTextView) itemView.findViewById(R.id.txtNote);
        }

    }

    public interface Listener {

        void onNoteClick();
    }
}
