package com.elletor.android.discover;

import android.content.Context;
import android.text.TextUtils;

import com.elletor.android.api.BusProvider;
import com.elletor.android.api.DiscoverApiHelper;
import com.elletor.android.api.event.NewForYouEvent;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.discover.model.FeedCard;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.UserManager;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Process-wide feed cache with timestamp paging. Not synchronized: isLoading guards against
 * overlapping requests only when all calls come from one thread.
 */
public class NewForYouManager {
    private static NewForYouManager instance;

    private String beforeTimestamp;
    private String afterTimestamp;
    private boolean isLoading = false;
    private ArrayList<FeedCard> cards;
    private boolean shouldLoadMore = true; //By default this flag is true and the user can keep pagging "back".
    private int page = 0;
    private boolean invalidated = false;

    private NewForYouManager() {
        clear();
    }

    public static NewForYouManager getInstance() {
        if (instance == null) {
            instance = new NewForYouManager();
        }
        return instance;
    }

    public void clear() {
        isLoading = false;
        shouldLoadMore = true;
        cards = new ArrayList<>();
        beforeTimestamp = null;
        afterTimestamp = null;
        page = 0;
    }

    /**
     * Adds the cards that are not already in the list, either at the beginning or at the end.
     */
    private void addCards(ArrayList<FeedCard> newCards, boolean bSubOrder) {
        // The cards list has no null guard on input; a null newCards throws here.
        if (cards == null) {
            cards = new ArrayList<>();
        }

        for (FeedCard newCard : newCards) {
            if (!cards.contains(newCard)) {
                if (bSubOrder) {
                    // Each card is inserted at the front one at a time, so a batch of newer cards
                    // ends up in reverse order.
                    cards.add(0, newCard);
                } else {
                    cards.add(newCard);
                }
            }
        }
    }

    /**
     * We will load cards from cache. If we don't have cache, the API request will be triggered.
     */
    public void getCards(Context context) {
        // Cached cards are reposted unless invalidated, and then without timestamps.
        if (isLoading == false && UserManager.getInstance().hasUser()) {
            // Don't trigger feed refresh if we already have cards, unless there's
            // an invalidation request.
            if (cards != null && !cards.isEmpty() && !invalidated) {
                // We have had already feed cards, just send them back!
                BusProvider.getInstance().post(new NewForYouEvent(null, null, cards));
            } else {
                // We don't have feed cards, we need to first retrieve them!
                isLoading = true;
                fetchFeedCards(context, null, null);
            }
        }
    }

    /**
     * Triggers an additional network request if there are available items and no request is already
     * in progress.
     */
    public void getOlderCards(Context context) {
        if (!isLoading && shouldLoadMore && UserManager.getInstance().hasUser()) {
            MixpanelHelper.track(context, "Activity: Load",
                    MixpanelHelper.createJson("Page", String.valueOf(page)));
            page++;
            isLoading = true;
            fetchFeedCards(context, beforeTimestamp, null);
        }
    }

    public void getNewerCards(Context context) {
        if (!isLoading && UserManager.getInstance().hasUser()) {
            isLoading = true;
            fetchFeedCards(context, null, afterTimestamp);
        }
    }

    /**
     * Exactly one of the two timestamps is normally set: before for older pages, after for newer
     * ones, neither for a first load.
     */
    private void fetchFeedCards(Context context, final String beforeTimestamp, final String afterTimestamp) {
        final Context applicationContext = context.getApplicationContext();
        DiscoverApiHelper.getFeedCards(context, beforeTimestamp, afterTimestamp, new Callback<ArrayList<FeedCard>>() {
            @Override
            public void success(ArrayList<FeedCard> newCards, Response response) {
                String beforeTimestampRes = ApiUtil.getHeader(response.getHeaders(), "x-before-timestamp");
                String afterTimestampRes = ApiUtil.getHeader(response.getHeaders(), "x-after-timestamp");

                // Only a first load or an older page advances the older cursor, and only a first
                // load or a newer page advances the newer one, so each cursor moves in its own
                // direction.
                if (TextUtils.isEmpty(afterTimestamp) && !TextUtils.isEmpty(beforeTimestampRes)) {
                    NewForYouManager.this.beforeTimestamp = beforeTimestampRes;
                }

                if (TextUtils.isEmpty(beforeTimestamp) && !TextUtils.isEmpty(afterTimestampRes)) {
                    NewForYouManager.this.afterTimestamp = afterTimestampRes;
                }

                // An empty older page means the history is exhausted, which stops any further
                // paging back.
                if (!TextUtils.isEmpty(beforeTimestamp) && newCards.size() == 0) {
                    shouldLoadMore = false;
                }

                addCards(newCards, !TextUtils.isEmpty(afterTimestamp));

                BusProvider.getInstance().post(new NewForYouEvent(beforeTimestamp, afterTimestamp, newCards));

                if (afterTimestamp == null && beforeTimestamp == null) {
                    invalidated = false;
                }

                // If the first load returned only a few cards, load the next older page as well
                if (afterTimestamp == null && beforeTimestamp == null
                        && cards.size() <= 2 && cards.size() > 0
                        && !TextUtils.isEmpty(beforeTimestampRes)) {
                    fetchFeedCards(applicationContext, beforeTimestampRes, null);
                } else {
                    isLoading = false;
                }
            }

            @Override
            public void failure(RetrofitError error) {
                BusProvider.getInstance().post(new NewForYouEvent(beforeTimestamp, afterTimestamp, error));

                isLoading = false;
            }
        });
    }

    public boolean isInvalidated() {
        return invalidated;
    }

    public void invalidate() {
        invalidated = true;
        clear();
    }
}
