/*
 * Shows a tracking card that lists shipment checkpoints, newest first, trimmed to the three most
 * recent until the user expands it. bindContent pulls the checkpoints from the tracking data and
 * hands them to bindCheckpoints. bindCheckpoints rebuilds the rows through createCheckpoints and
 * shows or hides the expand button. When a card that already had rows changes its row count, it
 * animates the container from its old measured height to its new one. The expand button's onClick
 * flips the expanded flag and notifies a weakly held listener; the flag only changes what is shown
 * the next time bindCheckpoints runs.
 */
package com.elletor.android.tracking.ui.holder;

import android.content.Context;
import android.support.v4.graphics.ColorUtils;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.rebound.Spring;
import com.elletor.android.R;
import com.elletor.android.inbox.InboxUtil;
import com.elletor.android.model.Store;
import com.elletor.android.tracking.model.OrderTracking;
import com.elletor.android.tracking.model.tracking.Checkpoint;
import com.elletor.android.tracking.model.tracking.Tracking;
import com.elletor.android.tracking.ui.view.TitleSummaryTextsView;
import com.elletor.android.ui.widget.ElletorButton;
import com.elletor.android.util.AnimUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public class CheckpointsViewHolder
        extends TrackingCardViewHolder
        implements View.OnClickListener {

    /**
     * Number of rows kept while collapsed; a list of three or fewer checkpoints hides nothing, so
     * the expand button stays gone.
     */
    private static final int COLLAPSED_EVENTS_COUNT = 3;

    /* Views */
    private LinearLayout checkpointsContainer;
    private LinearLayout expandContainer;
    private View dividerExpand;
    private ElletorButton btnExpand;

    /**
     * Starts false, so a new holder is collapsed; only onClick changes it, and only
     * bindCheckpoints reads it.
     */
    private boolean expanded;

    /**
     * Held weakly, so the holder does not keep the listener alive; onClick skips the callback if
     * it was never set or has been collected.
     */
    private WeakReference<Listener> weakListener;

    public interface Listener {
        void onExpandCheckpoints(View recentView);
    }

    public CheckpointsViewHolder(ViewGroup parent) {
        super(parent);
        checkpointsContainer = (LinearLayout) itemView.findViewById(R.id.checkpointsContainer);
        expandContainer = (LinearLayout) itemView.findViewById(R.id.expandContainer);
        dividerExpand = itemView.findViewById(R.id.dividerExpand);
        btnExpand = (ElletorButton) itemView.findViewById(R.id.btnExpand);
        btnExpand.setOnClickListener(this);
    }

    @Override
    void bindContent(Context context, OrderTracking orderTracking, Store store, int colorActive, int colorDivider) {
        // Without tracking entries nothing here is touched, so the card keeps whatever it showed
        // before.
        if (orderTracking.hasTrackingEntries()) {
            Tracking tracking = orderTracking.getTracking();
            if (tracking.hasCheckpoints()) {
                bindCheckpoints(context, tracking.getCheckpoints(), colorActive, colorDivider);
            } else {
                hideContent(); // no checkpoints, so the card has no content to show
                setDisabledColorState();
            }
        }
    }

    private void bindCheckpoints(Context context, ArrayList<Checkpoint> checkpoints, int colorActive, int colorDivider) {
        // Compare the number of existing row views with the number to show
        int oldCheckpointsCount = checkpointsContainer.getChildCount();
        int newCheckpointsCount = checkpoints.size();
        int checkpointsToHide = 0;
        // Example: 5 checkpoints collapsed gives 2 to hide and 3 rows; once expanded, 0 are hidden
        // and all 5 rows are built.
        if (!expanded && newCheckpointsCount >= COLLAPSED_EVENTS_COUNT) {
            checkpointsToHide = newCheckpointsCount - COLLAPSED_EVENTS_COUNT;
        }
        // Animation runs only if rows already existed and the row count changes, e.g. 3 collapsed
        // rows becoming 5 expanded. A first bind (0 old rows) lays out directly with no height
        // measuring.
        int countToCreate = newCheckpointsCount - checkpointsToHide;

        // Check if we should animate changes in layout
        boolean shouldAnimate = oldCheckpointsCount > 0 && countToCreate != oldCheckpointsCount;

        // measured height for checkpoints before the change
        final int previousMeasuredHeight = shouldAnimate ? getMeasuredHeight(checkpointsContainer) : 0;

        // Create the row views
        createCheckpoints(context, checkpoints, checkpointsToHide, colorActive, colorDivider);

        // Setup expand button
        if (checkpointsToHide == 0) {
            expandContainer.setVisibility(View.GONE);
        } else {
            expandContainer.setVisibility(View.VISIBLE);
            // The label is formatted with the total checkpoint count, not the number hidden.
            btnExpand.setText(context.getString(R.string.tracking_show_all, checkpoints.size()));
            // The second color is colorActive with its alpha set to 100 out of 255.
            btnExpand.setTextColors(colorActive, ColorUtils.setAlphaComponent(colorActive, 100));
            dividerExpand.setBackgroundColor(colorDivider);
        }

        if (shouldAnimate) {

            // keep the expand button in its current state while animating
            if (checkpointsToHide == 0) {
                // Reverses the visibility just set, so during the spring the button shows the
                // opposite of its final state.
                expandContainer.setVisibility(View.VISIBLE);
            } else {
                expandContainer.setVisibility(View.GONE);
            }
            // measured height for checkpoints after the change
            int newMeasuredHeight = getMeasuredHeight(checkpointsContainer);

            // now set back old measured height and animate new height
            ViewGroup.LayoutParams layoutParams = checkpointsContainer.getLayoutParams();
            // Pins the container back to its old height after measuring the new one; animateHeight
            // then moves it from here to newMeasuredHeight.
            layoutParams.height = previousMeasuredHeight;
            checkpointsContainer.requestLayout();

            // Effectively final copy so the anonymous callback can capture it.
            final int finalCheckpointsToHide = checkpointsToHide;
            // animate height
            AnimUtil.animateHeight(checkpointsContainer, newMeasuredHeight, new AnimUtil.SpringCallback() {
                @Override
                public void onSpringCreated(Spring spring) {
                }

                @Override
                public void onSpringDestroyed(Spring spring) {
                    // Applies the final visibility from above once the spring ends.
                    expandContainer.setVisibility(finalCheckpointsToHide == 0 ? View.GONE : View.VISIBLE);
                }
            });
        }

    }

    private void createCheckpoints(Context context, ArrayList<Checkpoint> checkpoints, int checkpointsToHide, int colorActive, int colorDivider) {
        // Rows are rebuilt from scratch on every bind rather than reused.
        checkpointsContainer.removeAllViews();

        // Create a new list of views, newest checkpoint first
        for (int i = checkpoints.size() - 1; i >= checkpointsToHide; --i) {
            // The loop walks from the last index down to checkpointsToHide, so the last list
            // element is the top row. Example: 5 checkpoints with 2 hidden adds indices 4, 3, 2.
            Checkpoint checkpoint = checkpoints.get(i);
            TitleSummaryTextsView titleSummaryView = new TitleSummaryTextsView(context);

            // An empty reachedAt leaves the date as empty text instead of parsing it.
            CharSequence date = "";
            if (!TextUtils.isEmpty(checkpoint.getReachedAt())) {
                Date d = InboxUtil.getDate(checkpoint.getReachedAt());
                date = InboxUtil.getRelativeDateTimeString(context, d);
            }

            // Location with country uses the country pattern, location alone the shorter pattern;
            // with no location the title is just the date, even if a country is set.
            if (!TextUtils.isEmpty(checkpoint.getLocationInformation()) && !TextUtils.isEmpty(checkpoint.getCountry())) {
                titleSummaryView.setTitle(context.getString(R.string.tracking_checkpoint_title_pattern_country, checkpoint.getLocationInformation(), checkpoint.getCountry(), date));
            } else if (!TextUtils.isEmpty(checkpoint.getLocationInformation()) && TextUtils.isEmpty(checkpoint.getCountry())) {
                titleSummaryView.setTitle(context.getString(R.string.tracking_checkpoint_title_pattern, checkpoint.getLocationInformation(), date));
            } else {
                titleSummaryView.setTitle(date);
            }

            setupTitleSummaryView(titleSummaryView, checkpoint.getMessage(), colorActive, colorDivider);
            // hide divider for the first row (newest checkpoint)
            if (i == checkpoints.size() - 1) {
                // Matches only the first row added, since the loop starts at the last index.
                titleSummaryView.setDividerVisible(false);
            }
            // add view to layout
            checkpointsContainer.addView(titleSummaryView);
        }
    }

    @Override
    public int getContentLayoutResource() {
        return R.layout.view_tracking_order_checkpoints;
    }

    @Override
    public CharSequence getCardTitle(Context context, OrderTracking orderTracking) {
        // Returns a null title when there are no tracking entries.
        return !orderTracking.hasTrackingEntries() ?
                null : orderTracking.getTracking().getStatusDisplayString(context);
    }

    @Override
    public CharSequence getCardSubtitle(Context context, OrderTracking orderTracking) {
        return !orderTracking.hasTrackingEntries() ?
                null : orderTracking.getTracking().getSubStatusDisplayString(context);
    }

    @Override
    public int getCardIconResource(Context context, OrderTracking orderTracking) {
        // Falls back to the none drawable when there are no tracking entries.
        return !orderTracking.hasTrackingEntries() ?
                R.drawable.none : orderTracking.getTracking().getStatusIconResource(context);
    }

    public void setListener(Listener listener) {
        // Replaces any earlier listener.
        weakListener = new WeakReference<>(listener);
    }

    @Override
    public void onClick(View v) {
        // Only the expand button is handled; the new flag applies on the next bind.
        if (v == btnExpand) {
            // toggle expanded state
            expanded = !expanded;
            // call listener
            if (weakListener != null && weakListener.get() != null) {
                weakListener.get().onExpandCheckpoints(itemView);
            }
        }
    }

    /**
     * Measures with the current width as an upper bound and unlimited height, which gives the
     * content's natural height. Calling measure updates the view's measured size as a side effect,
     * and a width of 0 caps the measured width at 0.
     */
    private int getMeasuredHeight(View view) {
        // set width
        int widthMeasure = View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.AT_MOST);
        // set height
        int heightMeasure = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // measure view (this won't draw it)
        view.measure(widthMeasure, heightMeasure);
        // return measured height
        return view.getMeasuredHeight();
    }

}
