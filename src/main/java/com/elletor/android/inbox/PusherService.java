/*
 * Keeps a Pusher realtime connection open for the signed-in user and turns its events into
 * event-bus posts, inbox cache updates and notifications. Other components talk to it through
 * static request methods that post events on the bus via a main-looper handler, and the registered
 * service instance receives them in its @Subscribe methods. Once connected it subscribes to the
 * user's private channel and one per store, and it joins per-conversation presence channels on
 * request to exchange typing signals. Delayed runnables on the shared handler drive reconnects,
 * typing resends, delayed unsubscribes, unread-message notifications and an idle shutdown that
 * other components can veto; the destroyed flag disables any still queued after the service ends.
 */
package com.elletor.android.inbox;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.util.SimpleArrayMap;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.PresenceChannel;
import com.pusher.client.channel.PresenceChannelEventListener;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.channel.User;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;
import com.squareup.otto.Subscribe;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.inbox.api.event.MessageConsumedEvent;
import com.elletor.android.inbox.api.event.MessageEvent;
import com.elletor.android.inbox.event.PusherStatusEvent;
import com.elletor.android.inbox.event.PusherUserTypingEvent;
import com.elletor.android.inbox.model.ChannelParticipantStatusUpdated;
import com.elletor.android.inbox.model.Message;
import com.elletor.android.inbox.model.Promotion;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Me;
import com.elletor.android.util.NotificationUtil;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

/**
 * Acts as its own listener for connection, private-channel and presence-channel callbacks, so
 * every connect and subscribe call passes this.
 */
public class PusherService extends Service implements PresenceChannelEventListener, PrivateChannelEventListener, ConnectionEventListener {

    private static final String LOG_TAG = "pusher";

    public static final String AUHTORIZER_END_POINT = "https://api.shop.example/v1/inbox/auth/pusher";

    private static final String PUSHER_API_KEY_PROD = "YOUR_PUSHER_API_KEY";
    private static final String PUSHER_API_KEY_DEV = "YOUR_PUSHER_DEV_API_KEY";
    /**
     * Selects which of the two keys the client connects with.
     */
    private static final String PUSHER_API_KEY = PUSHER_API_KEY_PROD;
    private static final String PUSHER_CLUSTER = "eu";

    /**
     * Sent and received only on presence channels, the only subscriptions that bind
     * PRESENCE_CHANNEL_EVENTS.
     */
    private static final String CLIENT_EVENT_USER_TYPING = "client-user_typing";

    private static final String EVENT_MESSAGE_CREATED = "message_created";
    private static final String EVENT_PROMOTION_CREATED = "promotion_created";
    private static final String EVENT_MUTED_MESSAGE_CREATED = "muted_message_created";
    private static final String EVENT_CHANNEL_PARTICIPANT_STATUS_UPDATED = "channel_participant_status_updated";
    private static final String EVENT_LAST_READ_AT = "last_read_at";

    /**
     * Posted by start() when the service is already running, to reset the idle-shutdown clock
     * instead of starting it again.
     */
    private static final String INTERNAL_EVENT_SERVICE_TIMESTAMP = "service_timestamp";

    /**
     * Bound on every private user and store channel; onEvent dispatches on these names.
     */
    private static final String[] CHANNEL_EVENTS = new String[]{
            EVENT_MESSAGE_CREATED,
            EVENT_MUTED_MESSAGE_CREATED,
            EVENT_CHANNEL_PARTICIPANT_STATUS_UPDATED,
            EVENT_LAST_READ_AT,
            EVENT_PROMOTION_CREATED,
    };

    private static final String[] PRESENCE_CHANNEL_EVENTS = new String[]{
            CLIENT_EVENT_USER_TYPING
    };

    /**
     * Wait before retrying after the connection reports DISCONNECTED.
     */
    private static final long RECONNECT_DELAY = 10 * 1000;

    /**
     * Idle window: shutdown is considered only when more than five minutes have passed since the
     * service started or start() was last called.
     */
    private static final long SERVICE_TIMEOUT = 300 * 1000;

    /**
     * Used as the grace period after posting ShutdownEvent, during which another component can
     * cancel the shutdown.
     */
    private static final long USER_TYPING_TIMEOUT = 5 * 1000;

    /**
     * Serves as both the resend interval for typing signals and how long a typing request stays
     * live without being refreshed.
     */
    private static final long USER_TYPING_TIME_PERIOD = 5 * 1000;

    /**
     * Delay before a requested presence unsubscribe takes effect, so a resubscribe within it can
     * cancel the unsubscribe.
     */
    private static final long PRESENCE_TIMEOUT = 3 * 1000;

    /**
     * Static so the request methods can post without an instance; runnables queued on it outlive
     * the service, which is why they check destroyed or isRunning.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared by all instances; set in onStartCommand and cleared in onDestroy.
     */
    private static boolean running = false;

    private Pusher pusher;
    /**
     * Set when this service posts its own ShutdownEvent and cleared by a reply from any other
     * sender; read once the grace period ends.
     */
    private boolean serviceShouldShutdown;
    /**
     * Messages still waiting to be confirmed as seen, keyed by message id; an entry still present
     * after 500 ms produces a notification.
     */
    private Hashtable<String, MessageEvent> consumedMessages;
    private Gson gson;
    /**
     * Active typing loops keyed by getKey(channelId, sender); the loop for a key ends once its
     * entry is gone.
     */
    private Hashtable<String, UserTypingStatus> userTypingStatusMap;
    /**
     * Presence channel ids with a pending delayed unsubscribe; only the presence of the key
     * matters, the stored time is never compared.
     */
    private SimpleArrayMap<String, Long> scheduledUnsubscriptions;
    private long serviceStartedTimestamp;
    /**
     * Becomes true in onDestroy and is never reset, so late handler callbacks of this instance do
     * nothing.
     */
    private boolean destroyed;

    public static boolean isRunning() {
        return running;
    }

    /**
     * With a signed-in user this launches the service if it is not running, and otherwise only
     * refreshes the idle timestamp so the running service stays up; without a user it does
     * nothing.
     */
    public static void start(Context context) {
        if (!isRunning() && UserManager.getInstance().hasUser()) {
            context.startService(new Intent(context, PusherService.class));
        } else if (UserManager.getInstance().hasUser()) {
            postEvent(new InternalEvent(INTERNAL_EVENT_SERVICE_TIMESTAMP));
        }
    }

    /**
     * Asynchronous: the service unregisters and stops itself when the STOP event reaches it on the
     * main thread.
     */
    public static void stop() {
        postEvent(new InternalEvent(InternalEvent.STOP));
    }

    /**
     * The answer arrives later as a PusherStatusEvent on the bus.
     */
    public static void requestPusherStatus() {
        postEvent(new InternalEvent(InternalEvent.PUSHER_STATUS));
    }

    /**
     * Posting through the main-looper handler makes the bus post happen on the main thread
     * whichever thread calls, and only after the currently running main-thread work returns.
     */
    private static void postEvent(final Object event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(event);
            }
        });
    }

    // Internal Bus events

    @Subscribe
    public void onInternalEvent(InternalEvent event) {
        // Unregistering before stopSelf keeps further bus events from reaching this instance while
        // it is destroyed.
        if (InternalEvent.STOP.equals(event.type)) {
            LogHelper.logMessage(LOG_TAG, "Stopping pusher service");
            BusProvider.getInstance().unregister(this);
            stopSelf();
        } else if (InternalEvent.PUSHER_STATUS.equals(event.type)) {
            providePusherStatus();
        } else if (InternalEvent.PRESENCE_SUBSCRIBE.equals(event.type)) {
            subscribePresence(event.value);
        } else if (InternalEvent.PRESENCE_UNSUBSCRIBE.equals(event.type)) {
            // The unsubscribe is deferred by PRESENCE_TIMEOUT rather than done immediately.
            scheduleUnsubscribePresence(event.value);
        } else if (INTERNAL_EVENT_SERVICE_TIMESTAMP.equals(event.type)) {
            serviceStartedTimestamp = System.currentTimeMillis();
        }
    }

    // Service shutdown, cancelled when another component answers the shutdown event

    private void setupServiceShutdown() {
        // Starts the idle window at launch, then arms the first check SERVICE_TIMEOUT later.
        serviceStartedTimestamp = System.currentTimeMillis();
        scheduleServiceShutdown();
    }

    private void scheduleServiceShutdown() {
        // Stops the check chain once the service has stopped running or been destroyed.
        if (isRunning() && !destroyed) {
            LogHelper.logMessage(LOG_TAG, "scheduleServiceShutdown");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkShutdownService();
                }
            }, SERVICE_TIMEOUT);
        }
    }

    /**
     * Example: started at t=0 and start() called again at t=120 s, the check at t=300 s sees 180 s
     * elapsed and rearms for t=600 s; with no refresh it posts ShutdownEvent, waits the grace
     * period, and stops unless a reply cleared the flag, in which case a fresh five-minute cycle
     * begins.
     */
    private void checkShutdownService() {
        LogHelper.logMessage(LOG_TAG, "checkShutdownService");
        if (destroyed) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - serviceStartedTimestamp > SERVICE_TIMEOUT) {
            LogHelper.logMessage(LOG_TAG, "post shutdown");
            // The service receives its own ShutdownEvent too; onShutdownEvent ignores that one by
            // checking the sender.
            postEvent(new ShutdownEvent(this));
            // Setting the flag after posting still precedes every reply, because postEvent only
            // queues the bus post behind this running callback.
            serviceShouldShutdown = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogHelper.logMessage(LOG_TAG, "shutdown service " + serviceShouldShutdown);
                    if (serviceShouldShutdown && !destroyed) {
                        stop();
                    } else {
                        scheduleServiceShutdown();
                    }
                }
            }, USER_TYPING_TIMEOUT);
        } else {
            scheduleServiceShutdown();
        }
    }

    private void cancelShutdown() {
        LogHelper.logMessage(LOG_TAG, "cancel shutdown");
        serviceShouldShutdown = false;
    }

    // Requests from other application components

    private void providePusherStatus() {
        // A missing client is reported as DISCONNECTED, so every request gets an answer.
        if (pusher != null) {
            ConnectionState connectionState = pusher.getConnection().getState();
            postPusherConnectionState(connectionState);
        } else {
            postPusherConnectionState(ConnectionState.DISCONNECTED);
        }
    }

    private void postPusherConnectionState(ConnectionState connectionState) {
        postEvent(new PusherStatusEvent(connectionState));
    }

    /**
     * Hands the InboxManager check to the main thread through the handler.
     */
    private void checkUnsentMessages() {
        LogHelper.logMessage(LOG_TAG, "checkUnsentMessages");
        handler.post(new Runnable() {
            @Override
            public void run() {
                InboxManager.getInstance().checkUnsentMessages(PusherService.this);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Registers with the bus only on the first start, since each repeated start of a running
        // service also reaches this method.
        if (!running) {
            BusProvider.getInstance().register(this);
        }
        running = true;
        // Each start replaces these maps, which also ends pending typing loops and drops
        // consumed-message entries and delayed unsubscribes.
        consumedMessages = new Hashtable<String, MessageEvent>();
        userTypingStatusMap = new Hashtable<String, UserTypingStatus>();
        scheduledUnsubscriptions = new SimpleArrayMap<String, Long>();
        setupServiceShutdown();
        createPusher();
        LogHelper.logMessage(LOG_TAG, "Pusher service started");
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        // Queued handler runnables check this flag, since the static handler keeps them after
        // destruction.
        destroyed = true;
        if (pusher != null) {
            // If disconnecting reports DISCONNECTED, scheduleReconnect skips it because running
            // was already cleared above.
            pusher.disconnect();
            pusher = null;
        }
        LogHelper.logMessage(LOG_TAG, "Pusher service destroyed");
    }

    /**
     * Any previous client is disconnected first, so only one connection stays open. The
     * Authorization value is read once here, so a changed token takes effect only when a new
     * client is created.
     */
    private void createPusher() {
        if (pusher != null) {
            pusher.disconnect();
        }

        HttpAuthorizer authorizer = new HttpAuthorizer(AUHTORIZER_END_POINT);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", ApiUtil.getAuthorization(this));
        authorizer.setHeaders(headers);

        // TLS connection to the fixed cluster, with private and presence channel authorization
        // requested through the HTTP authorizer.
        PusherOptions options = new PusherOptions()
                .setEncrypted(true)
                .setCluster(PUSHER_CLUSTER)
                .setAuthorizer(authorizer);

        pusher = new Pusher(PUSHER_API_KEY, options);
        // State changes come back to onConnectionStateChange, which subscribes the channels once
        // CONNECTED.
        pusher.connect(this);
    }

    /**
     * Subscribes the user's own private channel and, if the account has stores, one private
     * channel per store; with no user or no user preview nothing is subscribed.
     */
    private void subscribeChannels() {
        if (UserManager.getInstance().hasUser()) {
            Me.UserPreview userPreview = UserManager.getInstance().getMe().getUser();
            if (userPreview != null) {
                String userChannelName = InboxUtil.getPusherUserChannelName(userPreview.getId());
                subscribePrivateChannel(userChannelName);
                if (UserManager.getInstance().hasStores()) {
                    for (Me.StorePreview storePreview : UserManager.getInstance().getMe().getStores()) {
                        String storeChannelName = InboxUtil.getPusherStoreChannelName(storePreview.getId());
                        subscribePrivateChannel(storeChannelName);
                    }
                }
            }
        }
    }

    private void subscribePrivateChannel(String channelName) {
        if (pusher != null) {
            Channel channel = pusher.getPrivateChannel(channelName);
            // A channel already known to the client is skipped, so a repeated CONNECTED transition
            // does not subscribe it again.
            if (channel == null) {
                try {
                    pusher.subscribePrivate(channelName, this, CHANNEL_EVENTS);
                    LogHelper.logMessage(LOG_TAG, "subscribe " + channelName);
                } catch (Exception e) {
                    if (Fabric.isInitialized()) {
                        Crashlytics.getInstance().core.logException(e);
                    }
                }
            }
        }
    }

    // PresenceChannelEventListener

    @Override
    public void onSubscriptionSucceeded(String channelName) {
        // Fires for private and presence subscriptions alike, republishing the connection status
        // each time.
        LogHelper.logMessage(LOG_TAG, "onSubscriptionSucceeded " + channelName);
        providePusherStatus();
    }

    // Private channel event listener
    @Override
    public void onEvent(String channelName, String event, String data) {
        // Receives server events from private channels and typing events from presence channels;
        // names not listed below are ignored.
        LogHelper.logMessage(LOG_TAG, "onEvent " + channelName + " , " + event + " , " + data);
        if (EVENT_MESSAGE_CREATED.equals(event)) {
            handleMessageCreated(channelName, data, false);
        } else if (EVENT_MUTED_MESSAGE_CREATED.equals(event)) {
            handleMessageCreated(channelName, data, true);
        } else if (EVENT_CHANNEL_PARTICIPANT_STATUS_UPDATED.equals(event)) {
            handleChannelParticipantStatusUpdated(data);
        } else if (CLIENT_EVENT_USER_TYPING.equals(event)) {
            handleUserTypingEvent(channelName, data);
        } else if (EVENT_PROMOTION_CREATED.equals(event)) {
            handlePromotionCreated(channelName, data);
        }
    }

    /**
     * A message already in the cache is dropped, so one delivered twice is handled once. Unmuted
     * messages update unread counts, are preloaded and start the 500 ms consumed check that may
     * notify; muted ones are only cached and posted on the bus. Any exception, such as malformed
     * JSON, is caught and the event is dropped.
     */
    private void handleMessageCreated(String channelName, String data, boolean muted) {
        try {
            Message message = gson().fromJson(data, Message.class);
            if (!InboxManager.getInstance().hasMessage(message)) {
                InboxManager.getInstance().insertMessageToCache(message);
                MessageEvent messageEvent = new MessageEvent(channelName, message);
                if (!muted) {
                    // The signed-in user's own message triggers a recount instead of a badge
                    // increment.
                    if (InboxUtil.signedInUserIsSender(this, message)) {
                        // update unread messages count
                        InboxManager.getInstance().getChannelsUnreadMessagesCount(this);
                    } else {
                        // increase unread messages count
                        InboxManager.getInstance().increaseBadgeCount(channelName);
                    }
                    InboxManager.getInstance().preloadMessage(this, message);
                    scheduleCheckMessageIsConsumed(messageEvent);
                }
                postEvent(messageEvent);
            }
        } catch (Exception e) {
        }
    }

    private void handlePromotionCreated(String channelName, String data) {
        try {
            // The store id is parsed from the name of the channel the event arrived on; any
            // failure drops the event.
            String storeId = InboxUtil.getStoreIdFromPusherChannelName(channelName);
            Promotion promotion = gson().fromJson(data, Promotion.class);
            InboxManager.getInstance().updatePromotion(storeId, promotion);
        } catch (Exception e) {
        }
    }

    private void handleChannelParticipantStatusUpdated(String data) {
        try {
            ChannelParticipantStatusUpdated channelParticipantStatus = gson().fromJson(data, ChannelParticipantStatusUpdated.class);
            // The stored last-read time is updated before other components see the event.
            InboxManager.getInstance().setChannelParticipantLastReadAt(this, channelParticipantStatus);
            postEvent(channelParticipantStatus);
        } catch (Exception e) {
        }
    }

    private void handleUserTypingEvent(String channelName, String data) {
        try {
            UserTypingEvent userTypingEvent = gson().fromJson(data, UserTypingEvent.class);
            // Typing events arrive on presence channels, so the conversation id is recovered from
            // the presence channel name.
            String channelId = InboxUtil.getChannelIdFromPusherPresenceChannelName(channelName);
            postEvent(new PusherUserTypingEvent(channelId, userTypingEvent.sender.type, userTypingEvent.sender.id));
        } catch (Exception e) {
        }
    }

    /**
     * Gives other components 500 ms to answer with MessageConsumedEvent, which removes the entry;
     * if the entry is still there when the check runs, a notification may be posted.
     */
    private void scheduleCheckMessageIsConsumed(MessageEvent messageEvent) {
        final String messageId = messageEvent.getMessage().getId();
        consumedMessages.put(messageId, messageEvent);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkMessageConsumed(messageId);
            }
        }, 500);
    }

    private void checkMessageConsumed(String messageId) {
        if (consumedMessages.containsKey(messageId)) {
            MessageEvent messageEvent = consumedMessages.get(messageId);
            postNotification(messageEvent.getMessage(), messageEvent.getChannelName());
        }
    }

    private void postNotification(Message message, String channelName) {
        if (InboxUtil.shouldNotify(this, message)) {
            NotificationUtil.sendNewInboxMessageNotification(this, message, channelName);
        }
    }

    @Subscribe
    public void onMessageConsumedEvent(MessageConsumedEvent event) {
        // Removing the id before the 500 ms check suppresses the notification; ids not in the map
        // are ignored.
        consumedMessages.remove(event.getMessage().getId());
    }

    // Connection event listener

    @Override
    public void onAuthenticationFailure(String message, Exception e) {
    }

    @Override
    public void onConnectionStateChange(ConnectionStateChange change) {
        LogHelper.logMessage(LOG_TAG, "onConnectionStateChange to " + change.getCurrentState() + " from " + change.getPreviousState());
        // Channels are subscribed on every CONNECTED transition, which covers reconnects after a
        // drop.
        if (change.getCurrentState() == ConnectionState.CONNECTED) {
            subscribeChannels();
            checkUnsentMessages();
        } else if (change.getCurrentState() == ConnectionState.DISCONNECTED) {
            // Only DISCONNECTED triggers a retry; other states are just reported.
            scheduleReconnect();
        }
        // Every state change is broadcast, including intermediate ones.
        postPusherConnectionState(change.getCurrentState());
    }

    @Override
    public void onError(String message, String code, Exception e) {
    }

    // Reconnect logic

    private void scheduleReconnect() {
        // No retry is queued once the service has stopped running.
        if (isRunning()) {
            LogHelper.logMessage(LOG_TAG, "schedule reconnect in " + RECONNECT_DELAY + " ms");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reconnect();
                }
            }, RECONNECT_DELAY);
        }
    }

    /**
     * If the state is CONNECTED or CONNECTING by the time the retry runs it is skipped, so
     * overlapping retries do not connect twice; a missing client is rebuilt from scratch.
     */
    private void reconnect() {
        if (destroyed) {
            return;
        }
        // only reconnect when not already connected or connecting
        if (pusher != null) {
            ConnectionState connectionState = pusher.getConnection().getState();
            if (connectionState != ConnectionState.CONNECTED && connectionState != ConnectionState.CONNECTING) {
                LogHelper.logMessage(LOG_TAG, "reconnect");
                pusher.connect(this);
            } else {
                LogHelper.logMessage(LOG_TAG, "dismiss reconnect, connection state " + connectionState);
            }
        } else {
            createPusher();
        }
    }

    // Subscription handling and presence channels

    public static void requestSubscribePresence(String channelId) {
        // Asynchronous; the subscription happens when the service handles the posted event.
        postEvent(new InternalEvent(InternalEvent.PRESENCE_SUBSCRIBE, channelId));
    }

    public static void requestUnsubscribePresence(String channelId) {
        postEvent(new InternalEvent(InternalEvent.PRESENCE_UNSUBSCRIBE, channelId));
    }

    /**
     * Removing the pending entry first cancels a recently requested unsubscribe: with an
     * unsubscribe at t=0 and a subscribe at t=1 s, the check at t=3 s finds no entry and keeps the
     * channel. Without a client the whole request, cancellation included, is ignored.
     */
    private void subscribePresence(String channelId) {
        if (pusher != null) {
            scheduledUnsubscriptions.remove(channelId);
            String channelName = InboxUtil.getPusherPresenceChannelName(channelId);
            Channel channel = pusher.getPresenceChannel(channelName);
            LogHelper.logMessage(LOG_TAG, "check subscribe presence " + channelId);
            if (channel == null) {
                try {
                    pusher.subscribePresence(InboxUtil.getPusherPresenceChannelName(channelId), this, PRESENCE_CHANNEL_EVENTS);
                    LogHelper.logMessage(LOG_TAG, "subscribe presence " + channelName);
                } catch (Exception e) {
                    if (Fabric.isInitialized()) {
                        Crashlytics.getInstance().core.logException(e);
                    }
                }
            }
        }
    }

    /**
     * Clears the pending entry and unsubscribes only when the client still knows the channel.
     */
    private void unsubscribePresence(String channelId) {
        if (pusher != null) {
            String channelName = InboxUtil.getPusherPresenceChannelName(channelId);
            Channel channel = pusher.getPresenceChannel(channelName);
            if (channel != null) {
                try {
                    scheduledUnsubscriptions.remove(channelId);
                    pusher.unsubscribe(channelName);
                    LogHelper.logMessage(LOG_TAG, "unsubscribed " + channelName);
                } catch (Exception e) {
                    if (Fabric.isInitialized()) {
                        Crashlytics.getInstance().core.logException(e);
                    }
                }
            }
        }
    }

    /**
     * Acts only if the entry survived, that is, no subscribe cancelled it in the meantime.
     */
    private void checkUnsubscribePresence(String channelId) {
        Long timestamp = scheduledUnsubscriptions.get(channelId);
        if (timestamp != null) {
            unsubscribePresence(channelId);
        }
    }

    /**
     * Requesting again within the window overwrites the time and queues another check; whichever
     * check runs first performs the unsubscribe.
     */
    private void scheduleUnsubscribePresence(final String channelId) {
        scheduledUnsubscriptions.put(channelId, System.currentTimeMillis());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkUnsubscribePresence(channelId);
            }
        }, PRESENCE_TIMEOUT);
    }

    // Sending user typing events

    public static void requestSendUserTyping(String channelId, String senderType, String senderId) {
        // Sender takes id first, so the arguments are swapped relative to this method's parameter
        // order.
        postEvent(new RequestUserTypingEvent(channelId, new Sender(senderId, senderType)));
    }

    public static void requestStopSendUserTyping(String channelId, String senderType, String senderId) {
        postEvent(new RequestStopUserTypingEvent(channelId, new Sender(senderId, senderType)));
    }

    @Subscribe
    public void onRequestUserTypingEvent(RequestUserTypingEvent event) {
        // A key without a live loop starts one; otherwise only the timestamp is refreshed, which
        // keeps the existing loop sending.
        String key = getKey(event.channelId, event.sender);
        if (userTypingStatusMap.get(key) == null) {
            startSendUserTypingEvent(event.channelId, event.sender);
        } else {
            userTypingStatusMap.get(key).timestamp = System.currentTimeMillis();
        }
    }

    @Subscribe
    public void onRequestStopUserTypingEvent(RequestStopUserTypingEvent event) {
        String key = getKey(event.channelId, event.sender);
        LogHelper.logMessage(LOG_TAG, "stop send user typing " + key);
        // Removing the entry ends the loop at its next tick, at most one period later, without
        // sending another signal.
        userTypingStatusMap.remove(key);
    }

    @Subscribe
    public void onShutdownEvent(ShutdownEvent event) {
        // The service also receives its own ShutdownEvent; only a post from another sender counts
        // as a reply that keeps it running.
        if (!(event.sender instanceof PusherService)) {
            cancelShutdown();
        }
    }

    /**
     * Example: channel c1, sender type store and id 42 give c1:store:42, one loop per channel and
     * sender.
     */
    private String getKey(String channelId, Sender sender) {
        return channelId + ":" + sender.type + ":" + sender.id;
    }

    private void startSendUserTypingEvent(String channelId, Sender sender) {
        String key = getKey(channelId, sender);
        LogHelper.logMessage(LOG_TAG, "start send user typing " + key);
        userTypingStatusMap.put(key, new UserTypingStatus(channelId, sender));
        // The first signal goes out immediately rather than after one period.
        sendUserTypingEvent(key);
    }

    /**
     * Each tick either ends the loop, when no refresh came within USER_TYPING_TIME_PERIOD, or
     * sends and reschedules itself. Example: a start at t=0 sends at once; a refresh at t=3 s lets
     * the t=5 s tick send with 2 s elapsed; with no further refresh the t=10 s tick sees 7 s and
     * removes the entry.
     */
    private void sendUserTypingEvent(final String key) {
        final UserTypingStatus userTypingStatus = userTypingStatusMap.get(key);
        if (userTypingStatus != null) {
            long now = System.currentTimeMillis();
            if (now - userTypingStatus.timestamp > USER_TYPING_TIME_PERIOD) {
                LogHelper.logMessage(LOG_TAG, "user typing timed out " + key);
                userTypingStatusMap.remove(key);
            } else {
                sendUserTypingEvent(userTypingStatus.channelId, userTypingStatus.sender);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendUserTypingEvent(key);
                    }
                }, USER_TYPING_TIME_PERIOD);
            }
        }
    }

    private void sendUserTypingEvent(String channelId, Sender sender) {
        // Signals are dropped, not queued, while disconnected or before the presence subscription
        // completes; the caller's loop keeps ticking regardless.
        if (pusher != null && pusher.getConnection().getState() == ConnectionState.CONNECTED) {
            String channelName = InboxUtil.getPusherPresenceChannelName(channelId);
            PresenceChannel channel = pusher.getPresenceChannel(channelName);
            if (channel != null && channel.isSubscribed()) {
                // The JSON keys come from the field names of UserTypingEvent and Sender, and the
                // same classes parse incoming typing events, so renaming a field changes the wire
                // format.
                String message = gson().toJson(new UserTypingEvent(sender));
                channel.trigger(CLIENT_EVENT_USER_TYPING, message);
                LogHelper.logMessage(LOG_TAG, "trigger " + CLIENT_EVENT_USER_TYPING + " " + message);
            }
        }
    }

    // Presence channel event listener
    @Override
    public void onUsersInformationReceived(String channelName, Set<User> set) {
        // Presence membership callbacks only log; they change no state.
        LogHelper.logMessage(LOG_TAG, "presence onUsersInformationReceived " + channelName + " " + set);
    }

    @Override
    public void userSubscribed(String channelName, User user) {
        LogHelper.logMessage(LOG_TAG, "presence userSubscribed " + channelName + " " + user);
    }

    @Override
    public void userUnsubscribed(String channelName, User user) {
        LogHelper.logMessage(LOG_TAG, "presence userUnsubscribed " + channelName + " " + user);
    }

    /**
     * Created lazily on first use and reused for every parse and serialization.
     */
    private Gson gson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    // Sub classes

    private static class RequestUserTypingEvent {
        String channelId;
        Sender sender;

        public RequestUserTypingEvent(String channelId, Sender sender) {
            this.channelId = channelId;
            this.sender = sender;
        }
    }

    private static class RequestStopUserTypingEvent {
        String channelId;
        Sender sender;

        public RequestStopUserTypingEvent(String channelId, Sender sender) {
            this.channelId = channelId;
            this.sender = sender;
        }
    }

    private static class UserTypingEvent {
        /**
         * Shared by outgoing and incoming typing payloads.
         */
        Sender sender;

        public UserTypingEvent(Sender sender) {
            this.sender = sender;
        }
    }

    private static class Sender {
        String id;
        String type;

        public Sender(String id, String type) {
            this.id = id;
            this.type = type;
        }
    }

    private class UserTypingStatus {
        String channelId;
        Sender sender;
        /**
         * Starts at creation and is moved forward by each repeated typing request for the same
         * key.
         */
        long timestamp;

        public UserTypingStatus(String channelId, Sender sender) {
            this.channelId = channelId;
            this.sender = sender;
            this.timestamp = System.currentTimeMillis();
        }
    }

    public static class InternalEvent {
        public static final String PRESENCE_SUBSCRIBE = "PRESENCE_SUBSCRIBE";
        public static final String PRESENCE_UNSUBSCRIBE = "PRESENCE_UNSUBSCRIBE";
        public static final String STOP = "STOP";
        public static final String PUSHER_STATUS = "PUSHER_STATUS";
        String type;
        /**
         * Holds the channel id for the presence types and stays null for the others.
         */
        String value;

        public InternalEvent(String type) {
            this.type = type;
        }

        public InternalEvent(String type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    public static class ShutdownEvent {
        /**
         * Lets subscribers tell the service's own post apart from replies by other components.
         */
        Object sender;

        public ShutdownEvent(Object sender) {
            this.sender = sender;
        }

        public Object getSender() {
            return sender;
        }
    }
}
