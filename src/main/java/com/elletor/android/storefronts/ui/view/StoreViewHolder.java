/*
 * RecyclerView row for a store card: name, country, short description, follower count, wallpaper,
 * follow button and, with enough reviews, a rating. bind fills every view from a Store and a
 * ReviewSummary and installs click handlers that forward to the Listener passed in. Optional parts
 * are hidden with GONE, so a reused row does not keep them from an earlier store.
 */
package com.elletor.android.storefronts.ui.view;

import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.MyProfileManager;
import com.elletor.android.model.ReviewSummary;
import com.elletor.android.model.Store;
import com.elletor.android.util.PicassoInstance;

public class StoreViewHolder extends RecyclerView.ViewHolder {
    public static final int ID = 0x100F;

    private TextView txtStoreName;
    private TextView txtShortDescription;
    private TextView txtReviews;
    private TextView txtCountry;
    private TextView txtFollowers;
    private AppCompatRatingBar ratingBar;
    private FollowButton btnFollow;
    private View dividerReviews;
    private ImageView imgWallpaper;

    /**
     * Replaced on each bind. The click handlers read this field at click time, so they reach the
     * latest listener and do nothing while it is null.
     */
    private Listener listener;

    public interface Listener {
        void onStoreClicked();
        void onFollowClicked(final FollowButton btn);
    }

    public StoreViewHolder(View itemView) {
        super(itemView);

        txtStoreName = (TextView) itemView.findViewById(R.id.txtStoreName);
        txtShortDescription = (TextView) itemView.findViewById(R.id.txtShortDescription);
        txtReviews = (TextView) itemView.findViewById(R.id.txtReviews);
        txtCountry = (TextView) itemView.findViewById(R.id.txtCountry);
        txtFollowers = (TextView) itemView.findViewById(R.id.txtFollowers);
        ratingBar = (AppCompatRatingBar) itemView.findViewById(R.id.ratingBar);
        btnFollow = (FollowButton) itemView.findViewById(R.id.btnFollow);
        imgWallpaper = (ImageView) itemView.findViewById(R.id.imgWallpaper);
        dividerReviews = itemView.findViewById(R.id.dividerReviews);
    }

    public void bind(final Store store, final ReviewSummary reviewSummary, Listener listener) {
        this.listener = listener;

        // Bind store name
        SpannableStringBuilder storeName = new SpannableStringBuilder(itemView.getContext()
                .getString(R.string.label_store_sold_by, store.getName()));
        // The blue span starts where the store name first appears in the formatted label and runs
        // to the end of the label, so any text after the name is colored too.
        storeName.setSpan(new ForegroundColorSpan(itemView.getResources().getColor(R.color.btn_blue)),
                storeName.toString().indexOf(store.getName()),
                storeName.toString().length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtStoreName.setText(storeName);

        // One handler is shared by the name text and the wallpaper, so a tap on either reports
        // onStoreClicked.
        View.OnClickListener onStoreClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StoreViewHolder.this.listener != null) {
                    StoreViewHolder.this.listener.onStoreClicked();
                }
            }
        };

        txtStoreName.setOnClickListener(onStoreClick);

        // Bind store country
        txtCountry.setText(LocaleManager.getInstance().getCountryNameWithCode(store.getCountry()));

        // Bind store short description
        if (!TextUtils.isEmpty(store.getShortDescription())) {
            txtShortDescription.setVisibility(View.VISIBLE);
            txtShortDescription.setText(store.getShortDescription());
        } else {
            txtShortDescription.setVisibility(View.GONE);
        }

        // Bind store follow count
        txtFollowers.setText(itemView.getContext().getResources()
                .getQuantityString(R.plurals.label_follower_count, store.getFollowers(), store.getFollowers()));

        // The wallpaper listener is set only when a wallpaper exists; without one the image is
        // GONE and cannot be tapped.
        if (store.hasWallpaper()) {
            imgWallpaper.setVisibility(View.VISIBLE);
            PicassoInstance.with(itemView.getContext())
                    .load(store.getWallpaper().getUrl(435))
                    .fit()
                    .centerCrop()
                    .placeholder(R.color.grey_bg)
                    .into(imgWallpaper);
            imgWallpaper.setOnClickListener(onStoreClick);
        } else {
            imgWallpaper.setVisibility(View.GONE);
        }

        // Bind follow button
        btnFollow.changeState(MyProfileManager.get()
                .isStoreFollowed(itemView.getContext(), store.getId()));
        // Follow state comes from the profile manager at bind time, and a click passes the button
        // itself to onFollowClicked.
        btnFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StoreViewHolder.this.listener != null) {
                    StoreViewHolder.this.listener.onFollowClicked((FollowButton) v);
                }
            }
        });

        // Bind review count and ratings. Only display if there are more than 3 reviews
        if (reviewSummary != null && reviewSummary.getCount() > 3) {
            // Reached only for a non-null summary with 4 or more reviews; the divider, count text
            // and rating bar are shown together.
            dividerReviews.setVisibility(View.VISIBLE);
            txtReviews.setVisibility(View.VISIBLE);
            txtReviews.setText(itemView.getContext().getString(R.string.label_review_count, reviewSummary.getCount()));
            ratingBar.setVisibility(View.VISIBLE);
            ratingBar.setRating(reviewSummary.getAverage());
        } else {
            // A null summary or a count of 3 or fewer hides all three review views at once.
            txtReviews.setVisibility(View.GONE);
            ratingBar.setVisibility(View.GONE);
            dividerReviews.setVisibility(View.GONE);
        }
    }
}
