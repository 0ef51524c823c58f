/*
 * Renders an order's internal notes as one RecyclerView row. onCreateViewHolder builds an empty
 * vertical white LinearLayout, and each onBindViewHolder refills it with one inflated view per
 * note, with thin indented dividers between them. Each note view carries its note as a tag, so a
 * long press passes that note to the Listener given to the two-argument constructor.
 */
package com.elletor.android.merchant.ui.holder.order;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.tracking.model.order.InternalNote;
import com.elletor.android.util.DateUtil;

import java.util.ArrayList;

public class InternalNotesViewHolder extends MerchantViewHolder {

    private ArrayList<InternalNote> internalNotes;
    private Listener listener;

    public InternalNotesViewHolder(ArrayList<InternalNote> internalNotes, Listener listener) {
        super(InternalNotesViewHolder.class.getSimpleName());
        this.internalNotes = internalNotes;
        this.listener = listener;
    }

    public InternalNotesViewHolder(String id) {
        super(id);
    }

    @Override
    public int getViewType() {
        return 455;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // A recycled row still holds the children from its last bind, so without clearing, notes
        // would pile up on every rebind.
        viewHolder.layout.removeAllViews();

        // Puts dividers only between notes: three notes give note, divider, note, divider, note,
        // which is two dividers and none at the top or bottom.
        boolean isFirst = true;

        for (InternalNote note : internalNotes) {
            if (!isFirst) {
                viewHolder.layout.addView(createDividerView(holder.itemView.getContext()));
            }
            viewHolder.layout.addView(createNoteView(viewHolder.layout, note));
            isFirst = false;
        }
    }

    private View createNoteView(LinearLayout parent, InternalNote note) {
        // Inflated against the parent with attachToRoot false, so the XML layout params apply and
        // the caller adds the view itself.
        View result = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_order_internal_note, parent, false);
        TextView textView = (TextView) result.findViewById(R.id.note);
        textView.setText(note.getText());
        TextView date = (TextView) result.findViewById(R.id.date);
        date.setText(DateUtil.getDisplayDateAndTimeString(note.getCreatedAt()));

        // The long-click handler reads the note back from this tag, so the tag must stay the
        // InternalNote for the cast below to succeed.
        result.setTag(note);
        result.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                InternalNote internalNote = (InternalNote) v.getTag();
                listener.onDeleteNoteClicked(internalNote);
                // Returning false reports the long press as not consumed, so the platform may
                // continue its own handling after the listener is notified.
                return false;
            }
        });

        int padding = result.getResources().getDimensionPixelSize(R.dimen.padding_double);
        result.setPadding(padding, padding, padding, padding);


        return result;
    }

    private View createDividerView(Context context) {
        final FrameLayout divider = new FrameLayout(context);
        // Full width, divider_height tall, with a left margin of padding_double that lines the
        // divider up with the note text, which is padded by the same amount.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.divider_height));
        params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.padding_double);
        divider.setLayoutParams(params);
        divider.setBackgroundResource(R.color.divider);
        return divider;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LinearLayout linearLayout = new LinearLayout(parent.getContext());
        linearLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundResource(R.color.white);
        return new ViewHolder(linearLayout);
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout layout;

        public ViewHolder(View itemView) {
            super(itemView);
            layout = (LinearLayout) itemView;
        }
    }

    /**
     * Receives the note whose view was long-pressed, read from that view's tag.
     */
    public interface Listener {

        void onDeleteNoteClicked(InternalNote internalNote);
    }
}
