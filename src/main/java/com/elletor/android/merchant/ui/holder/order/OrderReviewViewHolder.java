/*
 * Shows a customer review: rating, date, an optional public message, and the selected statements
 * as chips in a nested RecyclerView. The chips use a horizontal StaggeredGridLayoutManager, whose
 * span count is the number of chip rows. calculateSpanCount estimates that count by greedily
 * packing statement widths, measured with a TextView set up by the same setupStatementTextView
 * that StatementVH uses. It packs them against the screen width minus padding_double on each side.
 */
package com.elletor.android.merchant.ui.holder.order;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.model.OrderReview;
import com.elletor.android.ui.widget.ElletorTextView;
import com.elletor.android.util.UiUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;

public class OrderReviewViewHolder extends MerchantViewHolder {
    private OrderReview.Review review;

    public OrderReviewViewHolder(OrderReview.Review review) {
        // The id is the class name followed by the review id.
        super(OrderReviewViewHolder.class.getSimpleName() + review.getId());
        this.review = review;
    }

    @Override
    public int getViewType() {
        return 4444;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;

        viewHolder.ratingBar.setRating(review.getRating());
        viewHolder.txtDate.setText(review.getDisplayDate(viewHolder.itemView.getContext()));

        // The message and its label are shown or hidden together, so a missing message leaves no
        // empty heading.
        if (review.hasPublicMessage()) {
            viewHolder.txtNote.setText(review.getPublicMessage());
            viewHolder.txtNote.setVisibility(View.VISIBLE);
            viewHolder.txtNoteLabel.setVisibility(View.VISIBLE);
        } else {
            viewHolder.txtNote.setVisibility(View.GONE);
            viewHolder.txtNoteLabel.setVisibility(View.GONE);
        }

        final ArrayList<OrderReview.Statement> selectedStatements = review.getSelectedStatements();
        // A null or empty list hides both the reasons list and its label.
        if (selectedStatements != null && !selectedStatements.isEmpty()) {
            viewHolder.reasons.setVisibility(View.VISIBLE);
            viewHolder.reasonsLabel.setVisibility(View.VISIBLE);
            // For example, a 1080px screen with a padding_double of 32px leaves 1080 - 64 = 1016px
            // for each chip row.
            final int spanCount = calculateSpanCount(
                    viewHolder.itemView.getContext(),
                    selectedStatements,
                    UiUtil.getScreenWidth(holder.itemView.getContext()) - 2 * holder.itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_double));
            // With HORIZONTAL orientation the span count is the number of rows, and chips flow
            // across them. A new layout manager and adapter are set on each bind, so a recycled
            // row never keeps the old statements.
            final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.HORIZONTAL);
            viewHolder.reasons.setLayoutManager(layoutManager);

            final ReviewSelectedStatementsAdapter adapter = new ReviewSelectedStatementsAdapter(selectedStatements);
            viewHolder.reasons.setAdapter(adapter);
        } else {
            viewHolder.reasons.setVisibility(View.GONE);
            viewHolder.reasonsLabel.setVisibility(View.GONE);
        }

    }

    /**
     * @return the number of lines it needs to display all the statements
     */
    public static int calculateSpanCount(Context context, ArrayList<OrderReview.Statement> selectedStatements, int parentWidth) {

        int spanCount = 0;
        // Iterating over a copy lets the iterator's remove() consume statements without changing
        // the caller's list.
        final Iterator<OrderReview.Statement> statementIterator = new ArrayList<OrderReview.Statement>(selectedStatements).iterator();
        final ArrayDeque<OrderReview.Statement> statements = new ArrayDeque<>();

        // Each pass starts a row with the next statement and keeps adding while the row fits and
        // statements remain. fit is checked after each addition, so the last one added may
        // overflow. addFirst puts the newest statement at the front, so trimming from the end
        // keeps that overflowing statement to open the next row. For example, with widths A=600,
        // B=500, C=300 and a parent of 1000: A+B=1100 overflows, so the row keeps B and the count
        // becomes 1. Then C+B=800 fits with nothing left, so the count becomes 2.
        while (statementIterator.hasNext()) {
            statements.addFirst(statementIterator.next());
            statementIterator.remove();

            while (fit(context, statements, parentWidth) && statementIterator.hasNext()) {
                final OrderReview.Statement statement = statementIterator.next();
                statements.addFirst(statement);
                statementIterator.remove();
            }

            if (statementIterator.hasNext()) {
                while (statements.size() > 1) {
                    statements.removeLast();
                }
                spanCount++;
            } else if (statements.size() > 1 && !fit(context, statements, parentWidth)) {
                spanCount += 2;
            } else {
                spanCount++;
            }
        }
        return spanCount;
    }

    /**
     * Sums each label's text-bound width plus the chip's left and right padding. The check is
     * strict, so a total exactly equal to parentWidth counts as not fitting.
     */
    private static boolean fit(Context context, ArrayDeque<OrderReview.Statement> statements, int parentWidth) {
        // calculate total width
        final ElletorTextView textView = new ElletorTextView(context);
        // Gives the measuring view the same padding as a real chip, so measured widths include the
        // same padding as the drawn chips.
        StatementVH.setupStatementTextView(textView);
        final Paint paint = textView.getPaint();
        final Rect rect = new Rect();
        int width = 0;
        for (OrderReview.Statement statement : statements) {
            paint.getTextBounds(statement.getLabel(), 0, statement.getLabel().length(), rect);
            width += rect.width() + textView.getPaddingLeft() + textView.getPaddingRight();
        }


        return width < parentWidth;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_order_review_holder, parent, false);
        return new ViewHolder(inflate);
    }

    public static class StatementVH extends RecyclerView.ViewHolder {

        TextView label;

        public StatementVH(View itemView) {
            super(itemView);
            // The adapter always creates an ElletorTextView as the item view, so this cast matches
            // what onCreateViewHolder builds.
            label = (ElletorTextView) itemView;
            setupStatementTextView(label);
        }

        /**
         * Shared by StatementVH and fit, so any change to padding here changes both the drawn
         * chips and the row estimate together.
         */
        private static void setupStatementTextView(TextView label) {
            label.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            label.setBackgroundResource(R.drawable.review_statement_bg);
            label.setTextColor(label.getResources().getColor(R.color.txt_grey));
            label.setGravity(Gravity.CENTER);
            label.setMinHeight(label.getResources().getDimensionPixelSize(R.dimen.category_min_height));
            final int horPadding = label.getResources().getDimensionPixelSize(R.dimen.padding_default);
            // The horizontal padding is twice the vertical: with a padding_default of 10px, each
            // chip gets 20px on each side and 10px above and below.
            label.setPadding(horPadding * 2, horPadding, horPadding * 2, horPadding);
            ViewCompat.setElevation(label, 0);
        }
    }

    public static class ReviewSelectedStatementsAdapter extends RecyclerView.Adapter<StatementVH> {

        private final ArrayList<OrderReview.Statement> statements;

        public ReviewSelectedStatementsAdapter(ArrayList<OrderReview.Statement> selectedStatements) {
            this.statements = selectedStatements;
        }

        @Override
        public StatementVH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StatementVH(new ElletorTextView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(StatementVH holder, int position) {
            holder.label.setText(statements.get(position).getLabel());
        }

        @Override
        public int getItemCount() {
            // A null list gives zero chips instead of an exception.
            return statements == null ? 0 : statements.size();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtNote;
        TextView txtNoteLabel;
        TextView reasonsLabel;
        TextView txtDate;
        RatingBar ratingBar;
        RecyclerView reasons;

        public ViewHolder(View itemView) {
            super(itemView);
            txtNote = (TextView) itemView.findViewById(R.id.txtNote);
            txtNoteLabel = (TextView) itemView.findViewById(R.id.txtNoteLabel);
            reasonsLabel = (TextView) itemView.findViewById(R.id.reasonsLabel);
            txtDate = (TextView) itemView.findViewById(R.id.txtDate);
            ratingBar = (RatingBar) itemView.findViewById(R.id.ratingBar);
            reasons = (RecyclerView) itemView.findViewById(R.id.reasons);
        }
    }

}
