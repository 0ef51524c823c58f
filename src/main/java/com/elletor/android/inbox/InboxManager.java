/*
 * Loads, caches and broadcasts inbox data for the signed-in user and each of their stores:
 * channels, messages, promotions, segments, unread badges, typing state and store or product
 * lookups. Most loaders first post any cached copy from the key-value store returned by
 * Snappy.get(), then request fresh data through InboxApiHelper with Retrofit callbacks. Those
 * callbacks write the cache and post result or error events on BusProvider. Outgoing messages get
 * default values and are cached at once. Any images are uploaded, the channel is created when it
 * is not cached, and the message is posted to the API; its internal status and cache entry are
 * then updated from the outcome. In-memory maps hold drafts, in-flight request markers, badge
 * strings and typing timestamps, and every caller shares them through the single instance from
 * getInstance.
 */
package com.elletor.android.inbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.LruCache;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.optimaize.langdetect.LanguageDetectedCallback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.ImageApiHelper;
import com.elletor.android.api.StorefrontApiHelper;
import com.elletor.android.api.event.PromotionMessagesEvent;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.inbox.api.InboxApiHelper;
import com.elletor.android.inbox.api.event.ChannelCreateErrorEvent;
import com.elletor.android.inbox.api.event.ChannelCreatedEvent;
import com.elletor.android.inbox.api.event.ChannelErrorEvent;
import com.elletor.android.inbox.api.event.ChannelEvent;
import com.elletor.android.inbox.api.event.ChannelMuteEvent;
import com.elletor.android.inbox.api.event.ChannelUpdatedEvent;
import com.elletor.android.inbox.api.event.ChannelsErrorEvent;
import com.elletor.android.inbox.api.event.ChannelsEvent;
import com.elletor.android.inbox.api.event.FirstProductEvent;
import com.elletor.android.inbox.api.event.MessageEvent;
import com.elletor.android.inbox.api.event.MessageLanguageDetectedEvent;
import com.elletor.android.inbox.api.event.MessageStatusErrorEvent;
import com.elletor.android.inbox.api.event.MessageTranslateEvent;
import com.elletor.android.inbox.api.event.MessagesErrorEvent;
import com.elletor.android.inbox.api.event.MessagesEvent;
import com.elletor.android.inbox.api.event.PromotionEvent;
import com.elletor.android.inbox.api.event.PromotionsEvent;
import com.elletor.android.inbox.api.event.SegmentsErrorEvent;
import com.elletor.android.inbox.api.event.SegmentsEvent;
import com.elletor.android.inbox.api.event.StoreParticipantEvent;
import com.elletor.android.inbox.event.PusherUserTypingEvent;
import com.elletor.android.inbox.event.PusherUserTypingStopEvent;
import com.elletor.android.inbox.exception.InboxPostMessageException;
import com.elletor.android.inbox.exception.InboxUploadImageException;
import com.elletor.android.inbox.model.BaseMessage;
import com.elletor.android.inbox.model.Channel;
import com.elletor.android.inbox.model.ChannelParticipantStatusUpdated;
import com.elletor.android.inbox.model.Count;
import com.elletor.android.inbox.model.Image;
import com.elletor.android.inbox.model.InboxPushData;
import com.elletor.android.inbox.model.ListMessage;
import com.elletor.android.inbox.model.Message;
import com.elletor.android.inbox.model.MessageData;
import com.elletor.android.inbox.model.Pagination;
import com.elletor.android.inbox.model.Participant;
import com.elletor.android.inbox.model.ParticipantPreferences;
import com.elletor.android.inbox.model.Promotion;
import com.elletor.android.inbox.model.Recipient;
import com.elletor.android.inbox.model.Segment;
import com.elletor.android.inbox.model.Sender;
import com.elletor.android.inbox.model.Status;
import com.elletor.android.inbox.model.UnreadMessagesCount;
import com.elletor.android.inbox.model.wizard.SegmentDraft;
import com.elletor.android.manager.Snappy;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.api.MerchantApiHelper;
import com.elletor.android.merchant.model.Discount;
import com.elletor.android.model.Me;
import com.elletor.android.model.Product;
import com.elletor.android.model.Store;
import com.elletor.android.model.ElletorImage;
import com.elletor.android.translate.TranslateManager;
import com.elletor.android.translate.model.Translate;
import com.elletor.android.ui.adapter.menu.UpdateMenuEvent;
import com.elletor.android.util.NotificationUtil;
import com.elletor.android.util.PicassoInstance;
import com.elletor.android.util.aFileChooser.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * All mutable state lives in instance fields of the one shared object, so every screen that calls
 * it reads and writes the same caches, flags and drafts.
 */
public class InboxManager {

    private static final String LOG_TAG = "InboxManager";

    /**
     * Caps each saved message list: subListMessages keeps only the first 20 entries, and new
     * messages are inserted at index 0, so a cached list of 25 is saved as its first 20.
     */
    private static final int MESSAGES_SAVED_IN_CHANNEL = 20;
    /**
     * Each key prefix is joined with ids to build store keys, for example KEY_MESSAGES + "c1"
     * gives "KEY_INBOX_MESSAGES:c1".
     */
    private static final String KEY_MESSAGES = "KEY_INBOX_MESSAGES:";
    private static final String KEY_LIST_MESSAGES = "KEY_INBOX_LIST_MESSAGES:";
    /**
     * Also used for the channels loading marker; that marker lives in paginationOperationsMap, not
     * in the persistent store, so the two uses never overwrite each other.
     */
    private static final String KEY_CHANNELS = "KEY_INBOX_CHANNELS:";
    private static final String KEY_CHANNEL = "KEY_INBOX_CHANNEL_V2:";
    private static final String KEY_CHANNELS_LAST_READ = "KEY_INBOX_CHANNEL_LAST_READ:";
    private static final String KEY_PRODUCT_DRAFT = "KEY_PRODUCT_DRAFT:";
    public static final String HINT_DISCOUNT = "INBOX_HINT_DISCOUNT";

    /**
     * Page size sent with every promotion messages request, for the first page and for pages
     * before a modifiedBefore cursor.
     */
    private static final int PROMOTION_MESSAGES_LIMIT = 10;

    /**
     * Serves both as the persistent promotions key prefix and as the in-flight marker prefix,
     * which are kept in different maps.
     */
    private static final String KEY_PROMOTIONS = "KEY_PROMOTIONS:";
    private static final String KEY_SEGMENTS = "KEY_SEGMENTS:";
    private static final String KEY_PRODUCT = "PRODUCT:";

    /**
     * Page size sent with every channels request.
     */
    private static final int CHANNELS_LIMIT = 20;
    /**
     * Used twice by the typing logic, as the delay between checks and as the staleness threshold
     * in milliseconds.
     */
    private static final long PARTICIPANT_TYPING_TIMEOUT = 5000;

    private static InboxManager instance;
    /**
     * Maximum entry count for storeCache; LruCache counts each entry as one unless sizeOf is
     * overridden, so at most four stores are kept.
     */
    private static final int STORE_CACHE_LIMIT = 4;

    private InboxManager() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static InboxManager getInstance() {
        if (instance == null) {
            instance = new InboxManager();
        }
        return instance;
    }

    /**
     * Posts through a Handler on the main looper, so subscribers receive the event on the main
     * thread, after the current main-thread task finishes, whatever thread calls this.
     */
    private static void postEvent(final Object event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(event);
            }
        });
    }

    /**
     * Holds two kinds of in-memory draft text: channel drafts keyed by the raw channel id, and
     * product drafts keyed by KEY_PRODUCT_DRAFT plus the product id. Nothing here is persisted.
     */
    private SimpleArrayMap<String, String> channelDraftMap = new SimpleArrayMap<>();
    /**
     * Segment drafts keyed by store id; kept in memory and cleared by both clearCache variants.
     */
    private SimpleArrayMap<String, SegmentDraft> drafts = new SimpleArrayMap<>();
    /**
     * The presence of a key marks a request as in flight; the Pagination value is only a marker
     * and is never read.
     */
    private SimpleArrayMap<String, Pagination> paginationOperationsMap = new SimpleArrayMap<>();
    /**
     * Maps each typing event to the time in milliseconds it was last seen; lookups use the event's
     * own equality.
     */
    private ArrayMap<PusherUserTypingEvent, Long> userTypingMap = new ArrayMap<>();

    /**
     * Badge text per "type:id" key: "" means no unread messages, and a missing key means unknown,
     * which makes getBadgeValue request fresh counts.
     */
    private SimpleArrayMap<String, String> badgeCacheMap = new SimpleArrayMap<>();
    /**
     * First published product per store id, filled by getPromotionProduct and cleared by both
     * clearCache variants.
     */
    private SimpleArrayMap<String, Product> productCache = new SimpleArrayMap<>();

    /**
     * Store objects per participant id; it may hold a placeholder Store while a fetch for that id
     * is running.
     */
    private LruCache<String, Store> storeCache = new LruCache<>(STORE_CACHE_LIMIT);

    /**
     * Keys of in-flight product lookups, so that only one request per store runs at a time.
     */
    private HashSet<String> operations = new HashSet<>();

    /**
     * Preload targets whose load is in flight, held here until a callback fires.
     */
    private HashSet<Target> preloadTargets = new HashSet<>();

    /**
     * Adding a fresh Pagination marks the key as busy, and removing it marks it as free; callers
     * must clear it in both success and failure, or later calls for the key return early.
     */
    private void setIsPaginating(String key, boolean isPaginating) {
        if (isPaginating) {
            paginationOperationsMap.put(key, new Pagination());
        } else {
            paginationOperationsMap.remove(key);
        }
    }

    /**
     * True while a marker exists for the key, that is, between setIsPaginating(key, true) and
     * setIsPaginating(key, false).
     */
    private boolean isPaginating(String key) {
        return paginationOperationsMap.get(key) != null;
    }


    /**
     * Starts a first-page refresh for the signed-in user and then for each of their stores. It
     * does nothing when there is no user or when the user preview is null.
     */
    public void getChannels(Context context) {
        if (UserManager.getInstance().hasUser()) {
            Me.UserPreview me = UserManager.getInstance().getMe().getUser();
            if (me != null) {
                getChannels(context, "user", me.getId(), true, null);
                if (UserManager.getInstance().hasStores()) {
                    for (Me.StorePreview store : UserManager.getInstance().getMe().getStores()) {
                        getChannels(context, "store", store.getId(), true, null);
                    }
                }
            }
        }
    }

    /**
     * Loads one page of channels for a user or store participant. For the first page
     * (modifiedBefore null), a cached list is posted at once with the fromCache flag set to true;
     * when useCache is false, that cached post ends the call, and otherwise a network refresh
     * follows. Only first-page results rewrite the caches, while older pages are posted without
     * being stored.
     */
    public void getChannels(Context context, final String senderType, final String senderId, boolean useCache, final String modifiedBefore) {
        // Returns early while a request for the same participant is running, so repeated calls
        // don't stack requests.
        if (isLoadingChannels(senderType, senderId)) {
            return;
        }

        ArrayList<Channel> fromCache = getCachedChannels(senderType, senderId);
        // Cached channels are shown only for the first page, since a paged request asks for
        // channels older than the cursor.
        if (fromCache != null && modifiedBefore == null) {
            BusProvider.getInstance().post(new ChannelsEvent(senderType, senderId, fromCache, true));
            if (!useCache) return;
        }
        // Exactly one of userId and storeId is set for "user" or "store"; for any other sender
        // type both are null.
        final String userId = TextUtils.equals("user", senderType) ? senderId : null;
        final String storeId = TextUtils.equals("store", senderType) ? senderId : null;

        // The marker is set before the request starts and cleared first thing in each callback.
        setIsLoadingChannels(senderType, senderId, true);
        InboxApiHelper.getChannelsForUserAndStoreId(context, userId, storeId, CHANNELS_LIMIT, modifiedBefore, new Callback<InboxApiHelper.Channels>() {
            @Override
            public void success(InboxApiHelper.Channels channels, Response response) {
                setIsLoadingChannels(senderType, senderId, false);
                if (modifiedBefore == null) {
                    // Last-read times are stored before the channels are saved, and each stored
                    // time also drops that participant's badge entry.
                    setChannelsLastReadAt(channels.channels, senderType, senderId);
                    // Replaces this participant's channel id list with exactly this page and saves
                    // each channel, which posts a ChannelUpdatedEvent for every one.
                    setCachedChannels(senderType, senderId, channels.channels);
                    for (Channel channel : channels.channels) {
                        // Merges the channel's embedded messages into the message cache and puts
                        // the merged list back on the channel; a channel without messages gets
                        // null back.
                        ArrayList<Message> messages = insertMessagesToCache(channel);
                        channel.setMessages(messages);
                    }
                }
                BusProvider.getInstance().post(new ChannelsEvent(senderType, senderId, channels.channels, false));
            }

            @Override
            public void failure(RetrofitError error) {
                setIsLoadingChannels(senderType, senderId, false);
                BusProvider.getInstance().post(new ChannelsErrorEvent(senderType, senderId));
            }
        });
    }

    /**
     * For example, "store" and "42" give "KEY_INBOX_CHANNELS:store:42".
     */
    private String getChannelsOperationKey(String senderType, String senderId) {
        return KEY_CHANNELS + senderType + ":" + senderId;
    }

    private boolean isLoadingChannels(String senderType, String senderId) {
        return isPaginating(getChannelsOperationKey(senderType, senderId));
    }

    private void setIsLoadingChannels(String senderType, String senderId, boolean isLoading) {
        String key = getChannelsOperationKey(senderType, senderId);
        setIsPaginating(key, isLoading);
    }

    /**
     * Guards getChannelsUnreadMessagesCount so that only one counts request runs at a time; both
     * callbacks reset it.
     */
    private boolean isLoadingUnreadMessagesCounts;

    /**
     * Requests unread counts for the user and all of their stores in one call, then rebuilds the
     * badge strings. It is skipped when there is no user or a request is already running.
     */
    public void getChannelsUnreadMessagesCount(Context context) {
        if (UserManager.getInstance().hasUser() && !isLoadingUnreadMessagesCounts) {
            isLoadingUnreadMessagesCounts = true;
            String storeIds = null;
            if (UserManager.getInstance().hasStores()) {
                // Builds a comma-joined id list: stores "a" and "b" give ",a,b", and substring(1)
                // drops the leading comma to leave "a,b". storeIds stays null when the user has no
                // stores.
                storeIds = "";
                for (Me.StorePreview store : UserManager.getInstance().getMe().getStores()) {
                    storeIds += ("," + store.getId());
                }
                storeIds = storeIds.substring(1);
            }
            final Me.UserPreview user = UserManager.getInstance().getMe().getUser();
            InboxApiHelper.getUnreadMessagesCount(context, user.getId(), storeIds, new Callback<InboxApiHelper.Counts>() {
                @Override
                public void success(InboxApiHelper.Counts counts, Response response) {
                    updateBadgeCacheMap(counts.counts);
                    isLoadingUnreadMessagesCounts = false;
                }

                @Override
                public void failure(RetrofitError error) {
                    isLoadingUnreadMessagesCounts = false;
                }
            });


        }
    }

    /**
     * Turns each server count into badge text and stores it under the participant's "type:id" key.
     * A value of 3 gives "3", a value of 9 marked as a lower bound gives "9+", and 0 gives "". One
     * UpdateMenuEvent follows for the whole batch.
     */
    private void updateBadgeCacheMap(ArrayList<Count> counts) {
        for (Count count : counts) {
            Participant participant = count.getParticipant();
            UnreadMessagesCount unreadMessages = count.getUnreadMessagesCount();
            String participantCacheKey = getBadgeCountCacheKey(participant.getType(), participant.getId());
            int unreadCount = unreadMessages.getValue();
            String badgeValue = unreadCount > 0 ? (unreadCount + (unreadMessages.isLowerBound() ? "+" : "")) : "";
            badgeCacheMap.put(participantCacheKey, badgeValue);
        }
        postUpdateMenuEvent();
    }

    /**
     * Posts cached segments for the store when there are any. When shouldLoadCached is false, a
     * cache hit ends the call; otherwise the server list replaces the cache and is posted. There
     * is no in-flight guard, so overlapping calls each send a request.
     */
    public void getSegmentsForStore(Context context, final String storeId, boolean shouldLoadCached) {

        ArrayList<Segment> fromCache = getCachedSegments(storeId);
        if (fromCache != null) {
            BusProvider.getInstance().post(new SegmentsEvent(storeId, fromCache));
            if (!shouldLoadCached) {
                return;
            }
        }

        InboxApiHelper.getSegments(context, storeId, new Callback<InboxApiHelper.Segments>() {
            @Override
            public void success(InboxApiHelper.Segments segments, Response response) {
                setCachedSegments(storeId, segments.segments);
                BusProvider.getInstance().post(new SegmentsEvent(storeId, segments.segments));
            }

            @Override
            public void failure(RetrofitError error) {
                BusProvider.getInstance().post(new SegmentsErrorEvent(storeId));
            }
        });
    }

    private String getPromotionsOperationsKey(String storeId) {
        return KEY_PROMOTIONS + storeId;
    }

    /**
     * True while a promotions request for the store is running.
     */
    public boolean isLoadingPromotions(String storeId) {
        return isPaginating(getPromotionsOperationsKey(storeId));
    }

    /**
     * Loads a page of promotions. The first page posts a non-empty cached list first, and when
     * shouldLoadCached is false that ends the call. Each successful page removes the matching list
     * messages from the list-message cache; only the first page is written to the promotions
     * cache. The result event carries the server's pagination for the next page.
     */
    public void getPromotionMessagesForStore(Context context, final String storeId, boolean shouldLoadCached, final String modifiedBefore) {

        if (modifiedBefore == null) {
            ArrayList<Promotion> fromCache = getCachedPromotions(storeId);
            if (fromCache != null && !fromCache.isEmpty()) {
                BusProvider.getInstance().post(new PromotionsEvent(storeId, fromCache, null, true, true));
                if (!shouldLoadCached) {
                    return;
                }
            }
        }

        // The cache is posted before this guard, so callers still get cached data while a request
        // is already running.
        if (isPaginating(getPromotionsOperationsKey(storeId))) {
            return;
        }

        setIsPaginating(getPromotionsOperationsKey(storeId), true);

        InboxApiHelper.getPromotionMessages(context, storeId, PROMOTION_MESSAGES_LIMIT, modifiedBefore, new Callback<InboxApiHelper.Promotions>() {
            @Override
            public void success(InboxApiHelper.Promotions promotions, Response response) {

                setIsPaginating(getPromotionsOperationsKey(storeId), false);

                mergeLoadedPromotions(storeId, promotions.promotions);

                if (modifiedBefore == null) {
                    setCachedPromotions(storeId, promotions.promotions);
                }

                BusProvider.getInstance().post(new PromotionsEvent(storeId, promotions.promotions, promotions.pagination, false, true));
            }

            @Override
            public void failure(RetrofitError error) {
                setIsPaginating(getPromotionsOperationsKey(storeId), false);
                // The failure event uses the two-argument constructor, with no promotion list.
                BusProvider.getInstance().post(new PromotionsEvent(storeId, false));
            }
        });
    }

    /**
     * Applies a single changed promotion: removes its message from the store's cached list
     * messages, then posts a PromotionEvent on the main thread.
     */
    public void updatePromotion(String storeId, Promotion promotion) {
        mergeLoadedPromotions(storeId, new ArrayList<>(Arrays.asList(promotion)));
        postEvent(new PromotionEvent(storeId, promotion));
    }

    /**
     * Drops each cached list message that equals the message of any given promotion, so a sent
     * list message disappears from the list once it comes back as a promotion. The remaining list
     * is saved again, trimmed to 20.
     */
    private void mergeLoadedPromotions(String storeId, ArrayList<Promotion> promotions) {
        ArrayList<Message> listMessages = getCachedListMessages(storeId);
        if (listMessages != null && listMessages.size() >= 0) {
            Iterator<Message> iterator = listMessages.iterator();
            while (iterator.hasNext()) {
                Message listMessage = iterator.next();
                for (Promotion promotion : promotions) {
                    if (promotion.getMessage().equals(listMessage)) {
                        iterator.remove();
                    }
                }
            }

            setCachedListMessages(storeId, listMessages);
        }
    }

    public void setCachedPromotions(String storeId, ArrayList<Promotion> promotion) {
        Snappy.get().saveList(getPromotionsKey(storeId), promotion);
    }

    /**
     * Callers treat a null result as "nothing cached".
     */
    public ArrayList<Promotion> getCachedPromotions(String storeId) {
        return Snappy.get().retrieveList(getPromotionsKey(storeId), Promotion.class);
    }

    private String getPromotionsKey(String storeId) {
        return KEY_PROMOTIONS + storeId;
    }

    /**
     * Posts the cached list messages for a store only when at least one exists; nothing is posted
     * for a missing or empty list.
     */
    public void getCachedPromotionMessagesForStore(String storeId) {
        ArrayList<Message> listMessages = getCachedListMessages(storeId);
        if (listMessages == null || listMessages.size() < 1)
            return;
        BusProvider.getInstance().post(new PromotionMessagesEvent(storeId, listMessages));
    }

    private String getSegmentKey(String storeId) {
        return KEY_SEGMENTS + storeId;
    }

    private void setCachedSegments(String storeId, ArrayList<Segment> viewSegments) {
        Snappy.get().saveList(getSegmentKey(storeId), viewSegments);
    }

    public ArrayList<Segment> getCachedSegments(String storeId) {
        return Snappy.get().retrieveList(getSegmentKey(storeId), Segment.class);
    }

    /**
     * Removes the stored segment list; it is called only from the clear-cache paths.
     */
    private void removeSegments(String storeId) {
        String key = getSegmentKey(storeId);
        Snappy.get().remove(key);
    }

    /**
     * A cached channel is posted as a ChannelEvent and no request is made. Without one,
     * createChannel is asked to build the channel, and that request posts ChannelCreatedEvent or
     * ChannelCreateErrorEvent.
     */
    public void getCachedOrCreateChannel(final Context context, final String channelId, final String senderType, String senderId) {
        Channel cachedChannel = getCachedChannel(channelId);
        if (cachedChannel != null) {
            BusProvider.getInstance().post(new ChannelEvent(channelId, cachedChannel));
        }
        if (cachedChannel == null) {
            createChannel(context, channelId, senderType, senderId);
        }
    }

    /**
     * Posts cached messages first with the fromCache flag set; when shouldLoadCached is false, a
     * cache hit ends the call. Fresh messages are merged with unsent cached ones and then posted
     * together with the server pagination.
     */
    public void getMessages(Context context, final String channelId, boolean shouldLoadCached) {
        ArrayList<Message> fromCache = getCachedMessages(channelId);
        if (fromCache != null) {
            BusProvider.getInstance().post(new MessagesEvent(channelId, fromCache, null, true));
            if (!shouldLoadCached) {
                return;
            }
        }
        InboxApiHelper.getMessages(context, channelId, new Callback<InboxApiHelper.MessagesResponse>() {
            @Override
            public void success(InboxApiHelper.MessagesResponse messagesResponse, Response response) {
                // mergeLoadedMessages adds unsent messages to the front of the server list itself,
                // so the event posted next includes them too.
                mergeLoadedMessages(channelId, messagesResponse.messages);
                BusProvider.getInstance().post(new MessagesEvent(channelId, messagesResponse.messages, messagesResponse.pagination, false));
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                BusProvider.getInstance().post(new MessagesErrorEvent(channelId));
            }
        });
    }

    /**
     * Loads an older page of messages using the raw channel id as the in-flight key; a second call
     * for the same channel is ignored until this one finishes. Paged results are posted but never
     * cached.
     */
    public void getPaginatedMessages(Context context, final String channelId, Pagination paginationBefore) {
        if (isPaginating(channelId)) return;

        setIsPaginating(channelId, true);

        InboxApiHelper.getPaginatedMessages(context, channelId, paginationBefore, new Callback<InboxApiHelper.MessagesResponse>() {
            @Override
            public void success(InboxApiHelper.MessagesResponse messagesResponse, Response response) {
                setIsPaginating(channelId, false);

                BusProvider.getInstance().post(new MessagesEvent(channelId, messagesResponse.messages, messagesResponse.pagination, false));
            }

            @Override
            public void failure(RetrofitError error) {
                setIsPaginating(channelId, false);

                BusProvider.getInstance().post(new MessagesErrorEvent(channelId));
            }
        });
    }


    public boolean isLoadingPaginatedMessages(String channelId) {
        return isPaginating(channelId);
    }

    /**
     * Copies the pushed status onto every participant of the cached channel whose id matches, and
     * saves the channel only when one matched. When the updated participant is the signed-in user
     * or one of their stores, unread counts are then refetched; none of this runs when the channel
     * is not cached.
     */
    public void setChannelParticipantLastReadAt(Context context, ChannelParticipantStatusUpdated channelParticipantStatusUpdated) {
        Participant participant = channelParticipantStatusUpdated.getParticipant();
        if (participant != null) {
            Channel channel = getCachedChannel(channelParticipantStatusUpdated.getChannelId());
            if (channel != null) {
                boolean needUpdate = false;
                for (Participant p : channel.getParticipants()) {
                    if (TextUtils.equals(participant.getId(), p.getId())) {
                        p.setStatus(channelParticipantStatusUpdated.getParticipant().getStatus());
                        needUpdate = true;
                    }
                }
                if (needUpdate) saveChannel(channel);

                if (InboxUtil.isSignedInUser(context, participant.getType(), participant.getId())) {
                    getChannelsUnreadMessagesCount(context);
                }
            }
        }
    }

    /**
     * Returns the last-read time of the first participant, other than the given one, that has a
     * status, which is the other side of the conversation. It returns null when the channel is not
     * cached or no such participant exists.
     */
    public String getChannelParticipantLastReadAt(String channelId, String myParticipantType, String myParticipantId) {
        String lastReadAt = null;
        Channel channel = getCachedChannel(channelId);
        if (channel != null) {
            for (Participant participant : channel.getParticipants()) {
                if (participant.getStatus() != null && !InboxUtil.isSame(participant, myParticipantType, myParticipantId)) {
                    lastReadAt = participant.getStatus().getLastReadAt();
                    break;
                }
            }
        }
        return lastReadAt;
    }

    /**
     * For example, channel "c1" with "user" and "u1" gives
     * "KEY_INBOX_CHANNEL_LAST_READ:c1:user:u1".
     */
    private String getChannelLastReadKey(String channelId, String myParticipantType, String myParticipantId) {
        return KEY_CHANNELS_LAST_READ + channelId + ":" + myParticipantType + ":" + myParticipantId;
    }

    public String getChannelLastReadAt(String channelId, String myParticipantType, String myParticipantId) {
        String key = getChannelLastReadKey(channelId, myParticipantType, myParticipantId);
        return Snappy.get().retrieveObject(key, String.class);
    }

    /**
     * A null time removes the stored entry instead of saving it. Either way, the participant's
     * badge entry is dropped, so the next getBadgeValue call fetches fresh counts.
     */
    public void setChannelLastReadAt(String channelId, String participantType, String participantId, String lastReadAt) {
        String key = getChannelLastReadKey(channelId, participantType, participantId);
        if (lastReadAt != null) {
            Snappy.get().saveObject(key, lastReadAt);
        } else {
            Snappy.get().remove(key);
        }

        invalidateBadgeCount(participantType, participantId);
    }

    private void removeChannelLastRead(String channelId, String myParticipantType, String myParticipantId) {
        String key = getChannelLastReadKey(channelId, myParticipantType, myParticipantId);
        Snappy.get().remove(key);
    }

    /**
     * Stores the last-read time for the given participant in every channel. Each stored time also
     * drops that participant's badge entry.
     */
    private void setChannelsLastReadAt(ArrayList<Channel> channels, String senderType, String senderId) {
        for (Channel channel : channels) {
            setChannelLastRead(channel, senderType, senderId);
        }
    }

    /**
     * Only participants that have a status and match the given type and id are used; the others
     * are skipped.
     */
    private void setChannelLastRead(Channel channel, String senderType, String senderId) {
        for (Participant participant : channel.getParticipants()) {
            if (participant.getStatus() == null) continue;

            if (InboxUtil.isSame(participant, senderType, senderId)) {
                setChannelLastReadAt(channel.getId(), senderType, senderId, participant.getStatus().getLastReadAt());
            }
        }
    }

    public String getDraftProductMessage(String productId) {
        return channelDraftMap.get(getDraftKey(productId));
    }

    public void setDraftProductMessage(String productId, String message) {
        channelDraftMap.put(getDraftKey(productId), message);
    }

    public void clearProductDraftMessage(String productId) {
        channelDraftMap.remove(getDraftKey(productId));
    }

    /**
     * The prefix keeps product drafts apart from channel drafts, which share channelDraftMap under
     * bare channel ids.
     */
    private String getDraftKey(String publicId) {
        return KEY_PRODUCT_DRAFT + publicId;
    }

    /**
     * Channel drafts are stored under the bare channel id; see getDraftKey for product drafts.
     */
    public String getDraftMessage(String channelId) {
        return channelDraftMap.get(channelId);
    }

    public void putDraftMessage(String channelId, String message) {
        channelDraftMap.put(channelId, message);
    }

    public void clearDraftMessage(String channelId) {
        channelDraftMap.remove(channelId);
    }

    private String getMessagesKey(String channelId) {
        return KEY_MESSAGES + channelId;
    }

    private String getListMessagesKey(String storeId) {
        return KEY_LIST_MESSAGES + storeId;
    }

    public ArrayList<Message> getCachedMessages(String channelId) {
        return Snappy.get().retrieveList(getMessagesKey(channelId), Message.class);
    }

    /**
     * Keeps cached messages that failed or are still sending, and puts them ahead of the server
     * list before saving. For example, cached [A (error), B] and server [C, B] are saved as [A, C,
     * B].
     */
    private void mergeLoadedMessages(String channelId, ArrayList<Message> messages) {
        ArrayList<Message> unSentMessages = new ArrayList<>();
        ArrayList<Message> cachedMessages = getCachedMessages(channelId);
        if (cachedMessages != null) {
            for (Message message : cachedMessages) {
                if (message.hasError() || message.isSending()) {
                    unSentMessages.add(message);
                }
            }
        }
        messages.addAll(0, unSentMessages);
        setCachedMessages(channelId, messages);
    }

    /**
     * A null list is ignored; any other list is saved trimmed to its first 20 entries.
     */
    private void setCachedMessages(String channelId, ArrayList<Message> messages) {
        if (messages != null) {
            Snappy.get().saveList(getMessagesKey(channelId), subListMessages(messages, MESSAGES_SAVED_IN_CHANNEL));
        }
    }

    private void removeMessages(String channelId) {
        Snappy.get().remove(getMessagesKey(channelId));
    }

    private void removeListMessages(String storeId) {
        Snappy.get().remove(getListMessagesKey(storeId));
    }

    /**
     * Finds the message with Message.equals and saves the list again only when it was found.
     */
    public void deleteListMessage(String storeId, Message messageToDelete) {
        ArrayList<Message> listMessages = getCachedListMessages(storeId);
        if (listMessages != null) {
            int index = listMessages.indexOf(messageToDelete);
            if (index != -1) {
                listMessages.remove(index);
                setCachedListMessages(storeId, listMessages);
            }
        }
    }

    public ArrayList<Message> getCachedListMessages(String storeId) {
        return Snappy.get().retrieveList(getListMessagesKey(storeId), Message.class);
    }

    /**
     * Saves the list trimmed to its first 20 entries, the same cap used for channel messages.
     */
    private void setCachedListMessages(String storeId, ArrayList<Message> messages) {
        Snappy.get().saveList(getListMessagesKey(storeId), subListMessages(messages, MESSAGES_SAVED_IN_CHANNEL));
    }

    /**
     * Returns a new list holding the first limit entries, or the same list when it is already
     * within the limit. For example, 25 entries with a limit of 20 give a copy of entries 0 to 19.
     */
    private ArrayList<Message> subListMessages(ArrayList<Message> messages, int limit) {
        return messages.size() > limit ? new ArrayList<>(messages.subList(0, limit)) : messages;
    }

    /**
     * Looks only in the channel's message cache; messages for store segment channels are kept in
     * the list-message cache and are not found here.
     */
    public boolean hasMessage(Message message) {
        ArrayList<Message> messages = getCachedMessages(message.getChannelId());
        return messages != null && messages.contains(message);
    }

    /**
     * Inserts or replaces one message. Store segment channel messages go to the sender's
     * list-message collection. All others go into the channel's message cache: new ones at index
     * 0, existing ones replaced in place. The message is also copied into the cached channel's own
     * message list, the channel's modified time is updated, and the channel is saved, which posts
     * a ChannelUpdatedEvent.
     */
    public void insertMessageToCache(Message message) {
        if (shouldBeCachedInListMessageCollection(message)) {
            insertListMessageToCache(message);
        } else {
            ArrayList<Message> messages = getCachedMessages(message.getChannelId());
            if (messages == null) {
                messages = new ArrayList<>();
            }
            int index = messages.indexOf(message);
            if (index == -1) {
                messages.add(0, message);
            } else {
                messages.set(index, message);
            }

            setCachedMessages(message.getChannelId(), messages);

            Channel channel = getCachedChannel(message.getChannelId());
            if (channel != null) {
                // A channel that has no message list yet gets a new one holding just this message.
                if (channel.getMessages() == null) {
                    channel.setMessages(new ArrayList<Message>());
                    channel.getMessages().add(0, message);
                } else {
                    int messageIndex = channel.getMessages().indexOf(message);
                    if (messageIndex == -1) {
                        channel.getMessages().add(0, message);
                    } else {
                        channel.getMessages().set(messageIndex, message);
                    }
                }
                channel.updateModifiedAt(message);
                saveChannel(channel);
            }
        }
    }

    /**
     * Decides only from the channel id format, as judged by InboxUtil.
     */
    private boolean shouldBeCachedInListMessageCollection(Message message) {
        return InboxUtil.isStoreSegmentChannel(message.getChannelId());
    }

    /**
     * Keyed by the sender id, which for a store sender is the store id that getCachedListMessages
     * and getCachedPromotionMessagesForStore look up.
     */
    private void insertListMessageToCache(Message message) {
        ArrayList<Message> messages = getCachedListMessages(message.getSender().getId());
        if (messages == null) {
            messages = new ArrayList<>();
        }
        int index = messages.indexOf(message);
        if (index == -1) {
            messages.add(0, message);
        } else {
            messages.set(index, message);
        }

        setCachedListMessages(message.getSender().getId(), messages);
    }

    /**
     * Merges a channel's embedded messages into its message cache and returns the merged list, or
     * null when the channel has no messages. New messages are each put at index 0 in turn, so
     * uncached channel messages [m1, m2] make the list start [m2, m1].
     */
    public ArrayList<Message> insertMessagesToCache(Channel channel) {
        ArrayList<Message> messages = null;
        if (channel.getMessages() != null && channel.getMessages().size() > 0) {
            messages = getCachedMessages(channel.getId());
            if (messages == null) {
                messages = new ArrayList<>();
            }
            for (Message message : channel.getMessages()) {
                int index = messages.indexOf(message);
                if (index == -1) {
                    messages.add(0, message);
                } else {
                    messages.set(index, message);
                }
            }
            setCachedMessages(channel.getId(), messages);
        }
        return messages;
    }

    public void postUpdateMenuEvent() {
        postEvent(new UpdateMenuEvent());
    }

    private String getCachedChannelKey(String channelId) {
        return KEY_CHANNEL + channelId;
    }

    /**
     * Reads the channel saved by saveChannel under KEY_CHANNEL plus the id.
     */
    public Channel getCachedChannel(String channelId) {
        return Snappy.get().retrieveObject(getCachedChannelKey(channelId), Channel.class);
    }

    /**
     * Every save also posts a ChannelUpdatedEvent on the main thread, so a bulk save through
     * setCachedChannels posts one event per channel.
     */
    private void saveChannel(Channel channel) {
        Snappy.get().saveObject(getCachedChannelKey(channel.getId()), channel);
        postEvent(new ChannelUpdatedEvent(channel));
    }

    /**
     * Deletes the stored channel without posting any event.
     */
    private void removeChannel(String channelId) {
        Snappy.get().remove(getCachedChannelKey(channelId));
    }

    private String getChannelIdsKey(String myParticipantType, String myParticipantId) {
        return KEY_CHANNELS + myParticipantType + ":" + myParticipantId;
    }

    /**
     * Returns the participant's channel ids in their saved order, or null when none were saved.
     */
    private String[] getChannelIds(String myParticipantType, String myParticipantId) {
        String key = getChannelIdsKey(myParticipantType, myParticipantId);
        return Snappy.get().retrieve(key, String.class);
    }

    private void removeChannelIds(String myParticipantType, String myParticipantId) {
        String key = getChannelIdsKey(myParticipantType, myParticipantId);
        Snappy.get().remove(key);
    }

    private void saveChannelIds(String myParticipantType, String myParticipantId, String[] channelIds) {
        String key = getChannelIdsKey(myParticipantType, myParticipantId);
        Snappy.get().save(key, channelIds);
    }

    /**
     * Rebuilds channel objects in id-list order and skips ids whose channel is no longer stored.
     * The result is null only when there is no id list at all.
     */
    private ArrayList<Channel> getCachedChannels(String myParticipantType, String myParticipantId) {
        String[] channelIds = getChannelIds(myParticipantType, myParticipantId);
        if (channelIds != null) {
            ArrayList<Channel> channels = new ArrayList<>();
            for (String channelId : channelIds) {
                Channel channel = getCachedChannel(channelId);
                if (channel != null) {
                    channels.add(channel);
                }
            }
            return channels;
        }
        return null;
    }

    /**
     * Saves every channel, then replaces the participant's id list with exactly these ids. A
     * channel missing from the new list drops out of the list, but its stored object is kept.
     */
    private void setCachedChannels(String myParticipantType, String myParticipantId, ArrayList<Channel> channels) {
        String[] channelIds = new String[channels.size()];
        for (int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);
            channelIds[i] = channel.getId();
            saveChannel(channel);
        }
        saveChannelIds(myParticipantType, myParticipantId, channelIds);
    }

    /**
     * Clears every in-memory draft, pagination marker, typing entry and cached product, not only
     * this store's, but removes persistent channel, segment and list-message data for this store
     * only. badgeCacheMap, storeCache and operations are left as they are.
     */
    public void clearCacheForStore(String storeId) {
        channelDraftMap.clear();
        drafts.clear();
        paginationOperationsMap.clear();
        userTypingMap.clear();
        productCache.clear();
        clearCache("store", storeId);
        removeSegments(storeId);
        removeListMessages(storeId);
    }

    /**
     * Clears the in-memory maps and then the persistent data of the signed-in user and each store.
     * The user must still be available, because their ids are needed to find what to remove.
     */
    public void clearCache() {
        channelDraftMap.clear();
        drafts.clear();
        paginationOperationsMap.clear();
        userTypingMap.clear();
        productCache.clear();
        if (UserManager.getInstance().hasUser()) {
            Me.UserPreview me = UserManager.getInstance().getMe().getUser();
            if (me != null) {
                clearCache("user", me.getId());
                if (UserManager.getInstance().hasStores()) {
                    for (Me.StorePreview store : UserManager.getInstance().getMe().getStores()) {
                        clearCache("store", store.getId());
                        removeSegments(store.getId());
                        removeListMessages(store.getId());
                    }
                }
            }
        }
    }

    /**
     * Removes the id list first and then, for each listed channel, the channel, its messages and
     * this participant's last-read entry; without an id list nothing is removed.
     */
    private void clearCache(String myParticipantType, String myParticipantId) {
        String[] channelIds = getChannelIds(myParticipantType, myParticipantId);
        if (channelIds != null) {
            removeChannelIds(myParticipantType, myParticipantId);
            for (String channelId : channelIds) {
                removeChannel(channelId);
                removeMessages(channelId);
                removeChannelLastRead(channelId, myParticipantType, myParticipantId);
            }
        }
    }


    /**
     * Sends a failed message again through the same path it first used: list messages through
     * postListMessage and all others through postMessage.
     */
    public Message retryMessage(Context context, Message message) {
        return message.isListMessage() ? postListMessage(context, message) : postMessage(context, message);
    }

    /**
     * Removes illegal characters from the text with InboxUtil and gives the message a new UUID
     * before sending.
     */
    public Message postMessage(final Context context, final String channelId, String senderType, String senderId, final String text) {
        String textFormatted = InboxUtil.removeIllegalMessageTextChars(text);
        Message message = new Message(ApiUtil.createUUID(), channelId, new Sender(senderType, senderId), textFormatted);

        return postMessage(context, message);
    }

    /**
     * Only the local Uri is set here; postMessage uploads the image because the message has no
     * image URL yet.
     */
    public Message postMessage(final Context context, final String channelId, String senderType, String senderId, final Uri imageUri) {
        MessageData messageData = new MessageData();
        Image image = new Image();
        image.setInternalUri(imageUri);
        messageData.setImage(image);

        return postMessage(context, channelId, senderType, senderId, "image", messageData);
    }

    public Message postMessage(final Context context, final String channelId, String senderType, String senderId, Product product) {
        MessageData messageData = new MessageData();
        messageData.setProduct(product);

        return postMessage(context, channelId, senderType, senderId, "product", messageData);
    }

    public Message postMessage(final Context context, final String channelId, String senderType, String senderId, Discount discount) {
        MessageData messageData = new MessageData();
        // Wraps the merchant discount in the inbox model Discount together with the sender id.
        messageData.setDiscount(new com.elletor.android.inbox.model.Discount(senderId, discount));

        return postMessage(context, channelId, senderType, senderId, "discount", messageData);
    }

    public Message postMessage(final Context context, final String channelId, String senderType, String senderId, String type, MessageData messageData) {
        Message message = new Message(ApiUtil.createUUID(), channelId, new Sender(senderType, senderId), type, messageData);

        return postMessage(context, message);
    }

    /**
     * Builds a "list:promotion" message that is always sent as a store. Its top-level text is the
     * text of the last text item: items [text "a", image, text "b"] give "b", and no text items
     * give null.
     */
    public Message postMessage(final Context context, String channelId, String senderId, ListMessage listMessage) {
        MessageData messageData = new MessageData();
        messageData.setList(listMessage);

        Message message = new Message(ApiUtil.createUUID(), channelId, new Sender("store", senderId), "list:promotion", messageData);

        String text = null;
        for (BaseMessage msg : listMessage.getItems()) {
            if (msg.isTypeText()) {
                text = msg.getData().getText();
            }
        }
        message.getData().setText(text);
        message = postListMessage(context, message);
        return message;
    }

    /**
     * Uploads each list item image that has no URL yet, then sends the message once all uploads
     * succeed. The message is cached first, so it shows up before the uploads finish. With nothing
     * to upload, it goes through postMessage instead. It returns the same message object that the
     * callbacks later update.
     */
    private Message postListMessage(final Context context, Message message) {
        Message m = message;
        int imagesCount = 0;
        for (BaseMessage listMessage : message.getData().getList().getItems()) {
            if (listMessage.hasImage() && !listMessage.hasImageUrl()) {
                imagesCount++;
            }
        }
        if (imagesCount > 0) {
            setMessageDefaultValues(m);
            insertMessageToCache(m);

            // The message is posted once every pending image has been uploaded
            final Counter counter = new Counter(imagesCount);
            // The upload callbacks use the application context, which lives as long as the
            // process, rather than the context passed in.
            final Context applicationContext = context.getApplicationContext();
            for (final BaseMessage listMessage : m.getData().getList().getItems()) {
                if (listMessage.hasImage() && !listMessage.hasImageUrl()) {
                    final Uri uri = listMessage.getData().getImage().getInternalUri();
                    final Message messageImage = m;

                    String ownerType = m.getSender().getType();
                    String ownerId = m.getSender().getId();
                    uploadImage(context, uri, ownerType, ownerId, new Callback<List<ElletorImage>>() {
                        @Override
                        public void success(List<ElletorImage> images, Response response) {
                            // The first returned image is attached to this list item.
                            ElletorImage image = images.get(0);
                            listMessage.getData().getImage().setElletorImage(image);
                            // Only successes are counted. With three pending images, the third
                            // success sends the message; if any upload fails, the count never
                            // reaches three and the message is left marked as failed.
                            counter.increase();
                            if (counter.isLimitReached()) {
                                postMessageAndCheckChannel(applicationContext, messageImage);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // Network errors and null errors are not logged; every other failure
                            // kind is logged with the message before it is marked as failed.
                            if (error != null && error.getKind() != RetrofitError.Kind.NETWORK) {
                                LogHelper.logExceptionToFabric(new InboxUploadImageException(messageImage, error));
                            }
                            errorSendingMessage(messageImage);
                        }
                    });
                }
            }
        } else {
            m = postMessage(context, message);
        }

        return m;
    }

    /**
     * Sets the default values, then either uploads an unsent image before sending or sends at
     * once. An analytics event with the message id and sender type is tracked right away, and the
     * same message is returned before any request finishes, so callers can show it immediately.
     */
    private Message postMessage(final Context context, final Message message) {
        final Context applicationContext = context.getApplicationContext();
        setMessageDefaultValues(message);

        // An image message that already has a URL, as on a retry after the upload succeeded, skips
        // the upload.
        if ("image".equals(message.getType()) && !message.hasImageUrl()) {
            insertMessageToCache(message);

            uploadImage(context, message, new Callback<List<ElletorImage>>() {

                @Override
                public void success(List<ElletorImage> images, Response response) {
                    ElletorImage image = images.get(0);
                    message.getData().getImage().setElletorImage(image);
                    postMessageAndCheckChannel(applicationContext, message);
                }

                @Override
                public void failure(RetrofitError error) {
                    if (error != null && error.getKind() != RetrofitError.Kind.NETWORK) {
                        LogHelper.logExceptionToFabric(new InboxUploadImageException(message, error));
                    }
                    errorSendingMessage(message);
                }
            });
        } else {
            postMessageAndCheckChannel(context, message);
        }

        JSONObject jsonObject = MixpanelHelper.createJson("Message ID", message.getId());
        MixpanelHelper.addParam(jsonObject, "Sender Type", message.getSender().getType());
        MixpanelHelper.track(context, "Inbox: Message: Send", jsonObject);

        return message;
    }

    /**
     * Marks the message with internal status 2, posts it on the bus and caches it before any
     * network work. If the channel is not cached, it is created first, and a failure to create it
     * marks the message as failed.
     */
    private void postMessageAndCheckChannel(final Context context, final Message message) {
        final Context applicationContext = context.getApplicationContext();

        message.setInternalStatus(2);
        // Posts the Message object itself, so subscribers receive each status change of an
        // outgoing message.
        BusProvider.getInstance().post(message);
        insertMessageToCache(message);

        Channel cachedChannel = getCachedChannel(message.getChannelId());
        if (cachedChannel != null) {
            postMessageToApi(context, message);
        } else {
            createChannel(applicationContext, message.getChannelId(), message.getSender().getType(), message.getSender().getId(), new Callback<Channel>() {
                @Override
                public void success(Channel channel, Response response) {
                    postMessageToApi(applicationContext, message);
                }

                @Override
                public void failure(RetrofitError error) {
                    if (error != null && error.getKind() != RetrofitError.Kind.NETWORK) {
                        LogHelper.logExceptionToFabric(new InboxPostMessageException(message, error));
                    }
                    errorSendingMessage(message);
                }
            });
        }
    }

    /**
     * On success, the server's message object gets status 1, replaces the local entry in the cache
     * by equality and is posted. On failure, the local message is marked as failed.
     */
    private void postMessageToApi(final Context context, final Message message) {
        InboxApiHelper.postMessage(context, message, new Callback<Message>() {
            @Override
            public void success(Message m, Response response) {
                m.setInternalStatus(1);
                insertMessageToCache(m);

                BusProvider.getInstance().post(m);
            }

            @Override
            public void failure(RetrofitError error) {
                if (error != null && error.getKind() != RetrofitError.Kind.NETWORK) {
                    LogHelper.logExceptionToFabric(new InboxPostMessageException(message, error));
                }
                errorSendingMessage(message);
            }
        });
    }

    /**
     * Internal status 2 is also set again in postMessageAndCheckChannel; the creation time comes
     * from InboxUtil's adjusted date, formatted as a string.
     */
    private void setMessageDefaultValues(Message message) {
        message.setInternalStatus(2);
        message.setAttribution("tt_android");
        Date date = InboxUtil.getAdjustedDate();
        message.setCreatedAt(InboxUtil.getDateString(date.getTime()));
    }

    private void uploadImage(Context context, Message message, Callback<List<ElletorImage>> callback) {
        uploadImage(context, message.getData().getImage().getInternalUri(), message.getSender().getType(), message.getSender().getId(), callback);
    }

    /**
     * An unresolved path calls failure(null) synchronously, before this method returns, which is
     * why each failure handler checks for a null error before reading its kind.
     */
    private void uploadImage(Context context, Uri imageUri, String senderType, String senderId, Callback<List<ElletorImage>> callback) {
        String path = FileUtils.getPath(context, imageUri);
        if (path == null) {
            callback.failure(null);
        } else {
            File file = new File(path);
            ImageApiHelper.uploadInboxImage(context, file, senderType, senderId, callback);
        }
    }

    /**
     * Removes the message from the channel's message cache and from the cached channel's embedded
     * list. The channel is saved, posting a ChannelUpdatedEvent, only when the message was found
     * there.
     */
    public void deleteMessage(Message messageToDelete) {
        ArrayList<Message> messages = getCachedMessages(messageToDelete.getChannelId());
        int index;
        if (messages != null) {
            index = messages.indexOf(messageToDelete);
            if (index != -1) {
                messages.remove(index);
                setCachedMessages(messageToDelete.getChannelId(), messages);
            }
        }
        Channel channel = getCachedChannel(messageToDelete.getChannelId());
        if (channel != null && channel.getMessages() != null) {
            index = channel.getMessages().indexOf(messageToDelete);
            if (index != -1) {
                channel.getMessages().remove(index);
                saveChannel(channel);
            }
        }
    }


    /**
     * Sends again every cached message marked with an error, across the channels of the user and
     * each of their stores. It does nothing when there is no signed-in user.
     */
    void checkUnsentMessages(Context context) {
        if (UserManager.getInstance().hasUser()) {
            Me.UserPreview me = UserManager.getInstance().getMe().getUser();
            if (me != null) {
                checkUnsentMessages(context, "user", me.getId());
                if (UserManager.getInstance().hasStores()) {
                    for (Me.StorePreview store : UserManager.getInstance().getMe().getStores()) {
                        checkUnsentMessages(context, "store", store.getId());
                    }
                }
            }
        }
    }

    /**
     * Only channels listed in the participant's saved id list are checked; messages are read from
     * each channel's message cache.
     */
    private void checkUnsentMessages(Context context, String myParticipantType, String myParticipantId) {
        String[] channelsIds = getChannelIds(myParticipantType, myParticipantId);
        if (channelsIds != null) {
            for (String channelId : channelsIds) {
                ArrayList<Message> messages = getCachedMessages(channelId);
                if (messages != null) {
                    for (Message message : messages) {
                        if (message.hasError()) {
                            retryMessage(context, message);
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the message with internal status 3, stores that state in the cache and posts the
     * message, so the interface and later merges can find it as failed.
     */
    private void errorSendingMessage(Message message) {
        message.setInternalStatus(3);
        insertMessageToCache(message);

        BusProvider.getInstance().post(message);
    }

    /**
     * Sends a read status for the message. On success, the returned last-read time is stored,
     * which drops the badge entry, and a menu update follows so badges are fetched again. On
     * failure, a MessageStatusErrorEvent is posted.
     */
    public void updateChannelParticipantStatus(Context context, final Message message, final String type, final String id) {

        getChannelLastReadAt(message.getChannelId(), type, id);

        InboxApiHelper.updateChannelParticipantStatus(context, message, type, id, new Callback<Status>() {
            @Override
            public void success(Status status, Response response) {
                setChannelLastReadAt(message.getChannelId(), type, id, status.getLastReadAt());
                postUpdateMenuEvent();
            }

            @Override
            public void failure(RetrofitError error) {
                BusProvider.getInstance().post(new MessageStatusErrorEvent(message));
            }
        });
    }

    /**
     * A participant without a status has no count to clear.
     */
    public void clearChannelBadgeCount(Channel channel, String type, String id) {
        // Resets the participant's unread count on the channel and saves it, which posts a
        // ChannelUpdatedEvent. badgeCacheMap is not changed here.
        Participant participant = channel.getParticipant(type, id);
        if (participant != null && participant.getStatus() != null) {
            participant.getStatus().setUnreadMessagesCount(0);
            saveChannel(channel);
        }
    }

    /**
     * Fetches one channel. On success, the caller's last-read time is recorded, the channel is
     * added to or replaced in the caller's channel list, and the channel is posted. On failure, a
     * ChannelErrorEvent is posted.
     */
    public void getChannel(Context context, final String channelId, final String senderType, final String senderId) {
        InboxApiHelper.getChannel(context, channelId, new Callback<Channel>() {
            @Override
            public void success(Channel channel, Response response) {
                setChannelLastRead(channel, senderType, senderId);
                insertChannel(channel, senderType, senderId);
                BusProvider.getInstance().post(new ChannelEvent(channelId, channel));
            }

            @Override
            public void failure(RetrofitError error) {
                BusProvider.getInstance().post(new ChannelErrorEvent(channelId));
            }
        });
    }

    /**
     * Flips the mute setting locally first and posts a success event at once. On server success,
     * the returned preferences are applied and cached. On failure, toggling again restores the
     * previous state, which is cached and followed by a failure event. A null result from
     * InboxUtil.toggleMute posts a failure event and sends no request.
     */
    public void toggleMute(Context context, final Channel channel, final String type, final String id) {
        final Boolean muted = InboxUtil.toggleMute(channel, type, id);
        if (muted == null) {
            BusProvider.getInstance().post(new ChannelMuteEvent(channel, false));
            return;
        }

        BusProvider.getInstance().post(new ChannelMuteEvent(channel, true));
        insertChannel(channel, type, id);
        InboxApiHelper.updateChannelPreferencesMuted(context, channel.getId(), type, id, muted, new Callback<ParticipantPreferences>() {
            @Override
            public void success(ParticipantPreferences participantPreferences, Response response) {
                channel.updateParticipantPreferences(type, id, participantPreferences);
                insertChannel(channel, type, id);
                BusProvider.getInstance().post(new ChannelMuteEvent(channel, true));
            }

            @Override
            public void failure(RetrofitError error) {
                InboxUtil.toggleMute(channel, type, id);
                insertChannel(channel, type, id);
                BusProvider.getInstance().post(new ChannelMuteEvent(channel, false));
            }
        });
    }

    /**
     * Attempts run with count 0 to 3, so up to four requests are made before the failure
     * notification is sent.
     */
    private static final int MAX_RETRY = 3;

    /**
     * Starts the retrying mute at attempt 0.
     */
    public void mute(Context context, String channelId, String myParticipantType, String myParticipantId, String participantName) {
        mute(context, channelId, myParticipantType, myParticipantId, participantName, 0);
    }

    /**
     * Each failure schedules another attempt after ApiUtil.getDelayMillis(count). When count
     * passes MAX_RETRY, a notification reports the failure instead of sending a request. A success
     * changes no local state.
     */
    private void mute(final Context context, final String channelId, final String myParticipantType, final String myParticipantId, final String participantName, final int count) {
        if (count > MAX_RETRY) {
            NotificationUtil.sendMuteFailedNotification(context, channelId, myParticipantType, myParticipantId, participantName);
        } else {
            final Context applicationContext = context.getApplicationContext();
            InboxApiHelper.updateChannelPreferencesMuted(context, channelId, myParticipantType, myParticipantId, true, new Callback<ParticipantPreferences>() {
                @Override
                public void success(ParticipantPreferences participantPreferences, Response response) {

                }

                @Override
                public void failure(RetrofitError error) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mute(applicationContext, channelId, myParticipantType, myParticipantId, participantName, count + 1);
                        }
                    }, ApiUtil.getDelayMillis(count));
                }
            });

        }
    }

    /**
     * Chooses the event name from the mute state at call time: a channel muted now is tracked as
     * "Unmute". The participant id is sent as the store id for "store" and as the user id for any
     * other type.
     */
    public static void trackMuteChannel(Context context, Channel channel, String myParticipantType, String myParticipantId, String senderName, String senderId) {
        String storeId = null;
        String userId = null;

        if (TextUtils.equals("store", myParticipantType)) {
            storeId = myParticipantId;
        } else {
            userId = myParticipantId;
        }
        String event = InboxUtil.isMutedChannel(channel, myParticipantType, myParticipantId)
                ? "Inbox: Channel: Unmute"
                : "Inbox: Channel: Mute";
        JSONObject properties = MixpanelHelper.getInboxChannelParam(channel.getId(), senderName, senderId, userId, storeId);
        MixpanelHelper.track(context, event, properties);
    }

    /**
     * Adds the channel to the end of the participant's cached list, or replaces an equal one in
     * place, then saves the whole list. Every channel in it is saved again and posts its own
     * update event.
     */
    private void insertChannel(Channel channel, String myParticipantType, String myParticipantId) {
        ArrayList<Channel> channels = getCachedChannels(myParticipantType, myParticipantId);
        if (channels == null) {
            channels = new ArrayList<>();
        }
        int index = channels.indexOf(channel);
        if (index == -1) {
            channels.add(channel);
        } else {
            channels.set(index, channel);
        }

        setCachedChannels(myParticipantType, myParticipantId, channels);
    }

    public void createChannel(Context context, final String channelId, final String senderType, final String senderId) {
        createChannel(context, channelId, senderType, senderId, null);
    }

    /**
     * Works out the channel type and both participants from the channel id. An id that is neither
     * a consumer-store nor a store-segment channel returns without a request, without an event and
     * without calling callback. On success, the new channel is cached for the sender before the
     * event and the callback run.
     */
    public void createChannel(Context context, final String channelId, final String senderType, final String senderId, final Callback<Channel> callback) {
        ArrayList<Participant> participants = new ArrayList<>();
        String channelType;
        if (InboxUtil.isConsumerStoreChannel(channelId)) {
            channelType = "consumer_store";
            String storeId = InboxUtil.getStoreIdFromConsumerStoreChannelId(channelId);
            participants.add(new Participant("store", storeId));
            String userId = InboxUtil.getUserIdFromConsumerStoreChannelId(channelId);
            participants.add(new Participant("user", userId));
        } else if (InboxUtil.isStoreSegmentChannel(channelId)) {
            channelType = "store_segment";
            String storeId = InboxUtil.getStoreIdFromStoreSegmentChannelId(channelId);
            participants.add(new Participant("store", storeId));
            String segmentId = InboxUtil.getSegmentIdFromStoreSegmentChannelId(channelId);
            participants.add(new Participant("segment", segmentId));
        } else {
            // Unknown channel type
            return;
        }

        InboxApiHelper.createChannel(context, channelType, participants, new Callback<Channel>() {
            @Override
            public void success(Channel channel, Response response) {
                insertChannel(channel, senderType, senderId);
                BusProvider.getInstance().post(new ChannelCreatedEvent(channel));

                if (callback != null) {
                    callback.success(channel, response);
                }

            }

            @Override
            public void failure(RetrofitError error) {
                BusProvider.getInstance().post(new ChannelCreateErrorEvent(channelId));

                if (callback != null) {
                    callback.failure(error);
                }
            }
        });
    }

    /**
     * Handles a pushed message only when it is not already in the channel's message cache. It
     * caches the message, shows a notification and preloads its image when InboxUtil allows, posts
     * a MessageEvent tagged with the recipient's channel name and adds one to the recipient's
     * badge.
     */
    public void handlePushData(Context context, String data, InboxPushData inboxPushData) {
        if (!hasMessage(inboxPushData.getMessage())) {
            insertMessageToCache(inboxPushData.getMessage());

            Sender sender = inboxPushData.getMessage().getSender();
            if (InboxUtil.shouldNotify(context, inboxPushData.getMessage())) {
                String pushMessage = InboxUtil.getPushMessageString(context, inboxPushData.getMessage());
                NotificationUtil.sendNewInboxMessageNotification(context, inboxPushData.getRecipient(), sender, pushMessage, data);
                preloadMessage(context, inboxPushData.getMessage());
            }

            boolean isStoreSender = TextUtils.equals("store", inboxPushData.getRecipient().getType());
            // Despite its name, senderId holds the recipient's id; the channel name and the badge
            // both belong to the recipient.
            String senderId = inboxPushData.getRecipient().getId();
            String pusherChannelName = isStoreSender ? InboxUtil.getPusherStoreChannelName(senderId) : InboxUtil.getPusherUserChannelName(senderId);
            MessageEvent messageEvent = new MessageEvent(pusherChannelName, inboxPushData.getMessage());
            postEvent(messageEvent);
            adjustBadgeCount(inboxPushData.getRecipient().getType(), senderId, 1);
        }
    }

    public void cancelChannelNotifications(Context context, String recipientType, String recipientId) {
        // Recipient takes the id before the type; its notification group is the one whose
        // notifications are cancelled.
        Recipient recipient = new Recipient(recipientId, recipientType);
        String group = NotificationUtil.getGroup(recipient);
        NotificationUtil.cancelNotification(context, group);
    }

    /**
     * Preloads the image of a message with an image into Picasso's cache, so that opening the
     * notification can show it. The load is started on the main thread.
     */
    public void preloadMessage(Context context, Message message) {
        if (message.hasImage()) {
            final Context applicationContext = context.getApplicationContext();
            final String url = message.getData().getImage().getUrl(584);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Picasso keeps only a weak reference to a Target, so this anonymous target
                    // is held in preloadTargets until the load ends.
                    PicassoInstance.with(applicationContext).load(url).into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            // Releasing the target after the load ends lets it be
                            // garbage-collected.
                            preloadTargets.remove(this);
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            preloadTargets.remove(this);
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            // Holding the target from the start of the load keeps it from being
                            // collected before a callback fires.
                            preloadTargets.add(this);
                        }
                    });
                }
            });

        }
    }


    /**
     * The first event for a typist records the time and starts a check loop; later events only
     * refresh the time. For example, first seen at t=0 and refreshed at t=3000: the check at 5000
     * finds 2000 ms elapsed and reschedules, and the check at 10000 finds 7000 ms and ends typing.
     */
    public void addUserTyping(final PusherUserTypingEvent pusherUserTypingEvent) {
        if (userTypingMap.get(pusherUserTypingEvent) == null) {
            userTypingMap.put(pusherUserTypingEvent, System.currentTimeMillis());
            scheduleCheckUserTypingActive(pusherUserTypingEvent);
        } else {
            userTypingMap.put(pusherUserTypingEvent, System.currentTimeMillis());
        }
    }

    private void scheduleCheckUserTypingActive(final PusherUserTypingEvent pusherUserTypingEvent) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                checkUserTypingActive(pusherUserTypingEvent);
            }
        }, PARTICIPANT_TYPING_TIMEOUT);
    }

    /**
     * Stops typing once more than PARTICIPANT_TYPING_TIMEOUT has passed since the last refresh;
     * otherwise it checks again after the same delay.
     */
    private void checkUserTypingActive(PusherUserTypingEvent pusherUserTypingEvent) {
        if (userTypingMap.get(pusherUserTypingEvent) != null) {
            long lat = userTypingMap.get(pusherUserTypingEvent);
            long now = System.currentTimeMillis();
            if (now - lat > PARTICIPANT_TYPING_TIMEOUT) {
                removePusherUserTypingEvent(pusherUserTypingEvent);
            } else {
                scheduleCheckUserTypingActive(pusherUserTypingEvent);
            }
        } else {
            // The entry is already gone, for example after clearCache, so the stop event is still
            // posted and the loop ends.
            removePusherUserTypingEvent(pusherUserTypingEvent);
        }
    }

    /**
     * Removes the typist and posts a stop event, whether or not the typist was present.
     */
    public void removePusherUserTypingEvent(PusherUserTypingEvent pusherUserTypingEvent) {
        userTypingMap.remove(pusherUserTypingEvent);
        BusProvider.getInstance().post(new PusherUserTypingStopEvent(pusherUserTypingEvent));
    }

    /**
     * Posts again each active typing event for the channel, so a screen opened later can show who
     * is still typing.
     */
    public void requestUserTyping(String channelId) {
        for (PusherUserTypingEvent pusherUserTypingEvent : userTypingMap.keySet()) {
            if (TextUtils.equals(channelId, pusherUserTypingEvent.getChannelId())) {
                BusProvider.getInstance().post(pusherUserTypingEvent);
            }
        }
    }

    public String getStoreMenuBadgeValue(Context context, String storeId) {
        return getBadgeValue(context, "store", storeId);
    }

    /**
     * The given id is looked up under the "user" type.
     */
    public String getUserMenuBadgeValue(Context context, String storeId) {
        return getBadgeValue(context, "user", storeId);
    }

    /**
     * Returns the cached badge text, or null when it is "". A missing entry starts a counts
     * request and returns null now; the later menu update event brings the value.
     */
    private String getBadgeValue(Context context, String senderType, String senderId) {
        String participantCacheKey = getBadgeCountCacheKey(senderType, senderId);
        String badgeValue = badgeCacheMap.get(participantCacheKey);
        if (badgeValue != null) {
            badgeValue = TextUtils.isEmpty(badgeValue) ? null : badgeValue;
        } else {
            getChannelsUnreadMessagesCount(context);
            badgeValue = null;
        }
        return badgeValue;
    }

    /**
     * For example, "store" and "42" give "store:42"; the same key format is used by the count
     * refresh, invalidation and adjustment.
     */
    private String getBadgeCountCacheKey(String senderType, String senderId) {
        return senderType + ":" + senderId;
    }

    /**
     * Removing the entry makes it unknown again, so the next getBadgeValue call requests fresh
     * counts.
     */
    private void invalidateBadgeCount(String senderType, String senderId) {
        String cacheKey = getBadgeCountCacheKey(senderType, senderId);
        badgeCacheMap.remove(cacheKey);
    }

    /**
     * Adds value to a numeric badge string. A missing or "" entry becomes "1" for value 1, "4"
     * becomes "5", a result of 0 or below becomes "", and a lower-bound string such as "9+" is
     * left as it is. Text that does not parse as a number is stored as "".
     */
    private void adjustBadgeCount(String senderType, String senderId, int value) {
        String participantCacheKey = getBadgeCountCacheKey(senderType, senderId);
        String currentValue = badgeCacheMap.get(participantCacheKey);
        String newValue = "";
        if (TextUtils.isEmpty(currentValue)) {
            newValue = String.valueOf(value);
        } else if (currentValue.contains("+")) {
            return;

        } else {
            try {
                int val = Integer.valueOf(currentValue) + value;
                if (val > 0) {
                    newValue = String.valueOf(val);
                } else {
                    newValue = "";
                }
            } catch (Exception e) {

            }
        }
        badgeCacheMap.put(participantCacheKey, newValue);
        postUpdateMenuEvent();
    }

    /**
     * Maps a store or user channel name to a badge increment of one; any other channel name is
     * ignored.
     */
    public void increaseBadgeCount(String pusherChannel) {
        if (InboxUtil.isPusherStoreChannel(pusherChannel)) {
            String storeId = InboxUtil.getStoreIdFromPusherChannelName(pusherChannel);
            adjustBadgeCount("store", storeId, 1);
        } else if (InboxUtil.isPusherUserChannel(pusherChannel)) {
            String userId = InboxUtil.getUserIdFromPusherChannelName(pusherChannel);
            adjustBadgeCount("user", userId, 1);
        }
    }

    /**
     * Translates non-empty message text only; the result or failure arrives as a
     * MessageTranslateEvent on the main thread.
     */
    public void requestTranslateMessage(final Message message) {
        String text = message.getData().getText();
        if (!TextUtils.isEmpty(text)) {
            TranslateManager.get().translateText(text, new TranslateManager.TranslateCallback() {
                @Override
                public void onSuccess(String text, Translate translationEntity, boolean fromCache) {
                    postEvent(new MessageTranslateEvent(message, translationEntity, true));
                }

                @Override
                public void onFailure(String text) {
                    postEvent(new MessageTranslateEvent(message, false));
                }
            });
        }
    }

    /**
     * Detects the language of text and list messages only; the result is posted on the main thread
     * with its reliability flag.
     */
    public void requestDetectLanguage(Context context, final Message message) {
        if (message.isTypeText() || message.isListMessage()) {
            TranslateManager.get().detectLanguage(context, message.getData().getText(), new LanguageDetectedCallback() {

                @Override
                public void onDetected(String language, boolean isReliable) {
                    postEvent(new MessageLanguageDetectedEvent(message, language, isReliable));
                }
            });

        }
    }

    /**
     * Segment drafts are kept per store in memory and are lost when either clearCache runs.
     */
    public void clearSegmentDraft(String storeId) {
        drafts.remove(storeId);
    }

    public SegmentDraft getSegmentDraft(String storeId) {
        return drafts.get(storeId);
    }

    public void saveSegmentDraft(String storeId, SegmentDraft segmentDraft) {
        drafts.put(storeId, segmentDraft);
    }

    /**
     * Looks in storeCache, then in the user's own stores. Failing both, it caches and returns a
     * placeholder Store named after the participant and fetches the real store. The placeholder
     * keeps repeated calls from sending more requests. On success, the real store replaces it and
     * a StoreParticipantEvent is posted; on failure, the placeholder is removed so the next call
     * tries again.
     */
    public Store getParticipantStore(Context context, Participant participant) {
        final String key = participant.getId();
        Store store = storeCache.get(key);
        if (store == null) {
            store = UserManager.getInstance().getPrivateStore(key);

            if (store == null) {
                store = new Store(key);
                store.setName(participant.getName());
                storeCache.put(key, store);
                StorefrontApiHelper.getStoreInfo(key, new Callback<Store>() {
                    @Override
                    public void success(Store store, Response response) {
                        storeCache.put(key, store);
                        postEvent(new StoreParticipantEvent(key));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        storeCache.remove(key);
                    }
                });
            }
        }

        return store;
    }

    /**
     * Posts the cached first product for the store, or fetches one published product when there is
     * none and no fetch is already running. An empty result posts a failure event and caches
     * nothing, so later calls fetch again.
     */
    public void getPromotionProduct(Context context, final String storeId) {
        Product product = productCache.get(storeId);
        if (product != null) {
            BusProvider.getInstance().post(new FirstProductEvent(storeId, product, true));
        } else {
            final String key = KEY_PRODUCT + storeId;
            if (!isInOperation(key)) {
                setInOperation(key, true);
                MerchantApiHelper.getProductsWithStore(context, true, storeId, "published", 1, 1, new Callback<ArrayList<Product>>() {
                    @Override
                    public void success(ArrayList<Product> products, Response response) {
                        setInOperation(key, false);
                        if (!products.isEmpty()) {
                            productCache.put(storeId, products.get(0));
                            BusProvider.getInstance().post(new FirstProductEvent(storeId, products.get(0), true));
                        } else {
                            BusProvider.getInstance().post(new FirstProductEvent(storeId, null, false));
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        setInOperation(key, false);
                        BusProvider.getInstance().post(new FirstProductEvent(storeId, null, false));
                    }
                });
            }
        }
    }

    /**
     * True while a lookup under this key is running.
     */
    private boolean isInOperation(String key) {
        return operations.contains(key);
    }

    /**
     * Adds the key when a lookup starts and removes it when it ends, in both success and failure.
     */
    private void setInOperation(String key, boolean inOperation) {
        if (inOperation) {
            operations.add(key);
        } else {
            operations.remove(key);
        }
    }

    /**
     * Counts finished uploads toward a fixed target; isLimitReached turns true once count reaches
     * limit, so exactly limit successes send the message.
     */
    private static class Counter {

        int count = 0;
        int limit;

        public Counter(int limit) {
            this.limit = limit;
        }

        public void increase() {
            count++;
        }

        public boolean isLimitReached() {
            return count >= limit;
        }
    }

}
