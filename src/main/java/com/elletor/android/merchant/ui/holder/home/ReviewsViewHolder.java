/*
 * Shows a home-screen section for a merchant's reviews, or an empty view when there are none. The
 * section has a list of individual reviews, a five-row breakdown of ratings with bars, and an
 * optional list of top positive statements. The reviews and the summary live in fields set by the
 * constructor or the setters, and they are read when the section binds. Each review row shows the
 * reviewer's name, avatar, date, message and star rating, and its statements in a horizontal
 * staggered grid. Taps on the name or avatar call Listener.onUserClicked, and a tap on the order
 * number calls Listener.onOrderNumberClicked. One ReasonsAdapter class renders both the summary
 * statements and the statements of each review.
 */
package com.elletor.android.merchant.ui.holder.home;

import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.merchant.ui.holder.order.OrderReviewViewHolder;
import com.elletor.android.model.OrderReview;
import com.elletor.android.model.ReviewSummary;
import com.elletor.android.model.Reviews;
import com.elletor.android.model.User;
import com.elletor.android.ui.transform.CircleTransform;
import com.elletor.android.ui.view.DividerItemDecoration;
import com.elletor.android.ui.widget.ElletorTextView;
import com.elletor.android.util.DateUtil;
import com.elletor.android.util.PicassoInstance;
import com.elletor.android.util.UiUtil;

import java.util.ArrayList;

public class ReviewsViewHolder extends MerchantViewHolder {

    /**
     * Read by the outer bind and by Adapter each time rows bind; only the reference is held.
     */
    private Reviews reviews;
    /**
     * Supplies the rating title, the per-star bars and the top positive statements. Any of these
     * may be absent, and each part checks for that on its own.
     */
    private ReviewSummary summary;
    private Listener listener;

    public interface Listener {
        void onOrderNumberClicked(String orderId);

        void onUserClicked(User user);
    }

    public ReviewsViewHolder(Reviews reviews, ReviewSummary summary, Listener listener) {
        super("ReviewsViewHolder");
        this.listener = listener;
        this.reviews = reviews;
        this.summary = summary;
    }

    @Override
    public int getViewType() {
        return 8902;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // A null Reviews object, or one with an empty list, shows emptyView and hides everything
        // else.
        if (reviews != null && reviews.getReviews().size() > 0) {
            viewHolder.recyclerView.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
            // The divider is kept on the holder and added only once, so rebinding the same holder
            // does not stack dividers.
            if (viewHolder.divider == null) {
                viewHolder.divider = new DividerItemDecoration(holder.itemView.getContext(), holder.itemView.getContext().getResources().getDimensionPixelSize(R.dimen.padding_double));
                viewHolder.recyclerView.addItemDecoration(viewHolder.divider);
            }
            viewHolder.recyclerView.setAdapter(new Adapter());

            // Without a summary, or without its inner summary, the rating title and star rows are
            // not touched on this bind.
            if (summary != null && summary.getSummary() != null) {
                viewHolder.titleRate.setText(holder.itemView.getResources().getString(R.string.home_shop_title_rating, summary.getFormattedAverage()));
                // The same ems width is given to every count label, so the five counts line up in
                // one column.
                int ems = summary.getSummary().getEms();

                setRate(viewHolder.star1, 1, ems);
                setRate(viewHolder.star2, 2, ems);
                setRate(viewHolder.star3, 3, ems);
                setRate(viewHolder.star4, 4, ems);
                setRate(viewHolder.star5, 5, ems);
            }

            if (summary != null && summary.getPositiveTopStatements() != null && !summary.getPositiveTopStatements().isEmpty()) {
                viewHolder.titleStatements.setVisibility(View.VISIBLE);
                viewHolder.statements.setVisibility(View.VISIBLE);
                viewHolder.statements.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
                viewHolder.statements.setAdapter(new ReasonsAdapter(summary.getPositiveTopStatements()));
            } else {
                viewHolder.titleStatements.setVisibility(View.GONE);
                viewHolder.statements.setVisibility(View.GONE);
            }

            viewHolder.emptyView.setVisibility(View.GONE);
            viewHolder.viewContent.setVisibility(View.VISIBLE);
        } else {
            viewHolder.emptyView.setVisibility(View.VISIBLE);
            viewHolder.viewContent.setVisibility(View.GONE);
        }
    }

    /**
     * Fills one star row with its rating number, a bar showing that rating's share of all reviews,
     * and its raw count. A row whose rating is missing from the summary is left unchanged.
     */
    private void setRate(View view, int rating, int ems) {

        if (summary != null && summary.getSummary() != null && summary.getSummary().getRating(rating) != null) {
            ReviewSummary.Rating rate = summary.getSummary().getRating(rating);
            // The share is truncated to a whole percent. For example, 3 reviews of 8 gives 3 / 8 *
            // 100 = 37.5, and the bar gets 37.
            int progress = (int) (1.0f * rate.getCount() / summary.getCount() * 100f);
            ((TextView) view.findViewById(R.id.label)).setText(String.valueOf(rating));
            ((ProgressBar) view.findViewById(R.id.bar)).setProgress(progress);
            ((TextView) view.findViewById(R.id.value)).setText(String.valueOf(rate.getCount()));
            ((TextView) view.findViewById(R.id.value)).setEms(ems);

        }
    }

    /**
     * Only swaps the reference; the list on screen changes at the next bind.
     */
    public void setReviews(Reviews reviews) {
        this.reviews = reviews;
    }

    /**
     * Only swaps the reference; the title, bars and statements update at the next bind.
     */
    public void setSummary(ReviewSummary summary) {
        this.summary = summary;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_home_reviews_vh, parent, false));
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        RecyclerView recyclerView;
        RecyclerView statements;
        TextView titleRate;
        TextView titleStatements;
        View star1;
        View star2;
        View star3;
        View star4;
        View star5;
        View emptyView;
        View viewContent;
        DividerItemDecoration divider;

        public ViewHolder(View itemView) {
            super(itemView);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerView);
            statements = (RecyclerView) itemView.findViewById(R.id.statements);
            titleRate = (TextView) itemView.findViewById(R.id.titleRate);
            titleStatements = (TextView) itemView.findViewById(R.id.titleStatements);
            star1 = itemView.findViewById(R.id.star1);
            star2 = itemView.findViewById(R.id.star2);
            star3 = itemView.findViewById(R.id.star3);
            star4 = itemView.findViewById(R.id.star4);
            star5 = itemView.findViewById(R.id.star5);
            emptyView =  itemView.findViewById(R.id.emptyView);
            viewContent =  itemView.findViewById(R.id.viewContent);
        }
    }

    /**
     * Lists every review from the outer reviews field, one row each, with no cap.
     */
    class Adapter extends RecyclerView.Adapter<ReviewViewHolder> {

        @Override
        public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ReviewViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_home_review_vh, parent, false));
        }


        @Override
        public void onBindViewHolder(ReviewViewHolder holder, int position) {
            Reviews.Review review = reviews.getReviews().get(position);
            User user = review.getUser();
            holder.txtName.setText(user.getDefaultName());
            holder.txtDate.setText(DateUtil.getDisplayDateString(review.getModifiedAt()));

            // A null or empty message hides the text view, so a review with no message leaves no
            // blank line.
            if (!TextUtils.isEmpty(review.getMessage())) {
                holder.txtReview.setText(review.getMessage());
                holder.txtReview.setVisibility(View.VISIBLE);
            } else
                holder.txtReview.setVisibility(View.GONE);

            // The rating arrives as a string, so it must be numeric text; Float.parseFloat throws
            // on null or on non-numeric input.
            holder.ratingBar.setRating(Float.parseFloat(review.getRating()));

            PicassoInstance.with(holder.itemView.getContext())
                    .load(user.getAvatarThumbnailUrl())
                    .placeholder(R.color.grey_bg)
                    .transform(new CircleTransform())
                    .into(holder.image);

            // One handler is shared by the name and the avatar. It reads the review from the
            // clicked view's tag, so a recycled row reports the review it currently shows.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onUserClicked(((Reviews.Review) v.getTag()).getUser());
                }
            };

            holder.txtName.setTag(review);
            holder.txtName.setOnClickListener(clickListener);
            holder.image.setTag(review);
            holder.image.setOnClickListener(clickListener);

            // The order id is taken from the tagged review when the click happens, not when the
            // row binds.
            holder.txtOrderNumber.setTag(review);
            holder.txtOrderNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOrderNumberClicked(((Reviews.Review) v.getTag()).getOrderId());
                }
            });

            // When a review has no statements, the reasons list is cleared, so a recycled row does
            // not keep the statements of a review it showed earlier.
            if (review.getStatements() != null && review.getStatements().size() > 0) {
                // The available width is the screen width minus the left offset of the reasons
                // list inside its parent. That width, with the statements, decides how many spans
                // the grid uses.
                int spanCount = OrderReviewViewHolder.calculateSpanCount(holder.itemView.getContext(), review.getStatements(),
                        UiUtil.getScreenWidth(holder.itemView.getContext()) - holder.reasons.getLeft());

                // In a horizontal staggered grid the spans are rows, so statements fill up to
                // spanCount lines and then continue sideways.
                StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.HORIZONTAL);

                holder.reasons.setLayoutManager(layoutManager);
                holder.reasons.setAdapter(new ReasonsAdapter(review.getStatements()));
            } else {
                holder.reasons.setAdapter(null);
            }
        }

        @Override
        public int getItemCount() {
            // Gives no rows when the Reviews object or its list is null.
            return reviews == null || reviews.getReviews() == null?0:reviews.getReviews().size();
        }
    }

    class ReviewViewHolder extends RecyclerView.ViewHolder {
        TextView txtName;
        TextView txtDate;
        TextView txtOrderNumber;
        TextView txtReview;
        AppCompatRatingBar ratingBar;
        ImageView image;
        RecyclerView reasons;


        ReviewViewHolder(View itemView) {
            super(itemView);
            txtName = (TextView) itemView.findViewById(R.id.txtName);
            txtDate = (TextView) itemView.findViewById(R.id.txtDate);
            txtOrderNumber = (TextView) itemView.findViewById(R.id.txtOrderNumber);
            txtReview = (TextView) itemView.findViewById(R.id.txtReview);
            ratingBar = (AppCompatRatingBar) itemView.findViewById(R.id.ratingBar);
            image = (ImageView) itemView.findViewById(R.id.image);
            reasons = (RecyclerView) itemView.findViewById(R.id.reasons);
        }
    }

    /**
     * Holds one statement label. The item view is a plain text view made in code, styled once
     * here, so each bind only sets the text and the icon.
     */
    private static class StatementVH extends RecyclerView.ViewHolder {

        TextView label;

        StatementVH(View itemView) {
            super(itemView);

            // The item view is always the ElletorTextView created in
            // ReasonsAdapter.onCreateViewHolder, so this cast holds.
            label = (ElletorTextView) itemView;

            setupStatementTextView(label);
        }

        /**
         * Sets each label to wrap its content on a single grey line, with right padding P and a
         * gap of P / 2 between the icon and the text. The half uses integer division, so with P =
         * 15 the gap is 7.
         */
        private static void setupStatementTextView(TextView statementTextView) {
            statementTextView.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.WRAP_CONTENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT));
            statementTextView.setLines(1);
            statementTextView.setTextColor(statementTextView.getResources().getColor(R.color.txt_grey));
            statementTextView.setGravity(Gravity.CENTER_VERTICAL);
            int paddingRight = statementTextView.getResources().getDimensionPixelSize(R.dimen.padding_default);
            statementTextView.setPadding(0, 0, paddingRight, 0);
            statementTextView.setCompoundDrawablePadding(paddingRight / 2);
        }
    }

    /**
     * Shows each statement's label with a plus or minus icon chosen by isPositive. It keeps the
     * list reference as passed in, and a null list gives zero rows.
     */
    private static class ReasonsAdapter extends RecyclerView.Adapter<StatementVH> {

        private final ArrayList<OrderReview.Statement> statements;

        ReasonsAdapter(ArrayList<OrderReview.Statement> selectedStatements) {
            statements = selectedStatements;
        }

        @Override
        public StatementVH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StatementVH(new ElletorTextView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(StatementVH holder, int position) {
            OrderReview.Statement statement = statements.get(position);
            holder.label.setText(statement.getLabel());
            if (statement.isPositive()) {
                // The icon is set on every bind for both outcomes, so a recycled label never keeps
                // the other kind of icon.
                holder.label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_statement_plus, 0, 0, 0);
            } else {
                holder.label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_statement_minus, 0, 0, 0);
            }
        }

        @Override
        public int getItemCount() {
            return statements == null ? 0 : statements.size();
        }
    }
}
