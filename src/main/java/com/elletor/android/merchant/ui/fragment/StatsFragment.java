/*
 * Shows four stat cards for a store: sales, custom-shop visits, marketplace visits and followers.
 * Each card has the current count, the change against the previous period, and a period label.
 * loadStats asks MerchantStoreManager for the numbers, and the answer arrives as a StatsEvent
 * while the fragment is registered on the bus between onStart and onStop. The stats survive
 * recreation through the saved instance state. On resume, saved stats are drawn at once while a
 * refresh runs, and pull-to-refresh reloads them.
 */
package com.elletor.android.merchant.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.merchant.api.event.StatsEvent;
import com.elletor.android.merchant.model.stats.Stat;
import com.elletor.android.merchant.model.stats.Stats;
import com.elletor.android.ui.widget.ElletorTextView;

public class StatsFragment extends Fragment {
    private static final String STORE_ID = "STORE_ID";
    private static final String STATS = "STATS";

    /**
     * Card indices handled by createViewCard and drawn in this order.
     */
    private static final int STAT_SALES = 0;
    private static final int STAT_CUSTOM_SHOP = 1;
    private static final int STAT_BRAND_PAGE = 2;
    private static final int STAT_FOLLOWERS = 3;

    /**
     * The number of cards, also used as the content layout's weight sum.
     */
    private static final int STAT_COUNT = 4;

    private String storeId;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout content;
    /**
     * Null until the first successful event or a restore. buildCards and createViewCard need it to
     * be non-null.
     */
    private Stats stats;

    public static StatsFragment newInstance(String storeId) {
        StatsFragment fragment = new StatsFragment();
        Bundle args = new Bundle();
        args.putString(STORE_ID, storeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stats, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.darker_yellow));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadStats(true);
            }
        });

        content = (LinearLayout) rootView.findViewById(R.id.layoutContent);
        // Sets the layout's total weight to the number of cards.
        content.setWeightSum(STAT_COUNT);

        if (savedInstanceState != null) {
            // Restores stats saved by onSaveInstanceState, so onResume can draw cards without
            // waiting for the network.
            stats = savedInstanceState.getParcelable(STATS);
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read from the arguments set by newInstance. It is used both for loading and for
        // filtering StatsEvents.
        storeId = getArguments().getString(STORE_ID);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATS, stats);
    }

    @Override
    public void onStart() {
        super.onStart();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When stats already exist, the cards are drawn straight away and a refresh is forced.
        // Otherwise the first load runs without the refresh flag.
        if (stats != null) {
            loadStats(true);
            buildCards();
        } else {
            loadStats(false);
        }
    }

    private void loadStats(boolean isSwipeForRefresh) {
        // The spinner stays on until a matching StatsEvent turns it off.
        setRefreshing(true);
        MerchantStoreManager.getInstance().getStats(getActivity(), storeId, isSwipeForRefresh);
    }

    @Subscribe
    public void onStatsEvent(StatsEvent event) {
        // Events for other stores leave the spinner and the cards untouched.
        if (TextUtils.equals(event.getStoreId(), storeId)) {
            setRefreshing(false);
            if (event.isSuccess()) {
                stats = event.getStats();
                buildCards();
            } else {
                informErrorLoad();
            }
        }
    }

    private void setRefreshing(final boolean refreshing) {
        // Posted to the view's queue, so the change runs on the UI thread after work already
        // queued, even when called from onResume before layout.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(refreshing);
            }
        });
    }

    private void buildCards() {
        // getActivity is null once the fragment is detached, and then nothing is drawn.
        Context context = getActivity();

        if (context != null) {
            // Removes the previous cards so a reload replaces them instead of stacking new ones
            // below.
            content.removeAllViews();
            for (int i = 0; i < STAT_COUNT; i++) {
                View view = createViewCard(context, i);
                // Stops at the first index that createViewCard does not recognise.
                if (view == null) {
                    break;
                }
                content.addView(view);

                Animation cardAnimation = AnimationUtils.loadAnimation(context, R.anim.stats_card);
                // Staggers the cards: index 0 starts after 500 ms, 1 after 600 ms, 2 after 700 ms
                // and 3 after 800 ms.
                cardAnimation.setStartOffset((i + 1) * 100 + 400);
                view.startAnimation(cardAnimation);
            }
        }
    }

    private View createViewCard(Context context, int which) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_stats, content, false);

        ElletorTextView title = (ElletorTextView) view.findViewById(R.id.txtTitle);
        ElletorTextView number = (ElletorTextView) view.findViewById(R.id.txtNumber);
        ElletorTextView numberSubtitle = (ElletorTextView) view.findViewById(R.id.txtNumberSubtitle);
        ElletorTextView titleRight = (ElletorTextView) view.findViewById(R.id.txtTitleRight);
        ElletorTextView titleIncrease = (ElletorTextView) view.findViewById(R.id.txtTitleIncrease);

        // Each card starts with its change subtitle hidden and no percentage. Both are filled in
        // only when a change can be computed.
        numberSubtitle.setVisibility(View.GONE);
        titleIncrease.setText(null);

        Stat stat;
        switch (which) {
            case STAT_SALES:
                title.setText(R.string.merchant_stats_sales);
                stat = stats.getOrders();
                break;
            case STAT_CUSTOM_SHOP:
                title.setText(R.string.merchant_stats_visitors_custom);
                stat = stats.getVisits();
                break;
            case STAT_BRAND_PAGE:
                title.setText(R.string.merchant_stats_visitors_marketplace);
                stat = stats.getMarketplaceVisits();
                break;
            case STAT_FOLLOWERS:
                title.setText(R.string.merchant_stats_followers);
                titleRight.setText(R.string.merchant_stats_total);
                stat = stats.getFollowers();
                break;
            default:
                return null;
        }

        int current = stat.getCurrent().getCount();
        int previous = stat.getPrevious().getCount();
        // For example, current 50 and previous 40 give delta 10.
        int delta = current - previous;

        number.setText(String.valueOf(current));

        // Skipped when nothing changed, and when previous is 0, where the percentage would need a
        // division by zero.
        if (delta != 0 && previous != 0) {
            // Adding 0.0 forces double division. For example, 10 / 40.0 * 100 rounds to 25 and
            // shows "+25%", while current 40 against previous 50 gives -20, shown as "-20%",
            // because the minus sign comes from the number itself.
            double percent = Math.round((delta / (0.0 + previous)) * 100.0);

            titleIncrease.setText((percent > 0 ? "+" : "") + (int) percent + "%");

            // Builds text such as "10 more" followed by the "than last period" string, using the
            // absolute delta together with the more or less string.
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(String.valueOf(Math.abs(delta)));
            sb.append(" ");
            if (delta > 0) {
                titleIncrease.setBackgroundResource(R.drawable.stats_increase_bg);
                sb.append(getString(R.string.merchant_stats_more));
            } else {
                titleIncrease.setBackgroundResource(R.drawable.stats_decrease_bg);
                sb.append(getString(R.string.merchant_stats_less));
            }
            ForegroundColorSpan span = new ForegroundColorSpan(Color.BLACK);
            // The black span is applied before the rest is appended, so only the count and the
            // more/less word are black.
            sb.setSpan(span, 0, sb.length(), 0);
            sb.append(" ");
            sb.append(getString(R.string.merchant_stats_than_last_period));
            numberSubtitle.setText(sb);
            numberSubtitle.setVisibility(View.VISIBLE);
        }

        // If is not a followers widget, show the number of days the stats cover
        if (which == STAT_SALES || which == STAT_CUSTOM_SHOP || which == STAT_BRAND_PAGE) {
            // Only the three period-based cards get the day count. The followers card keeps the
            // "total" label set in the switch.
            String days = getResources().getQuantityString(R.plurals.merchant_stats_last_days,
                    stats.getDays(), stats.getDays());
            titleRight.setText(days);
        }

        return view;
    }

    private void informErrorLoad() {
        // Shows the no-connection snackbar when offline, and a generic error otherwise.
        if (!ApiUtil.hasInternetConnection(swipeRefreshLayout.getContext())) {
            LogHelper.logNoConnectionSnackbar(swipeRefreshLayout);
        } else {
            Snackbar.make(swipeRefreshLayout, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT)
                    .show();
        }
    }

}
