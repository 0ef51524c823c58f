/*
 * Builds a home-screen summary row with five stat tiles (visitors, sales, followers, saves and
 * review average) and a button that opens the full insights. Data comes in through the full
 * constructor or the setters and is read only in onBindViewHolder, so a setter takes effect on the
 * next bind. For visitors and sales, marketplace and custom figures are added into one total and
 * one per-bucket series, which setupChart turns into a styled, non-interactive line chart. Missing
 * data shows a dash instead of a number. Taps on either chart or the button are tracked with
 * MixpanelHelper and then passed to the Listener.
 */
package com.elletor.android.merchant.ui.holder.home;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.elletor.android.R;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.model.Insights;
import com.elletor.android.model.ReviewSummary;

import java.util.ArrayList;

public class InsightsViewHolder extends MerchantViewHolder {
    /**
     * -1 marks an unknown saves count, which onBindViewHolder shows as a dash; 0 is shown as a
     * real count.
     */
    private int savesCount = -1;
    private Insights ordersInsights;
    private Insights viewsStoreInsights;
    private ReviewSummary summary;
    private PrivateStore store;
    private Listener listener;

    /**
     * Leaves all data unset, so a bind shows dashes until the setters supply data. The followers
     * tile has no setter, so it keeps its dash.
     */
    public InsightsViewHolder() {
        super("InsightsViewHolder");
    }

    public void setSavesCount(int savesCount) {
        this.savesCount = savesCount;
    }

    /**
     * Chains to the no-argument constructor for the base-class name, then stores every input. Any
     * data object may be null and savesCount may be -1; each of these gives a dash on bind.
     */
    public InsightsViewHolder(PrivateStore store, ReviewSummary summary, Insights ordersInsights, Insights viewsStoreInsights, int savesCount, Listener listener) {
        this();
        this.ordersInsights = ordersInsights;
        this.viewsStoreInsights = viewsStoreInsights;
        this.summary = summary;
        this.store = store;
        this.savesCount = savesCount;
        this.listener = listener;
    }

    @Override
    public int getViewType() {
        return 8900;
    }

    public void setOrdersInsights(Insights ordersInsights) {
        this.ordersInsights = ordersInsights;
    }

    public void setViewsStoreInsights(Insights viewsStoreInsights) {
        this.viewsStoreInsights = viewsStoreInsights;
    }

    public void setSummary(ReviewSummary summary) {
        this.summary = summary;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        InsightsViewHolder.ViewHolder vh = ((InsightsViewHolder.ViewHolder) holder);

        // titles
        vh.visitorTitle.setText(R.string.shop_home_insights_visitors);
        vh.salesTitle.setText(R.string.shop_home_insights_sales);
        vh.reviewsTitle.setText(R.string.shop_home_insights_reviews);
        // The review tile's period label reads as an average, while the followers and saves tiles
        // use the total label below.
        vh.reviewsPeriod.setText(R.string.merchant_stats_average);

        // visitors
        if (viewsStoreInsights != null) {
            // Total visitors is the sum of the custom and marketplace current totals, e.g. 120
            // plus 30 shows 150.
            int visitorsCount = viewsStoreInsights.getCustom().getCurrentTotal() + viewsStoreInsights.getMarketplace().getCurrentTotal();
            vh.visitorTotal.setText(String.valueOf(visitorsCount));
            // The number of buckets sets the chart length. Both value lists are read by the same
            // index, so each must hold at least that many entries.
            int interval = viewsStoreInsights.getBuckets().size();
            int[] visitors = new int[interval];
            for (int i = 0; i < visitors.length; i++) {
                int intValue = viewsStoreInsights.getMarketplace().getValues().get(i);
                // Each point adds the marketplace and custom values of the same bucket, e.g. 4 and
                // 1 give 5.
                visitors[i] = intValue + viewsStoreInsights.getCustom().getValues().get(i);
            }
            setupChart(vh.visitorChart, visitors);
            // The period label passes one less than the bucket count as both the plural quantity
            // and the format argument, so 8 buckets give 7.
            vh.visitorPeriod.setText(holder.itemView.getResources().getQuantityString(R.plurals.merchant_stats_last_days, interval - 1, interval - 1));
        } else {
            vh.visitorTotal.setText("—");
        }

        // sales
        if (ordersInsights != null) {
            // Sales follow the same scheme as visitors: summed current totals, a per-bucket series
            // of marketplace plus custom, and a period of buckets minus one.
            int salesCount = ordersInsights.getCustom().getCurrentTotal() + ordersInsights.getMarketplace().getCurrentTotal();
            vh.salesTotal.setText(String.valueOf(salesCount));

            int interval = ordersInsights.getBuckets().size();
            int[] sales = new int[interval];
            for (int i = 0; i < sales.length; i++) {
                int intValue = ordersInsights.getMarketplace().getValues().get(i);
                sales[i] = intValue + ordersInsights.getCustom().getValues().get(i);
            }
            setupChart(vh.salesChart, sales);
            vh.salesPeriod.setText(holder.itemView.getResources().getQuantityString(R.plurals.merchant_stats_last_days, interval - 1, interval - 1));
        } else {
            vh.salesTotal.setText("—");
        }

        // followers
        vh.followersTitle.setText(R.string.shop_home_insights_followers);
        vh.followersPeriod.setText(R.string.merchant_stats_total);

        // Followers come from the store, which only the full constructor sets; without a store the
        // tile shows a dash.
        if (store != null) {
            vh.followersTotal.setText(String.valueOf(store.getFollowers()));
        } else {
            vh.followersTotal.setText("—");
        }

        // saves
        vh.savesTitle.setText(R.string.shop_home_insights_saves);
        vh.savesPeriod.setText(R.string.merchant_stats_total);

        // Compares against the -1 marker, so 0 saves still shows as 0.
        if (savesCount != -1) {
            vh.savesTotal.setText(String.valueOf(savesCount));
        } else {
            vh.savesTotal.setText("—");
        }

        // summary
        if (summary != null && summary.getCount() > 0) {
            vh.reviewsTotal.setText(summary.getFormattedAverage());
        } else {
            vh.reviewsTotal.setText("—");
        }

        // The delta text is a fixed suffix placed after the average, as in 4.5 followed by /5.
        vh.reviewsDelta.setText("/5");
        // Clones the review layout's current constraints, attaches the top of the delta view to
        // the top of the total view, and applies the result back. This aligns the suffix with the
        // top of the average. Cloning first keeps every other constraint as it was.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(vh.reviewsLayout);

        constraintSet.connect(vh.reviewsDelta.getId(), ConstraintSet.TOP, vh.reviewsTotal.getId(), ConstraintSet.TOP);
        constraintSet.applyTo(vh.reviewsLayout);

        // Tracks the event before calling the listener. Each bind sets a new click listener, which
        // replaces the one from an earlier bind.
        vh.btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixpanelHelper.track(v.getContext(), "Home Shop: Open Insights");
                listener.goToInsights();
            }
        });
    }

    /**
     * Styles the chart, wires a tap on it to the same insights action as the button, and plots the
     * values with the array index as x, so bucket 0 sits at x = 0.
     */
    private void setupChart(LineChart lineChart, final int[] values) {

        applyChartStyle(lineChart);

        lineChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixpanelHelper.track(v.getContext(), "Home Shop: Click Graph");
                listener.goToInsights();
            }
        });

        ArrayList<Entry> entries = new ArrayList<>();

        // x is the bucket index and y is its combined count, e.g. values {3, 5} give the points
        // (0, 3) and (1, 5).
        for (int i = 0; i < values.length; i++) {
            entries.add(new Entry(i, values[i]));
        }

        // The empty label is never seen, because applyChartStyle turns the legend off.
        LineDataSet dataSet = new LineDataSet(entries, "");
        applyDataSetStyle(lineChart.getContext(), dataSet);


        LineData data = new LineData();
        data.addDataSet(dataSet);

        lineChart.setData(data);
        // invalidate redraws the chart with the new data, which matters when a recycled holder
        // already showed an older series.
        lineChart.invalidate(); // refresh
    }

    /**
     * Draws a light-blue line with a white-centred circle of radius 5 and hole radius 3 at each
     * point. It shows no value labels and no highlight on touch.
     */
    private void applyDataSetStyle(Context context, LineDataSet dataSet) {
        dataSet.setColor(context.getResources().getColor(R.color.blue_light));
        dataSet.setCircleColor(context.getResources().getColor(R.color.blue_light));
        dataSet.setCircleColorHole(context.getResources().getColor(R.color.white));
        dataSet.setCircleRadius(5f);
        dataSet.setCircleHoleRadius(3f);
        dataSet.setColor(context.getResources().getColor(R.color.blue_light));

        dataSet.setDrawValues(false);
        dataSet.setDrawHorizontalHighlightIndicator(false);
        dataSet.setDrawHighlightIndicators(false);
        dataSet.setHighlightEnabled(false);
    }

    /**
     * Turns off dragging, scaling, zooming, tap highlights, the description, the legend and the
     * grid background, leaving only the line itself.
     */
    private void applyChartStyle(LineChart mChart) {
        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(false);
        mChart.setPinchZoom(false);
        mChart.setDoubleTapToZoomEnabled(false);
        mChart.setHighlightPerTapEnabled(false);
        mChart.setDescription(null);

        // The x axis starts at 0 to match the first entry's index; its labels, line and grid lines
        // are hidden.
        mChart.getXAxis().setAxisMinimum(0);
        mChart.getXAxis().setDrawLabels(false);
        mChart.getXAxis().setDrawAxisLine(false);
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        mChart.getXAxis().setDrawGridLines(false);

        // Both y axes are hidden, so the chart shows the shape of the series but not its scale.
        mChart.getAxisLeft().setEnabled(false);
        mChart.getAxisRight().setEnabled(false);

        mChart.setDrawGridBackground(false);
        mChart.getLegend().setEnabled(false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_home_insights_vh, parent, false));
    }

    public interface Listener {
        void goToInsights();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView visitorTitle;
        TextView visitorPeriod;
        TextView visitorTotal;
        LineChart visitorChart;

        TextView salesTitle;
        TextView salesPeriod;
        TextView salesTotal;
        LineChart salesChart;

        TextView followersTitle;
        TextView followersPeriod;
        TextView followersTotal;

        TextView savesTitle;
        TextView savesPeriod;
        TextView savesTotal;

        ConstraintLayout reviewsLayout;
        TextView reviewsTitle;
        TextView reviewsPeriod;
        TextView reviewsTotal;
        TextView reviewsDelta;

        Button btnMore;


        /**
         * Every tile reuses the same child ids, so each lookup first finds the tile container and
         * then searches inside it. Searching itemView directly would return the first matching
         * child in the tree.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            // visitors
            visitorTitle = (TextView) itemView.findViewById(R.id.viewVisitors).findViewById(R.id.labelTitle);
            visitorPeriod = (TextView) itemView.findViewById(R.id.viewVisitors).findViewById(R.id.labelPeriod);
            visitorTotal = (TextView) itemView.findViewById(R.id.viewVisitors).findViewById(R.id.valueTotal);
            visitorChart = (LineChart) itemView.findViewById(R.id.viewVisitors).findViewById(R.id.chart);

            // sales
            salesTitle = (TextView) itemView.findViewById(R.id.viewSales).findViewById(R.id.labelTitle);
            salesPeriod = (TextView) itemView.findViewById(R.id.viewSales).findViewById(R.id.labelPeriod);
            salesTotal = (TextView) itemView.findViewById(R.id.viewSales).findViewById(R.id.valueTotal);
            salesChart = (LineChart) itemView.findViewById(R.id.viewSales).findViewById(R.id.chart);

            // followers
            followersTitle = (TextView) itemView.findViewById(R.id.viewFollowers).findViewById(R.id.labelTitle);
            followersPeriod = (TextView) itemView.findViewById(R.id.viewFollowers).findViewById(R.id.labelPeriod);
            followersTotal = (TextView) itemView.findViewById(R.id.viewFollowers).findViewById(R.id.valueTotal);

            // saves
            savesTitle = (TextView) itemView.findViewById(R.id.viewSaves).findViewById(R.id.labelTitle);
            savesPeriod = (TextView) itemView.findViewById(R.id.viewSaves).findViewById(R.id.labelPeriod);
            savesTotal = (TextView) itemView.findViewById(R.id.viewSaves).findViewById(R.id.valueTotal);


            // reviews
            reviewsLayout = (ConstraintLayout) itemView.findViewById(R.id.viewReview);
            reviewsTitle = (TextView) itemView.findViewById(R.id.viewReview).findViewById(R.id.labelTitle);
            reviewsPeriod = (TextView) itemView.findViewById(R.id.viewReview).findViewById(R.id.labelPeriod);
            reviewsTotal = (TextView) itemView.findViewById(R.id.viewReview).findViewById(R.id.valueTotal);
            reviewsDelta = (TextView) itemView.findViewById(R.id.viewReview).findViewById(R.id.valueDelta);

            btnMore = (Button) itemView.findViewById(R.id.btnMore);
        }
    }
}
