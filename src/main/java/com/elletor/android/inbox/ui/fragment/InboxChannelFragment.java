/*
 * Shows one inbox conversation as a reversed list in a RecyclerView and keeps it in step with
 * events from the Otto bus. The list holds messages, typing indicators, time marks, a pagination
 * button, an intro row and a new-follower card. The `contents` list keeps the newest entry at
 * index 0, and `getItemPosition` mirrors each index onto an adapter row so the newest entry is
 * drawn at the bottom. `onResume` registers with the bus and starts loading: first the channel,
 * then through `channelLoaded` its messages. Those arrive in `handleMessages`, while single
 * incoming messages go through `insertMessage`, which can turn a visible typing row into the
 * message. Row taps, long presses and bottom-sheet actions open other screens, copy text,
 * translate, retry or delete messages.
 */
package com.elletor.android.inbox.ui.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.util.SimpleArrayMap;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pusher.client.connection.ConnectionState;
import com.squareup.otto.Subscribe;
import com.elletor.android.GalleryActivity;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.StorefrontApiHelper;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.inbox.InboxChannelDetailsActivity;
import com.elletor.android.inbox.InboxManager;
import com.elletor.android.inbox.InboxUtil;
import com.elletor.android.inbox.PusherService;
import com.elletor.android.inbox.api.event.ChannelCreateErrorEvent;
import com.elletor.android.inbox.api.event.ChannelCreatedEvent;
import com.elletor.android.inbox.api.event.ChannelErrorEvent;
import com.elletor.android.inbox.api.event.ChannelEvent;
import com.elletor.android.inbox.api.event.ComposerEvent;
import com.elletor.android.inbox.api.event.MessageConsumedEvent;
import com.elletor.android.inbox.api.event.MessageEvent;
import com.elletor.android.inbox.api.event.MessageLanguageDetectedEvent;
import com.elletor.android.inbox.api.event.MessageStatusErrorEvent;
import com.elletor.android.inbox.api.event.MessageTranslateEvent;
import com.elletor.android.inbox.api.event.MessagesErrorEvent;
import com.elletor.android.inbox.api.event.MessagesEvent;
import com.elletor.android.inbox.api.event.StoreParticipantEvent;
import com.elletor.android.inbox.event.PusherStatusEvent;
import com.elletor.android.inbox.event.PusherUserTypingEvent;
import com.elletor.android.inbox.event.PusherUserTypingStopEvent;
import com.elletor.android.inbox.model.BaseMessage;
import com.elletor.android.inbox.model.Channel;
import com.elletor.android.inbox.model.ChannelParticipantStatusUpdated;
import com.elletor.android.inbox.model.Colors;
import com.elletor.android.inbox.model.Discount;
import com.elletor.android.inbox.model.Image;
import com.elletor.android.inbox.model.Message;
import com.elletor.android.inbox.model.Order;
import com.elletor.android.inbox.model.Pagination;
import com.elletor.android.inbox.model.Participant;
import com.elletor.android.inbox.model.Sender;
import com.elletor.android.inbox.model.TranslatedMessageTag;
import com.elletor.android.inbox.ui.InboxItemAnimator;
import com.elletor.android.inbox.ui.holder.ButtonViewHolder;
import com.elletor.android.inbox.ui.holder.InitialMessageViewHolder;
import com.elletor.android.inbox.ui.holder.MessageViewHolder;
import com.elletor.android.inbox.ui.holder.PromotionMessageViewHolder;
import com.elletor.android.inbox.ui.holder.SmartMessageViewHolder;
import com.elletor.android.inbox.ui.holder.UserTypingViewHolder;
import com.elletor.android.inbox.ui.view.ConnectionStatusView;
import com.elletor.android.inbox.ui.view.MessageContentView;
import com.elletor.android.inbox.util.BottomSheetHelper;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.MerchantOrderActivity;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.model.Product;
import com.elletor.android.model.Store;
import com.elletor.android.model.User;
import com.elletor.android.profile.ProfileActivity;
import com.elletor.android.storefronts.ProductsExplorerActivity;
import com.elletor.android.storefronts.StorefrontActivity;
import com.elletor.android.tracking.TrackingActivity;
import com.elletor.android.translate.model.Translate;
import com.elletor.android.ui.adapter.StableIdAdapter;
import com.elletor.android.util.DateUtil;
import com.elletor.android.util.DeviceUtil;
import com.elletor.android.util.ShareUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Acts as the click and long-click listener for every row it binds, and as the callback target for
 * the promotion, smart-message, message-content and bottom-sheet helpers, so all row interaction
 * ends up in this class.
 */
public class InboxChannelFragment extends Fragment implements
        View.OnClickListener,
        View.OnLongClickListener,
        PromotionMessageViewHolder.Listener,
        SmartMessageViewHolder.Listener,
        MessageContentView.Listener,
        BottomSheetHelper.Callback {
    /**
     * Bundle keys under which `newInstance` stores the channel and the sending identity, read back
     * in `onAttach`.
     */
    private static final String CHANNEL_ID = "CHANNEL_ID";
    private static final String SENDER_TYPE = "SENDER_TYPE";
    private static final String SENDER_ID = "SENDER_ID";

    /**
     * Rows of the conversation, newest first (index 0 is the bottom row on screen). It stays null
     * until the first `handleMessages` call, and the insert paths return early while it is null.
     */
    private ArrayList<Object> contents;
    /**
     * Messages that arrive while a typing-to-message transition is running. `checkPendingMessages`
     * adds them once the transition ends.
     */
    private ArrayList<Message> pendingMessages = new ArrayList<Message>();

    private RecyclerView recyclerView;
    private ConnectionStatusView connectionStatusView;
    private Adapter adapter;
    private InboxItemAnimator itemAnimator;

    /**
     * True from the moment a typing row starts turning into a message until
     * `replaceUserTypingWithMessage` finishes. While it is set, `insertNewMessage` queues messages
     * instead of inserting them.
     */
    private boolean typingToMessageTransition = false;
    /**
     * Typing-indicator holders that are attached to the window right now. The adapter's attach and
     * detach hooks maintain this list, and `insertNewMessage` uses it to animate their text.
     */
    private ArrayList<UserTypingViewHolder> userTypingViewHolders = new ArrayList<UserTypingViewHolder>();

    private Channel channel;
    private String senderType;
    private String senderId;
    private String channelId;

    private Listener listener;

    /**
     * Passed to `getMessages`. It is true only when the view was created without saved state.
     */
    private boolean shouldRefresh;
    /**
     * Message whose details are expanded. `didSelectMessage` toggles it, and `onBindViewHolder`
     * compares each message against it.
     */
    private Message selectedMessage;
    /**
     * Newest message already reported as read. `setLastReadMessage` only ever moves it to a newer
     * message, and `onMessageStatusErrorEvent` resets it to null.
     */
    private Message lastReadMessage;

    /**
     * Finished translations, keyed by message id. A present entry hides the translate option and
     * is passed to the row binders.
     */
    private final SimpleArrayMap<String, Translate> translations = new SimpleArrayMap<String, Translate>();
    /**
     * Per message id: an empty string means detection is pending or the message needs no
     * translation. A non-empty value is the detected language code, which makes the translate
     * option visible.
     */
    private final SimpleArrayMap<String, String> detectedLanguages = new SimpleArrayMap<String, String>();

    /**
     * Both flags are set in `onCreateView` from the device year class. They gate the typing text
     * animation and language detection.
     */
    private boolean shouldAnimateTypingTransition;
    private boolean shouldDetectLanguages;

    /**
     * Factory that stores the channel id and the sender type and id as arguments, so they survive
     * the fragment being recreated.
     */
    public static InboxChannelFragment newInstance(String channelId, String senderType, String senderId) {
        InboxChannelFragment fragment = new InboxChannelFragment();

        Bundle args = new Bundle();
        args.putString(CHANNEL_ID, channelId);
        args.putString(SENDER_TYPE, senderType);
        args.putString(SENDER_ID, senderId);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Arguments are read on every attach, so the ids are set before `onCreateView` and
        // `onResume` use them.
        channelId = getArguments().getString(CHANNEL_ID);
        senderType = getArguments().getString(SENDER_TYPE);
        senderId =  getArguments().getString(SENDER_ID);

        // The listener is optional. Hosts that do not implement `Listener` simply get no scroll
        // callbacks.
        if (activity instanceof Listener) {
            listener = (Listener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        userTypingViewHolders.clear();
        userTypingViewHolders = null;
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        Context context = inflater.getContext();
        View rootView = inflater.inflate(R.layout.fragment_inbox_channel, container, false);

        connectionStatusView = (ConnectionStatusView) rootView.findViewById(R.id.viewConnectionStatus);
        connectionStatusView.updateConnectionStatusBar(false, null);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // Stacking from the end keeps a short conversation pinned to the bottom. This matches the
        // reversed index order, in which the newest entry is the last adapter row.
        layoutManager.setStackFromEnd(true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Once scrolling settles, the bottom-most fully visible row may mark a newer
                // message as read. If the top row is the pagination button, older messages are
                // requested.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    checkLastReadMessage();
                    checkLoadOlderMessages();
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // Reported only when the user starts dragging, not on settling or on
                    // programmatic scrolls.
                    if (listener != null) {
                        listener.onScroll();
                    }
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        adapter = new Adapter();
        itemAnimator = new InboxItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setAdapter(adapter);

        // A fresh creation asks the manager to refresh. A restore from saved state does not.
        shouldRefresh = savedInstanceState == null;
        // Devices with a year class of 2012 or older skip the typing animation and automatic
        // language detection.
        shouldAnimateTypingTransition = DeviceUtil.getYearClass(context) > 2012;
        shouldDetectLanguages = DeviceUtil.getYearClass(context) > 2012;

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu first, then inflates the info action only once a channel is loaded and
        // it is a consumer-to-store channel. `channelLoaded` invalidates the menu so this runs
        // again.
        if (isDetached()) return;

        menu.clear();
        // With no channel yet, the menu stays empty, so `onOptionsItemSelected` cannot see
        // `action_info` with a null channel through this menu.
        if (channel != null && InboxUtil.isConsumerStoreChannel(channel.getId())) {
            inflater.inflate(R.menu.inbox_channel, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_info) {
            startActivity(InboxChannelDetailsActivity.createInstance(getActivity(), channel, senderType, senderId));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration must come before `loadData`, or channel and message events posted in reply
        // could arrive while the fragment is not subscribed.
        BusProvider.getInstance().register(this);
        loadData();
        PusherService.requestPusherStatus();

        subscribePresence();

        // Cancel previous notifications
        InboxManager.getInstance().cancelChannelNotifications(getActivity(), senderType, senderId);
    }

    private void subscribePresence() {
        // Presence subscription needs a channel id. Without one, nothing is requested.
        if (channelId != null) {
            PusherService.requestSubscribePresence(channelId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        BusProvider.getInstance().unregister(this);
        // Mirrors `onResume`: it stops bus delivery, tells the service this sender stopped typing,
        // and drops presence for the channel.
        PusherService.requestStopSendUserTyping(channelId, senderType, senderId);
        PusherService.requestUnsubscribePresence(channelId);
    }

    private void loadData() {
        // Without a channel, it only asks for the cached or newly created channel. Messages are
        // requested later from `channelLoaded`, when a `ChannelEvent` or `ChannelCreatedEvent` for
        // this id reaches the fragment.
        if (channel == null) {
            InboxManager.getInstance().getCachedOrCreateChannel(getActivity(), channelId, senderType, senderId);
        } else {
            requestMessages();
        }
    }

    private void requestMessages() {
        if (channelId != null) {
            // Messages are requested only when a channel id exists. The refresh flag decides
            // whether the manager is told to refresh.
            InboxManager.getInstance().getMessages(getActivity(), channelId, shouldRefresh);
        }
    }

    private void retryMessage(Message message) {
        if (getActivity() == null) return;
        // The manager returns a replacement message object. It is swapped in at the same index so
        // the row rebinds in place instead of moving.
        Message replacement = InboxManager.getInstance().retryMessage(getActivity(), message);
        if (contents != null) {
            int index = contents.indexOf(message);
            contents.set(index, replacement);
            adapter.notifyItemChanged(getItemPosition(index));
        }
    }

    private void deleteMessage(Message message) {
        InboxManager.getInstance().deleteMessage(message);
        int index = -1;
        if (contents != null) {
            index = contents.indexOf(message);
        }
        if (index != -1) {
            contents.remove(index);
            // The index is removed before notifying, so the list is one shorter. Adding 1 restores
            // the row's old adapter position. Example: with 5 entries, index 1 was row 3; after
            // removal the size is 4, and 4 - 1 - 1 + 1 = 3.
            adapter.notifyItemRemoved(getItemPosition(index) + 1);
        }
    }

    private int getItemPosition(int index) {
        // Mirrors a `contents` index onto an adapter position and back, because the two run in
        // opposite directions. With 10 entries, index 0 (newest) is row 9 and index 9 is row 0.
        return contents.size() - index - 1;
    }

    private void scrollToBottom() {
        // Index 0 is the newest entry, so its row is the bottom of the list.
        recyclerView.scrollToPosition(getItemPosition(0));
    }

    /**
     * Rebuilds `contents` with fresh time marks. It walks from oldest to newest, drops old
     * `TimeMark` objects, keeps every other entry, and prepends a mark before each message that
     * starts a new time block.
     */
    private void setupTimeMarkers() {
        final ArrayList<Object> newContents = new ArrayList<Object>();
        // Starting at the epoch makes the first message always get a mark, because any real date
        // differs from it by more than 20 minutes and by day.
        Date previousDate = new Date(0);

        for (int i = contents.size() - 1; i >= 0 ; i--) {
            Object content = contents.get(i);
            if (content instanceof Message) {
                Message message = (Message) content;
                Date date = message.getDate();
                final boolean displayDate;

                // For messages sent today, a mark appears when more than 20 minutes have passed
                // since the last marked date. Example: 10:00 gets a mark, 10:15 is 15 minutes
                // later and gets none, and 10:25 is 25 minutes after the 10:00 mark and gets one.
                if (DateUtils.isToday(date.getTime())) {
                    long diff = date.getTime() - previousDate.getTime();
                    long mins = TimeUnit.MILLISECONDS.convert(20, TimeUnit.MINUTES);
                    displayDate = diff > mins;

                } else {
                    // For older messages, only a change of calendar day against the last marked
                    // date adds a mark.
                    displayDate = !DateUtil.isSameDay(previousDate, date);
                }

                if (displayDate) {
                    // The reference date moves only when a mark is added. So gaps are measured
                    // from the last mark, not from the previous message.
                    previousDate = date;
                    // The mark is prepended before the message is. This leaves the message at
                    // index 0 and the mark just after it, so the mark is drawn above the message.
                    newContents.add(0, new TimeMark(date));
                }
            }

            // Old marks are skipped here, since new ones were just produced. All other kinds of
            // entry are carried over in the same relative order.
            if (!(content instanceof TimeMark)) {
                newContents.add(0, content);
            }
        }

        contents = newContents;
    }

    /**
     * Adds a message the user just sent at the newest end, but below a typing row if one is at
     * index 0. It then rebuilds time marks, rebinds everything and scrolls to the bottom.
     */
    public void insertPostedMessage(Message message) {
        if (contents == null) return;

        if (contents.size() > 0) {
            final Object firstContent = contents.get(0);
            // Keeps the other side's typing indicator as the newest row, so the sent message goes
            // at index 1.
            final int messageIndex = firstContent instanceof PusherUserTypingEvent ? 1 : 0;
            contents.add(messageIndex, message);
            adapter.notifyItemInserted(getItemPosition(messageIndex));
        } else {
            contents.add(message);
        }

        // The insert may need a new time mark. Rebuilding the marks changes other indices, hence
        // the full `notifyDataSetChanged`.
        setupTimeMarkers();
        adapter.notifyDataSetChanged();
        scrollToBottom();
    }

    /**
     * Notifies the insert and scrolls so the new row is visible. Callers pass 0, which is the
     * bottom row.
     */
    private void notifyItemInserted(final int messageIndex) {
        adapter.notifyItemInserted(getItemPosition(messageIndex));
        recyclerView.scrollToPosition(getItemPosition(messageIndex));
    }

    private void checkLoadOlderMessages() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Position 0 is the top (oldest) row. Older messages load only when it is fully visible
        // and it is the pagination entry, which sits at the oldest end of `contents`.
        if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
            // `getItemPosition(0)` is `size - 1`, which is the oldest index and so the object
            // shown at row 0.
            Object o = contents.get(getItemPosition(0));
            if (o instanceof Pagination) {
                loadPaginatedMessages(recyclerView.getContext(), (Pagination) o);
            }
        }
    }

    private void checkLastReadMessage() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
        checkLastReadMessage(lastVisibleItemPosition);
    }

    /**
     * Positions outside the adapter, including -1 when nothing is fully visible, are ignored.
     */
    private void checkLastReadMessage(int lastVisibleItemPosition) {
        if (lastVisibleItemPosition <= -1 || lastVisibleItemPosition >= adapter.getItemCount()) {
            return;
        }

        // Converts the row to an index, then moves toward newer entries (lower indices) until a
        // `Message` is found. Time marks, typing rows and the pagination entry are passed over.
        for(int index = contents.size() - lastVisibleItemPosition - 1; index >= 0; index--) {
            Object lastVisible = contents.get(index);
            if (lastVisible instanceof Message) {
                Message lastVisibleMessage = (Message) lastVisible;
                setLastReadMessage(lastVisibleMessage);
                break;
            }
        }
    }

    /**
     * The same message is not reported twice. Only a message newer than the current one is
     * reported to the manager and tracked, so scrolling back up never moves the read marker
     * backwards.
     */
    private void setLastReadMessage(Message message) {
        if (!message.equals(lastReadMessage)) {
            if (lastReadMessage == null || message.isNewerThen(lastReadMessage)) {
                lastReadMessage = message;
                InboxManager.getInstance().updateChannelParticipantStatus(recyclerView.getContext(), message, senderType, senderId);
                MixpanelHelper.track(recyclerView.getContext(), "Inbox: Message: Read",
                        MixpanelHelper.createJson("Message ID", message.getId()));
            }
        }
    }

    /**
     * Asks the manager for the page described by the pagination entry, then rebinds that entry's
     * row. The button's enabled state comes from the manager's loading check.
     */
    private void loadPaginatedMessages(Context context, Pagination pagination) {
        InboxManager.getInstance().getPaginatedMessages(context, channelId, pagination);

        int index = contents.indexOf(pagination);
        if (index != -1) {
            adapter.notifyItemChanged(getItemPosition(index));
        }
    }

    /**
     * Decides whether a message row ends a run from one sender. The last row always does.
     * Otherwise the row below it (position + 1, the next newer entry) is checked for the same
     * sender.
     */
    private boolean lastMessageInGroup(int position) {
        if (position == adapter.getItemCount() - 1) {
            return true;
        }

        Object object = adapter.getObjectAtPosition(position);
        // A typing row below a message counts as part of the group when it belongs to the same
        // sender. A `Sender` is built from the event's type and id so it can be compared.
        Object previousObject = adapter.getObjectAtPosition(position + 1);

        if (object instanceof Message && previousObject instanceof PusherUserTypingEvent) {
            Message message = (Message) object;
            PusherUserTypingEvent event = (PusherUserTypingEvent) previousObject;
            return !message.getSender().equals(new Sender(event.getSenderType(), event.getSenderId()));

        } else if (object instanceof Message && previousObject instanceof Message) {
            Message message = (Message) object;
            Message previousMessage = (Message) previousObject;
            return !message.getSender().equals(previousMessage.getSender());
        }

        // Any other pairing, such as a time mark below, ends the group.
        return true;
    }

    /**
     * Scans from index 0, so it returns the row of the newest message, or -1 when there is none.
     */
    private int getLastVisibleMessagePosition() {
        if (contents != null) {
            for (int i = 0; i < contents.size(); i++) {
                Object object = contents.get(i);
                if (object instanceof Message) {
                    return getItemPosition(i);
                }
            }
        }

        return -1;
    }

    /**
     * Looks a message up by id among the current entries, so callers get the list's own instance
     * rather than the one from a view callback.
     */
    private Message findMessageById(String messageId) {
        for (Object object : contents) {
            if (object instanceof Message) {
                if (TextUtils.equals(messageId, ((Message) object).getId())) {
                    return (Message) object;
                }
            }
        }
        return null;
    }

    private void showStore(Context context) {
        // When the channel lacks the needed participant, the channel is fetched again instead of
        // navigating, and the user has to tap again.
        Participant participant = InboxUtil.getParticipant(channel, "store");
        if (participant != null) {
            showStore(context, participant.getId());
        } else {
            // Reload channel
            InboxManager.getInstance().getCachedOrCreateChannel(context, channelId, senderType, senderId);
        }
    }

    private void showUserProfile(Context context) {
        Participant participant = InboxUtil.getParticipant(channel, "user");
        if (participant != null) {
            showUser(context, participant.getId(), participant.getHandle(), participant.getName());
        } else {
            // Reload channel
            InboxManager.getInstance().getCachedOrCreateChannel(context, channelId, senderType, senderId);
        }
    }

    private void showSender(Context context, Sender sender) {
        // Only "user" and "store" senders lead anywhere. Other types are ignored.
        if (TextUtils.equals("user", sender.getType())) {
            showUser(context, sender.getId(), null, sender.getName());
        } else if (TextUtils.equals("store", sender.getType())) {
            showStore(context, sender.getId());
        }
    }

    /**
     * Returns null when the channel has no store participant. Otherwise it asks the manager for
     * that participant's store.
     */
    private Store getStore() {
        Participant participant = InboxUtil.getParticipant(channel, "store");
        return participant == null ? null : InboxManager.getInstance().getParticipantStore(getActivity(), participant);
    }

    @Subscribe
    public void onStoreParticipantEvent(StoreParticipantEvent event) {
        // Store details appear on list-message rows, so any update for this channel's store
        // rebinds every row.
        Participant participant = InboxUtil.getParticipant(channel, "store", event.getStoreId());
        if (participant != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void showParticipant(Context context, Participant participant) {
        if (TextUtils.equals("user", participant.getType())) {
            showUser(context, participant.getId(), participant.getHandle(), participant.getName());
        } else if (TextUtils.equals("store", participant.getType())) {
            showStore(context, participant.getId());
        }
    }

    private void showStore(Context context, String storeId) {
        startActivity(StorefrontActivity.createInstance(context, storeId));
    }

    private void showUser(Context context, String id, String username, String name) {
        User user = new User(id, username, name);
        startActivity(ProfileActivity.createIntent(context, user, 6546));
    }

    /**
     * Looks the tapped message up in `contents` and opens the sheet for the stored instance,
     * because the view's tag can be a different object that is only equal to it.
     */
    private void didLongClickMessage(Message tag) {
        int index = contents.indexOf(tag);
        if (index != -1) {
            // Update selected message to the object in our data set. This can deviate.
            showBottomSheet((Message) contents.get(index));
        }
    }

    /**
     * Drops the stored translation so the row shows the original text and the translate option
     * again.
     */
    private void removeTranslation(Message message) {
        translations.remove(message.getId());
        int index = contents.indexOf(message);
        if (index != -1) {
            adapter.notifyItemChanged(getItemPosition(index));
        }
    }

    @Subscribe
    public void onMessageTranslateEvent(MessageTranslateEvent event) {
        // Events for other channels, or any event before the first load, are ignored. A
        // translation is stored only for a message still in the list.
        if (contents == null || !TextUtils.equals(channelId, event.getMessage().getChannelId())) {
            return;
        }

        int index = contents.indexOf(event.getMessage());
        if (index != -1) {
            translations.put(event.getMessage().getId(), event.getTranslate());
            adapter.notifyItemChanged(getItemPosition(index));
        }
    }

    /**
     * Asks for detection at most once per message, and only for messages from other senders.
     * Binding calls this for every message row, so the guard is what keeps it from repeating.
     */
    private void requestDetectLanguage(Message message) {
        if (!shouldDetectLanguages) {
            return;
        }

        // A missing map entry means detection has never been requested. The placeholder written
        // next also keeps the translate option hidden until a real code arrives.
        if (getActivity() != null
                && detectedLanguages.get(message.getId()) == null
                && !InboxUtil.isSenderOfMessage(senderType, senderId, message)) {
            // Mark as requested so detection only runs once per message.
            detectedLanguages.put(message.getId(), "");
            // Start detection
            InboxManager.getInstance().requestDetectLanguage(getActivity(), message);
        }
    }

    @Subscribe
    public void onMessageLanguageDetectedEvent(MessageLanguageDetectedEvent event) {
        if (contents == null || !TextUtils.equals(channelId, event.getMessage().getChannelId())) {
            return;
        }

        Message message = event.getMessage();
        // The result is applied only while the message is still listed.
        int index = contents.indexOf(message);
        if (index != -1) {
            // The device language without locale example: en or sv.
            boolean sameAsDeviceLanguage = TextUtils.equals(event.getDetectedLanguageCode(),
                    LocaleManager.getSupportedLocale().getLanguage());
            // The option appears only when detection succeeded and the language differs from the
            // device language. Otherwise the empty marker stays, which also stops any later
            // detection request.
            if (event.isSuccess() && !sameAsDeviceLanguage) {
                // Put language code in list. This info is used to determine if the message
                // should display translate option.
                detectedLanguages.put(message.getId(), event.getDetectedLanguageCode());
            } else {
                // Hide translate option
                detectedLanguages.put(message.getId(), "");
            }

            adapter.notifyItemChanged(getItemPosition(index));
        }
    }

    /**
     * Toggles the expanded details. Tapping the selected message clears the selection. Tapping
     * another one clears the old row and selects the new one, rebinding both rows.
     */
    private void didSelectMessage(Message tag) {
        int index = contents.indexOf(tag);

        Message oldSelected = null;
        if (selectedMessage != null) {
            // Update selected message to the object in our data set. This can deviate.
            int oldIndex = contents.indexOf(selectedMessage);
            oldSelected = selectedMessage;
            selectedMessage = null;
            adapter.notifyItemChanged(getItemPosition(oldIndex));
        }

        // `oldSelected` is non-null only if something was selected before. So a second tap on the
        // same message leaves `selectedMessage` null.
        if (!tag.equals(oldSelected)) {
            selectedMessage = tag;
            adapter.notifyItemChanged(getItemPosition(index));
        }
    }

    /**
     * Distinguishes a failed request from being offline. Online it shows a short snackbar; offline
     * it shows the persistent connection bar.
     */
    private void displayErrorLoad() {
        if (getActivity() != null) {
            boolean connected = ApiUtil.hasInternetConnection(getActivity());
            if (connected) {
                Snackbar.make(recyclerView, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
            } else {
                connectionStatusView.updateConnectionStatusBar(true, R.string.alert_no_connection);
            }
        }
    }

    @Subscribe
    public void onMessagesEvent(final MessagesEvent event) {
        if (TextUtils.equals(event.getChannelId(), channelId)) {
            // Handling is posted to the RecyclerView, so the list is changed on the main thread
            // from the view's message queue.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    handleMessagesEvent(event);
                }
            });
        }
    }

    public void handleMessagesEvent(MessagesEvent event) {
        handleMessages(event.getMessages(), event.getPagination(), event.isCached());
    }

    /**
     * Merges a batch of messages into `contents`, rebuilds time marks, restores the oldest-end
     * pagination or intro entry, and sends the matching adapter notifications. The batch may come
     * from cache or network and may be a refresh or an older page.
     */
    public void handleMessages(ArrayList<Message> messages, Pagination pagination, boolean cached) {
        final boolean isNewFollower;
        // The old size and a copy of the old list are taken before any change. The notifications
        // below compare against them.
        final int oldSize = contents != null ? contents.size() : 0;
        final ArrayList<Object> oldContents = new ArrayList<Object>();
        if (contents != null) {
            oldContents.addAll(contents);
        }

        // On the first load the batch becomes the list as given, with no sorting.
        if (contents == null || contents.size() < 1) {
            contents = new ArrayList<Object>(messages);
        } else {
            // Update current data set and remove old (temporary messages), etc.
            Iterator<Object> iterator = contents.iterator();
            // Keeps only messages and typing events. Time marks, pagination, intro and
            // new-follower entries are removed, because they are rebuilt below.
            while (iterator.hasNext()) {
                Object oldContent = iterator.next();
                if (oldContent instanceof Message) {
                    // Do nothing
                } else if (oldContent instanceof PusherUserTypingEvent) {
                    // Do nothing
                } else {
                    iterator.remove();
                }
            }

            // Actual update content, iterate in the data source order.
            for (Message message : messages) {
                // A message already present by `equals` is replaced in place. New ones are
                // appended and put in place by the sort.
                int index = contents.indexOf(message);
                if (index == -1) {
                    contents.add(message);
                } else {
                    contents.set(index, message);
                }
            }

            // We need to sort it again since we have replaced all but the new followers, time marks, etc
            Collections.sort(contents, new Comparator<Object>() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    // Sorts messages newest first by date, then by creation time when dates are
                    // equal. Typing events go ahead of every message so they stay at the newest
                    // end, and any other pairing compares equal.
                    int compareTo = 0;
                    if (lhs instanceof Message && rhs instanceof Message) {
                        Message l = (Message) lhs;
                        Message r = (Message) rhs;
                        compareTo = r.getDate().compareTo(l.getDate());
                        // Compare created at
                        if (compareTo == 0) {
                            compareTo = r.getCreatedAt().compareTo(l.getCreatedAt());
                        }
                    } else if (lhs instanceof PusherUserTypingEvent && rhs instanceof Message) {
                        compareTo = -1;
                    } else if (lhs instanceof Message && rhs instanceof PusherUserTypingEvent) {
                        compareTo = 1;
                    }

                    return compareTo;
                }
            });
        }

        // If the channel is a newly created store channel and we have no messages, we prefill with a new follower message
        isNewFollower = "store".equals(senderType) && messages.isEmpty();
        // A store sender with an empty batch gets a new-follower card at the newest end, but only
        // when the user manager has that private store.
        if (isNewFollower) {
            PrivateStore privateStore = UserManager.getInstance().getPrivateStore(senderId);
            if (privateStore != null) {
                contents.add(0, new NewFollowerMessage(privateStore));
            }
        }

        // Setup time markers
        setupTimeMarkers();

        // Grab initial or pagination data so we persist.
        Pagination oldPagination = null;
        InitialMessage oldInitialMessage = null;
        if (oldContents.size() > 0) {
            // The oldest entry of the previous list was the intro or pagination entry. It is kept
            // so a batch without pagination info does not lose it.
            Object oldObject = oldContents.get(oldContents.size() - 1);
            if (oldObject instanceof InitialMessage) {
                oldInitialMessage = (InitialMessage) oldObject;
            } else if (oldObject instanceof Pagination){
                oldPagination = (Pagination) oldObject;
            }
        }

        // Add initial/pagination data
        if (!isNewFollower) {
            // With more history (or a cached batch), the newest pagination info is appended, then
            // the old one, then the old intro. Example: a network batch with no more pages appends
            // a fresh intro, which shows as the top row.
            if (cached || (pagination != null && pagination.hasPagination())) {
                if (pagination != null) {
                    contents.add(pagination);
                } else if (oldPagination != null) {
                    contents.add(oldPagination);
                } else if (oldInitialMessage != null) {
                    contents.add(oldInitialMessage);
                }
            } else {
                contents.add(new InitialMessage());
            }
        }

        // Dispatch data set changed/inserted/removed.
        if (oldSize == 0) {
            // On the first fill, everything is an insert.
            adapter.notifyItemRangeInserted(0, contents.size());
        } else if (oldSize > 0 && (contents.size() - oldSize) > 0) {
            ArrayList<Integer> inserted = new ArrayList<Integer>();
            ArrayList<Integer> changed = new ArrayList<Integer>();

            for (int i = 0; i < contents.size(); i++) {
                int position = getItemPosition(i);
                Object object = contents.get(i);
                // Entries are compared index by index with the old list. Differing entries are
                // reported as changed, and indices past the old length as inserted. Positions use
                // the new list's size.
                if (i < oldContents.size()) {
                    Object oldObject = oldContents.get(i);
                    if (!object.equals(oldObject)) {
                        changed.add(position);
                    }
                } else {
                    inserted.add(position);
                }
            }

            // We insert backwards so we don't get the position wrong since they rely
            // on each items view type.
            for (int i = inserted.size() - 1; i >= 0 ; i--) {
                // Insertions are sent from the last collected position to the first, so earlier
                // notifications do not shift the rows of later ones.
                int pos = inserted.get(i);
                adapter.notifyItemInserted(pos);
            }

            for (Integer changedPosition : changed) {
                adapter.notifyItemChanged(changedPosition);
            }
        } else {
            // Dispatch default
            adapter.notifyDataSetChanged();
        }

        // Update last-read Message
        if (lastReadMessage == null) {
            // After a fresh start, the last-read message is restored by matching the creation time
            // the manager saved against the batch.
            String savedLastRead = InboxManager.getInstance().getChannelLastReadAt(channelId, senderType, senderId);
            if (savedLastRead != null) {
                for (Message message : messages) {
                    if (TextUtils.equals(message.getCreatedAt(), savedLastRead)) {
                        lastReadMessage = message;
                        break;
                    }
                }
            }
        }

        // Passing the bottom row makes the newest message count as read, if it is newer than the
        // restored one.
        checkLastReadMessage(adapter.getItemCount() - 1);
        // Asks the manager for this channel's typing state once messages are shown.
        InboxManager.getInstance().requestUserTyping(channelId);
    }

    @Subscribe
    public void onChannelCreateErrorEvent(ChannelCreateErrorEvent event) {
        // Channel load or creation failures for this channel show the same error handling as
        // message failures.
        if (TextUtils.equals(event.getChannelId(), channelId)) {
            displayErrorLoad();
        }
    }

    @Subscribe
    public void onChannelErrorEvent(ChannelErrorEvent event) {
        if (TextUtils.equals(event.getChannelId(), channelId)) {
            displayErrorLoad();
        }
    }

    @Subscribe
    public void onMessagesErrorEvent(MessagesErrorEvent event) {
        if (TextUtils.equals(channelId, event.getChannelId())) {
            displayErrorLoad();
        }
    }

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        Message message = event.getMessage();
        handleMessage(message);
    }

    /**
     * A bare `Message` posted on the bus is handled the same way as one wrapped in a
     * `MessageEvent`.
     */
    @Subscribe
    public void onMessage(Message message) {
        handleMessage(message);
    }

    @Subscribe
    public void onShutdownEvent(PusherService.ShutdownEvent event) {
        // Replies only to a shutdown event sent by a `PusherService`. The reply carries the
        // fragment as sender, so this handler does not answer its own reply.
        if (event.getSender() instanceof PusherService) {
            BusProvider.getInstance().post(new PusherService.ShutdownEvent(this));
        }
    }

    private void handleMessage(final Message message) {
        // Messages for other channels are ignored. A message for this one clears its
        // notifications, and the insert runs later on the RecyclerView's queue.
        if (TextUtils.equals(channelId, message.getChannelId())) {
            // Cancel the notification for this channel when a message arrives.

            InboxManager.getInstance().cancelChannelNotifications(getActivity(), senderType, senderId);
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    insertMessage(message);
                }
            });
        }
    }

    private void insertMessage(Message message) {
        if (contents == null) return;
        // A message already in the list, matched by `equals`, is updated in place instead of added
        // again.
        int index = contents.indexOf(message);

        // If message is already a part of this channel
        if (index != -1) {
            updateMessageData(message, index);
        } else {
            insertNewMessage(message);
        }

        // Announce that the message has been consumed
        BusProvider.getInstance().post(new MessageConsumedEvent(message));
        // Every incoming message is announced as consumed and offered as read, even if it is not
        // on screen.
        setLastReadMessage(message);
    }

    private void insertNewMessage(Message message) {
        // While a typing row is being turned into a message, later arrivals wait in
        // `pendingMessages`.
        if (typingToMessageTransition) {
            pendingMessages.add(message);
            return;
        }

        // Looks for a typing row from this message's sender, matched by both sender id and sender
        // type.
        int userTypingEventIndex = findPusherUserTypingEvent(message);

        // If no user typing event from the sender is shown
        if (userTypingEventIndex == -1) {
            // Without a typing row the message goes straight to the bottom. The previous newest
            // row (now index 1) is rebound because its grouping and avatar depend on the row below
            // it.
            contents.add(0, message);
            notifyItemInserted(0);
            // Update sender to show avatar if new.
            adapter.notifyItemChanged(getItemPosition(1));
            return;
        }

        // The matching typing event is kept so it can be replaced or removed below.
        PusherUserTypingEvent event = (PusherUserTypingEvent) contents.get(userTypingEventIndex);

        // If the sender's user typing event is the newest item, we animate transition.
        if (userTypingEventIndex == 0) {
            // A typing row at index 0 is the bottom row, so it can visibly turn into the message.
            typingToMessageTransition = true;

            // If text transition, else perform replace without animation.
            if (message.isTypeText() && shouldAnimateTypingTransition) {
                // Only text messages on capable devices animate. The text is handed to every
                // attached typing holder, and the swap happens 500 ms later.
                String text = message.getData().getText();
                for (UserTypingViewHolder viewHolder : userTypingViewHolders) {
                    viewHolder.animateTextTransition(text);
                }

                // Final copies are needed for the delayed runnable below.
                final PusherUserTypingEvent finalEvent = event;
                final Message finalMessage = message;

                // Replace once the text transition has run.
                ViewCompat.postOnAnimationDelayed(recyclerView, new Runnable() {
                    @Override
                    public void run() {
                        replaceUserTypingWithMessage(finalEvent, finalMessage);
                    }
                }, 500);

            } else {
                // Non-text messages, or slower devices, replace the typing row at once.
                replaceUserTypingWithMessage(event, message);
            }

        } else {
            // If the sender's user typing event isn't the newest item.
            int typingPosition = getItemPosition(userTypingEventIndex);
            // A typing row higher up is removed outright. The message is then inserted at the
            // bottom, and the event is removed from the manager as well.
            contents.remove(userTypingEventIndex);
            adapter.notifyItemRemoved(typingPosition);

            contents.add(0, message);
            notifyItemInserted(0);

            // Remove pusher user typing event from manager and store
            InboxManager.getInstance().removePusherUserTypingEvent(event);
        }
    }

    /**
     * Puts the message into the typing event's slot so the row changes instead of being removed
     * and inserted. The pending queue is released and the transition flag cleared afterward.
     */
    private void replaceUserTypingWithMessage(PusherUserTypingEvent event, Message message) {
        int index = contents.indexOf(event);
        // The event may have left the list during the 500 ms delay, for example through a stop
        // event. In that case the message is just inserted at the bottom.
        if (index != -1) {
            // Disable currently running item animation on delete and freeze the list.
            itemAnimator.setAnimationsEnabled(false);

            // Replace typing event with message
            contents.set(index, message);
            // Animations are turned off before this change, so the typing row is not animated away
            // before it becomes the message.
            adapter.notifyItemChanged(getItemPosition(index));

            // Wait until frame is rendered and enable animation.
            ViewCompat.postOnAnimationDelayed(recyclerView, new Runnable() {
                @Override
                public void run() {
                    // Runs 100 ms later, after a frame has drawn the swapped row. Then animations
                    // come back, queued messages are added, and new transitions are allowed.
                    itemAnimator.setAnimationsEnabled(true);

                    // Check pending messages, these are immediately added if user typing to sending message
                    // transition.
                    checkPendingMessages();
                    // Accept new user typing to message transitions.
                    typingToMessageTransition = false;
                }
            }, 100);

            InboxManager.getInstance().removePusherUserTypingEvent(event);
        } else {
            // Fallback path: the message is inserted normally, and the queue and flag are released
            // at once because no animation is waiting.
            contents.add(0, message);
            notifyItemInserted(0);
            checkPendingMessages();
            typingToMessageTransition = false;
        }
    }

    /**
     * Replaces a listed message with a newer copy. If the old copy had a local image URI, it is
     * moved onto the new copy's image, so an image the user sent keeps its local source.
     */
    private void updateMessageData(Message message, int index) {
        Message oldMessage = (Message) contents.get(index);
        if (oldMessage.hasImage() && oldMessage.getData().getImage().hasInternalUri()) {
            message.getData().getImage().setInternalUri(oldMessage.getData().getImage().getInternalUri());
        }

        // Animations are off for this change and come back 100 ms later, so a status update does
        // not animate the row.
        itemAnimator.setAnimationsEnabled(false);
        contents.set(index, message);
        adapter.notifyItemChanged(getItemPosition(index));
        ViewCompat.postOnAnimationDelayed(recyclerView, new Runnable() {
            @Override
            public void run() {
                itemAnimator.setAnimationsEnabled(true);
            }
        }, 100);
    }

    /**
     * Adds the queued messages at the newest end all at once, rebinds everything, scrolls down and
     * offers the newest row as read. With an empty queue it does nothing.
     */
    private void checkPendingMessages() {
        if (!pendingMessages.isEmpty()) {
            contents.addAll(0, pendingMessages);
            pendingMessages.clear();

            adapter.notifyDataSetChanged();
            scrollToBottom();

            checkLastReadMessage(adapter.getItemCount() - 1);
        }
    }

    /**
     * Returns the index of the first typing event whose sender id and type match the message's
     * sender, or -1.
     */
    private int findPusherUserTypingEvent(Message message) {
        for (int i = 0; i < contents.size(); i++) {
            Object content = contents.get(i);
            if (content instanceof PusherUserTypingEvent) {
                PusherUserTypingEvent event = (PusherUserTypingEvent) content;
                if (TextUtils.equals(event.getSenderId(), message.getSender().getId())
                        && TextUtils.equals(event.getSenderType(), message.getSender().getType())) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Subscribe
    public void onMessageStatusErrorEvent(MessageStatusErrorEvent event) {
        // Clearing the marker makes the next read check report again, because `setLastReadMessage`
        // accepts any message when the marker is null.
        lastReadMessage = null;
    }

    @Subscribe
    public void onPusherStatusEvent(PusherStatusEvent event) {
        // Connected hides the status bar. Any other state shows its text and also reloads messages
        // and renews the presence subscription.
        if (event.getConnectionState() == ConnectionState.CONNECTED) {
            connectionStatusView.updateConnectionStatusBar(false, null);
        } else {
            connectionStatusView.updateConnectionStatusBar(true,
                    InboxUtil.getConnectionDisplayString(getActivity(), event.getConnectionState()));
            requestMessages();

            subscribePresence();
        }
    }

    @Subscribe
    public void onChannelEvent(ChannelEvent event) {
        if (TextUtils.equals(channelId, event.getChannelId())) {
            channelLoaded(event.getChannel());
        }
    }

    @Subscribe
    public void onChannelCreatedEvent(ChannelCreatedEvent event) {
        if (TextUtils.equals(channelId, event.getChannel().getId())) {
            channelLoaded(event.getChannel());
        }
    }

    private void channelLoaded(Channel channel) {
        // Stores the channel, loads its messages, and rebuilds the options menu so the info action
        // can appear.
        this.channel = channel;
        requestMessages();
        getActivity().invalidateOptionsMenu();
    }

    @Subscribe
    public void onChannelParticipantStatusUpdated(ChannelParticipantStatusUpdated event) {
        if (TextUtils.equals(channelId, event.getChannelId()) &&
                !TextUtils.equals(event.getParticipant().getId(), senderId)) {
            // A status change from another participant rebinds the newest message's row, since
            // delivery status text is shown on the bottom row.
            int position = getLastVisibleMessagePosition();
            if (position != -1) {
                adapter.notifyItemChanged(position);
            }
        }
    }

    @Subscribe
    public void onPusherUserTypingEvent(PusherUserTypingEvent event) {
        // Typing from this sender's own id is ignored. Others are recorded in the manager and
        // shown as a row.
        if (TextUtils.equals(channelId, event.getChannelId()) && !TextUtils.equals(senderId, event.getSenderId())) {
            InboxManager.getInstance().addUserTyping(event);
            addUserTyping(event);
        }
    }

    @Subscribe
    public void onPusherUserTypingStopEvent(PusherUserTypingStopEvent event) {
        if (TextUtils.equals(channelId, event.getChannelId())) {
            removePusherUserTypingEvent(event.asUserTypingEvent());
        }
    }

    public void addUserTyping(PusherUserTypingEvent event) {
        // An event equal to one already listed is not added twice. A new one goes to the bottom,
        // and the previous newest row is rebound for grouping.
        if (contents == null || contents.contains(event)) return;
        contents.add(0, event);

        notifyItemInserted(0);
        // Update sender to show avatar
        adapter.notifyItemChanged(getItemPosition(1));
    }

    private void removePusherUserTypingEvent(PusherUserTypingEvent event) {
        int index = contents != null ? contents.indexOf(event) : -1;
        if (index != -1) {
            // The row above the removed typing row (position - 1, older) is rebound, because its
            // end-of-group state depended on the typing row.
            int position = getItemPosition(index);
            contents.remove(index);
            if (position > 0) {
                adapter.notifyItemChanged(position - 1);
            }
            adapter.notifyItemRemoved(position);
        }
    }



    ////////// ROW CELL LISTENERS

    @Override
    public void onClick(View view) {
        // Rows pass their bound object as the view tag, and the tag's type decides the action.
        // Views with no tag do nothing.
        Object tag = view.getTag();
        if (tag != null) {
            if (tag instanceof Message) {
                didSelectMessage((Message) tag);
            } else if (tag instanceof Pagination) {
                loadPaginatedMessages(view.getContext(), (Pagination) tag);
            } else if (tag instanceof Sender) {
                showSender(view.getContext(), (Sender) tag);
            } else if (tag instanceof Participant) {
                showParticipant(view.getContext(), (Participant) tag);
            } else if (tag instanceof TranslatedMessageTag) {
                TranslatedMessageTag translatedMessageTag = (TranslatedMessageTag) tag;
                // A detected language means "translate". An existing translation means "show
                // original".
                if (translatedMessageTag.hasDetectedLanguage()) {
                    translateMessage(translatedMessageTag.getMessage());
                } else if (translatedMessageTag.hasTranslate()) {
                    removeTranslation(translatedMessageTag.getMessage());
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        Object tag = view.getTag();
        if (tag != null) {
            if (tag instanceof Message) {
                didLongClickMessage((Message) tag);
            }
        }
        // Returns false, so the long click is not reported as consumed even when the bottom sheet
        // is shown.
        return false;
    }

    /*
    ////////////////////////////////////////////////////////////////////////////////////////////////
    Message content view listener
    ////////////////////////////////////////////////////////////////////////////////////////////////
    */


    @Override
    public void onImageViewClicked(ImageView imageView, String messageId) {
        launchGalleryActivity(messageId);
    }

    @Override
    public void onImageViewLongClicked(ImageView imageView, String messageId) {
        // Image and bubble callbacks pass only a message id, so the message is looked up in the
        // current list. Ids that are not found are ignored.
        Message message = findMessageById(messageId);
        if (message != null) {
            didLongClickMessage(message);
        }
    }

    @Override
    public void onBubbleClicked(View bubble, String messageId) {
        Message message = findMessageById(messageId);
        if (message != null) {
            // Products open the product explorer. Orders open the merchant order screen for
            // stores, or tracking when the order has a token. Everything else toggles message
            // details.
            if (message.hasProduct()) {
                launchProductActivity(message.getData().getProduct());

            } else if (message.hasOrder()) {
                Order order = message.getData().getOrder();
                String orderId = order.getId();

                if ("store".equals(senderType)) {
                    startActivity(MerchantOrderActivity.createInstanceFromInbox(getActivity(), senderId, orderId));

                } else if (order.hasToken()) {
                    launchOrderTrackingActivity(order);

                } else {
                    // If no active order (no token) then let tap show dialog instead.
                    didSelectMessage(message);
                }

            } else {
                didSelectMessage(message);
            }
        }
    }

    @Override
    public void onBubbleLongClicked(View bubble, String messageId) {
        Message message = findMessageById(messageId);
        if (message != null) {
            didLongClickMessage(message);
        }
    }

    /*
    ////////////////////////////////////////////////////////////////////////////////////////////////
    Promotion message holder view
    ////////////////////////////////////////////////////////////////////////////////////////////////
    */

    @Override
    public void onPromotionMessageClicked(Message message) {
        showBottomSheet(message);
    }

    @Override
    public void onPromotionMessageLongClicked(Message message) {
        didLongClickMessage(message);
    }

    @Override
    public void onPromotionMessageItemClicked(Message message, BaseMessage item) {
        // Product items open the product screen and image items open the gallery at this message.
        // Any other item falls back to the bottom sheet.
        if (item.hasProduct()) {
            launchProductActivity(item.getData().getProduct());
        } else if (item.hasImage()) {
            // Open the gallery
            launchGalleryActivity(message.getId());
        } else {
            // Open the bottom sheet for the message in case the item does not have a click
            // handler.
            showBottomSheet(message);
        }
    }

    private void launchGalleryActivity(String messageId) {
        ArrayList<String> urlList = new ArrayList<String>();
        // Gathers the image URLs of all listed messages, newest message first. The start index is
        // the offset of the tapped message's first image. Example: the newest message has 2 images
        // and the tapped one is next, so it starts at 2. If no id matches, it stays -1.
        int startIndex = -1;
        for (int i = 0; i < contents.size(); i++) {
            Object object = contents.get(i);
            if (object instanceof Message) {
                Message message = (Message) object;
                if (startIndex == -1 && TextUtils.equals(messageId, message.getId())) {
                    startIndex = urlList.size();
                }

                ArrayList<Image> images = message.getImages();
                for (Image image : images) {
                    String url = InboxUtil.getOriginalOrLargeImageUrl(image);
                    urlList.add(url);
                }
            }
        }

        // The gallery gets the whole conversation's images, so the user can swipe beyond the
        // tapped message.
        startActivity(GalleryActivity.createIntent(getActivity(), urlList, "", startIndex));
    }

    /*
    ////////////////////////////////////////////////////////////////////////////////////////////////
    Link presser helper methods
    ////////////////////////////////////////////////////////////////////////////////////////////////
    */

    private void launchProductActivity(Product product) {
        startActivity(ProductsExplorerActivity.createInstance(getActivity(), product));
        // Opens the product screen and also asks the storefront helper to fetch that product by
        // store id and product id.
        StorefrontApiHelper.getProductWithId(product.getStoreId(), product.getId());
    }

    private void launchOrderTrackingActivity(Order order) {
        if (getActivity() != null) {
            String title = getString(R.string.merchant_order_activity_title, order.getNumber());
            Colors colors = order.getColors();
            startActivity(TrackingActivity.createInstance(getActivity(), order.getToken(), title, colors));
        }
    }

    /*
    ////////////////////////////////////////////////////////////////////////////////////////////////
    Show bottom sheet helpers
    ////////////////////////////////////////////////////////////////////////////////////////////////
    */

    private CharSequence getTranslationMenuItem(Message message) {
        // The sheet's translate entry reads "show original" when a usable translation exists, and
        // "translate" otherwise.
        return hasTranslation(message) ? getString(R.string.inbox_translate_show_original) :
                getString(R.string.inbox_translate);
    }

    private boolean hasTranslation(Message message) {
        // A stored translation that reports an error does not count.
        Translate translate = translations.get(message.getId());
        return translate != null && !translate.hasError();
    }

    @Override
    public void onBottomSheetAction(Message message, CharSequence action) {
        // Actions arrive as their display labels, so each one is identified by comparing with the
        // localized string used for that menu entry.
        if (action.equals(getString(R.string.inbox_message_details))) {
            didSelectMessage(message);
        } else if (action.equals(getString(R.string.inbox_translate))) {
            translateMessage(message);
        } else if (action.equals(getString(R.string.inbox_translate_show_original))) {
            removeTranslation(message);
        } else if (action.equals(getString(R.string.action_retry))) {
            retryMessage(message);
        } else if (action.equals(getString(R.string.action_delete))) {
            deleteMessage(message);
        } else if (action.equals(getString(R.string.inbox_message_copy))) {
            copyMessageText(message);
        } else if (action.equals(getString(R.string.inbox_show_store))) {
            showStore(getActivity());
        } else if (action.equals(getString(R.string.inbox_show_profile))) {
            showUserProfile(getActivity());
        } else if (action.toString().startsWith(getString(R.string.inbox_discount_copy, ""))) {
            // Discount entries are recognized by the label formatted with an empty argument as a
            // prefix. For a list message, the item whose formatted label equals the action is
            // chosen, and a later match overrides an earlier one.
            Discount discount = null;

            if (message.hasDiscount()) {
                discount = message.getData().getDiscount();
            } else if (message.isListMessage()){
                // Extract the proper discount
                for (BaseMessage listItem : message.getData().getList().getItems()) {
                    if (listItem.hasDiscount()) {
                        String expectedTitle = getString(R.string.inbox_discount_copy, listItem.getData().getDiscount().getCode());
                        if (action.equals(expectedTitle)) {
                            discount = listItem.getData().getDiscount();
                        }
                    }
                }
            }

            if (discount != null) {
                if (getActivity() != null) {
                    // Tracking needs an attached activity. The code is copied either way.
                    JSONObject params = MixpanelHelper.createJson("Discount ID", discount.getId());
                    MixpanelHelper.track(getActivity(), "Inbox: Message: Discount: Copy", params);
                }
                copyText(discount.getCode());
            }

        } else if (action.toString().startsWith(getString(R.string.label_chooser_share_object, ""))) {
            // Share entries work the same way as discounts, but the first list item whose product
            // title label matches wins.
            Product product = null;

            if (message.hasProduct()) {
                product = message.getData().getProduct();
            } else if (message.isListMessage()){
                // Extract the proper product
                for (BaseMessage listItem : message.getData().getList().getItems()) {
                    if (listItem.hasProduct()) {
                        String expectedTitle = getString(R.string.label_chooser_share_object, listItem.getData().getProduct().getTitle());
                        if (action.equals(expectedTitle)) {
                            // Share the product
                            product = listItem.getData().getProduct();
                            break;
                        }
                    }
                }
            }

            if (product != null) {
                ShareUtil.showChooser(getActivity(), product);
            }
        }
    }

    private void showBottomSheet(final Message message) {
        // When sent by self we don't give to translate option.
        final CharSequence[] extras;
        // Messages from this sender get no extra entries. Others get a single translate or
        // show-original entry.
        if (InboxUtil.isSenderOfMessage(senderType, senderId, message)) {
            extras = null;
        } else {
            extras = new CharSequence[]{getTranslationMenuItem(message)};
        }

        // Tracking gets this sender's id as a store id when acting as a store, and as a user id
        // otherwise.
        String trackUserId = null;
        String trackStoreId = null;
        if (TextUtils.equals("store", senderType)) {
            trackStoreId = senderId;
        } else {
            trackUserId = senderId;
        }

        // Track
        MixpanelHelper.track(getActivity(), "Inbox: Channel: Show: Bottom Sheet",
                MixpanelHelper.createInboxMessageActionParam(message.getId(), trackUserId, trackStoreId));

        BottomSheetHelper.showBottomSheet(getActivity(), message, extras, InboxChannelFragment.this);
    }

    private void copyMessageText(Message message) {
        String text = message.getData().getText();
        copyText(text);
    }

    private void copyText(String text) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().
                getSystemService(Context.CLIPBOARD_SERVICE);

        // Copies plain text with the app name as the clip label.
        ClipData clip = ClipData.newPlainText(getString(R.string.app_name), text);
        clipboard.setPrimaryClip(clip);
    }

    /*
    ////////////////////////////////////////////////////////////////////////////////////////////////
    Translation
    ////////////////////////////////////////////////////////////////////////////////////////////////
    */

    private void translateMessage(Message message) {
        String trackUserId = null;
        String trackStoreId = null;
        if (TextUtils.equals("store", senderType)) {
            trackStoreId = senderId;
        } else {
            trackUserId = senderId;
        }

        // The target language is the supported locale's language, recorded in the tracking
        // parameters.
        String langTo = LocaleManager.getSupportedLocale().getLanguage();
        JSONObject json = MixpanelHelper.createInboxMessageTranslateParam(langTo, message.getId(), trackUserId, trackStoreId);
        MixpanelHelper.track(getActivity(), "Translate: Inbox: Message", json);

        // The translation shows only after `onMessageTranslateEvent` stores a result under this
        // message's id.
        InboxManager.getInstance().requestTranslateMessage(message);
    }

    @Override
    public void sendDiscount(PrivateStore privateStore, String name) {
        // Builds a quick welcome discount named by the caller in the store's currency and posts it
        // for the composer to pick up.
        com.elletor.android.merchant.model.Discount discount = com.elletor.android.merchant.model.Discount
                .createQuickWelcomeDiscount(name, privateStore.getCurrency());

        // Hand the discount over to the composer.
        BusProvider.getInstance().post(new ComposerEvent(discount));
    }

    /**
     * Implemented by the host activity to hear when the user starts dragging the list.
     */
    public interface Listener {
        public void onScroll();
    }

    /**
     * Reads `contents` in reverse through `getObjectAtPosition`. View type 1 is a message, 5 a
     * list message, 2 a typing row, 4 the intro, 44 the new-follower card and 3 everything else.
     */
    private class Adapter extends StableIdAdapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;

            // Each view type inflates its own layout. Type 3, used for pagination and time marks,
            // falls to the button holder.
            if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.view_inbox_message, parent, false);
                // Return a new holder instance
                viewHolder = new MessageViewHolder(view);

            } else if (viewType == 5) {
                View view = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.view_inbox_promotion_message_holder, parent, false);
                // Return a new holder instance
                viewHolder = new PromotionMessageViewHolder(view);


            } else if (viewType == 2) {
                View view = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.view_inbox_user_typing_holder, parent, false);
                viewHolder = new UserTypingViewHolder(view);

            } else if (viewType == 4) {
                View view = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.view_inbox_message_initial, parent, false);
                viewHolder = new InitialMessageViewHolder(view);

            } else if (viewType == 44) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_inbox_smart_message, parent, false);
                viewHolder = new SmartMessageViewHolder(view);

            } else {
                // Pagination and time marks both use the button layout. They differ only in how
                // they are bound.
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_inbox_button, parent, false);
                viewHolder = new ButtonViewHolder(view);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Every bind looks the object up by position, so the reversed order applies here too.
            Object object = getObjectAtPosition(position);
            if (object instanceof Message) {
                Message message = (Message) object;
                boolean lastMessageInGroup = InboxChannelFragment.this.lastMessageInGroup(position);
                boolean isSelectedMessage = message.equals(selectedMessage);

                // Set data
                viewHolder.itemView.setTag(message);
                viewHolder.itemView.setOnClickListener(InboxChannelFragment.this);
                viewHolder.itemView.setOnLongClickListener(InboxChannelFragment.this);

                // Alpha handling
                viewHolder.itemView.setAlpha(1.0f);
                // Recycled views may carry the half alpha of a sending message, so alpha is reset
                // before sending messages are dimmed.
                if (message.isSending()) {
                    viewHolder.itemView.setAlpha(0.5f);
                }

                Translate translate = translations.get(message.getId());
                // The translate option shows only when nothing has been translated yet and a real
                // language code, not the empty marker, was detected.
                boolean showTranslateOption = (translate == null &&
                        !TextUtils.isEmpty(detectedLanguages.get(message.getId())));

                if (message.isListMessage()) {
                    bindListMessage(viewHolder, message, isSelectedMessage, translate, showTranslateOption);
                } else {
                    bindMessage(viewHolder, message, position, isSelectedMessage, lastMessageInGroup, translate, showTranslateOption);
                }

                // Binding triggers language detection. The map check inside keeps this to one
                // request per message.
                requestDetectLanguage(message);

            } else if (object instanceof Pagination) {
                // The button is disabled while older messages are loading. The pagination object
                // is passed along as the click tag, which routes taps to `loadPaginatedMessages`.
                ButtonViewHolder holder = (ButtonViewHolder) viewHolder;
                //noinspection ConstantConditions
                final boolean enabled = !InboxManager.getInstance().isLoadingPaginatedMessages(channelId);
                holder.bind(getString(R.string.inbox_load_older_messages), enabled, object, InboxChannelFragment.this);

            } else if (object instanceof TimeMark) {
                ButtonViewHolder holder = (ButtonViewHolder) viewHolder;
                Context context = holder.itemView.getContext();
                object = (TimeMark) object;
                // Time marks show a relative date, with no click handling.
                CharSequence text = InboxUtil.getRelativeDateTimeString(context, ((TimeMark) object).date);
                holder.bind(text, false, null, null);

            } else if (object instanceof PusherUserTypingEvent) {
                PusherUserTypingEvent event = (PusherUserTypingEvent) object;
                UserTypingViewHolder holder = (UserTypingViewHolder) viewHolder;
                // The typing row shows the participant matching the event's sender type and id.
                Participant participant = InboxUtil.getParticipant(channel, event.getSenderType(), event.getSenderId());
                holder.bind(participant);
            } else if (object instanceof InitialMessage) {
                InitialMessageViewHolder holder = (InitialMessageViewHolder) viewHolder;
                String name = InboxUtil.getOtherParticipantsNamesDisplayString(channel, senderId);
                holder.bind(name);
            } else if (object instanceof NewFollowerMessage) {
                SmartMessageViewHolder holder = (SmartMessageViewHolder) viewHolder;
                // The new-follower card uses the channel's user participant for the name and
                // avatar.
                Participant participant = InboxUtil.getParticipant(channel, "user");

                holder.bind(((NewFollowerMessage) object).getPrivateStore(),
                        participant.getName(),
                        participant.getAvatarUrl(),
                        InboxChannelFragment.this);
            }
        }

        private void bindMessage(
                RecyclerView.ViewHolder viewHolder,
                Message message,
                int position,
                boolean selected,
                boolean lastMessageInGroup,
                Translate translate,
                boolean showTranslateOption) {
            MessageViewHolder holder = (MessageViewHolder) viewHolder;
            // Delivery status text is computed only when `shouldDisplayStatusString` allows it,
            // and left null otherwise.
            CharSequence textStatus = shouldDisplayStatusString(message, position) ?
                        InboxUtil.getMessageDeliveryStatusDisplayString(holder.itemView.getContext(), message, senderType, senderId) : null;

            holder.bindMessage(senderType, senderId,
                    message,
                    selected,
                    lastMessageInGroup,
                    textStatus,
                    translate,
                    showTranslateOption,
                    InboxChannelFragment.this,
                    InboxChannelFragment.this);
        }

        private void bindListMessage(
                RecyclerView.ViewHolder viewHolder,
                Message message,
                boolean selected,
                Translate translate,
                boolean showTranslateOption) {
            PromotionMessageViewHolder holder = (PromotionMessageViewHolder) viewHolder;

            Store store = getStore();
            String name = store != null ? store.getName() : null;
            // Store name and a logo sized 142 are shown for list messages when the store is known,
            // and null otherwise.
            String imageUrl = store != null ? store.getLogoUrl(142) : null;

            holder.bindMessage(
                    message,
                    selected,
                    name,
                    imageUrl,
                    translate,
                    showTranslateOption,
                    InboxChannelFragment.this,
                    InboxChannelFragment.this);
        }

        private boolean shouldDisplayStatusString(Message message, int position) {
            // Status shows for this sender's own messages, on the bottom row or on a message with
            // an internal status that is not yet sent.
            return (position == getItemCount() - 1 || (message.hasInternalStatus() && !message.isSent()))
                    && message.hasSender(senderType, senderId);
        }

        public Object getObjectAtPosition(int position) {
            // Row 0 maps to the last (oldest) index, so the newest entry is drawn last.
            return contents.get(contents.size() - position - 1);
        }

        @Override
        public int getItemViewType(int position) {
            Object object =  getObjectAtPosition(position);
            if (object instanceof Message) {
                return ((Message) object).isListMessage()
                        ? 5
                        : 1;
            } else if (object instanceof PusherUserTypingEvent) {
                return 2;
            } else if (object instanceof InitialMessage) {
                return 4;
            } else if (object instanceof NewFollowerMessage) {
                return 44;
            }

            // Pagination and time marks fall through to 3.
            return 3;
        }

        @Override
        public String getId(int position) {
            // Out-of-range positions and an unloaded list yield an empty id.
            if (contents == null || position >= contents.size()) {
                return "";
            }

            final int viewType = getItemViewType(position);
            final Object object =  getObjectAtPosition(position);
            // Ids are prefixed with the view type, so equal keys of different kinds do not
            // collide. The intro and new-follower entries have no key, giving just "4:" and "44:".
            String id = viewType + ":";
            if (object instanceof Message) {
                id += ((Message) object).getId();
            } else if (object instanceof PusherUserTypingEvent) {
                id += ((PusherUserTypingEvent) object).getSenderId();
            } else if (object instanceof TimeMark) {
                id += ((TimeMark) object).date;
            } else if (object instanceof Pagination) {
                id += ((Pagination) object).getCreatedBefore();
            }

            return id;
        }

        @Override
        public int getItemCount() {
            return contents != null ? contents.size() : 0;
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder viewHolder) {
            super.onViewAttachedToWindow(viewHolder);
            int viewType = viewHolder.getItemViewType();
            // Typing holders are recorded while attached so the typing text animation reaches only
            // visible rows.
            if (viewType == 2) {
                userTypingViewHolders.add((UserTypingViewHolder) viewHolder);
            }
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder viewHolder) {
            super.onViewDetachedFromWindow(viewHolder);
            int viewType = viewHolder.getItemViewType();
            if (viewType == 2) {
                // Detached typing holders are dropped, so animations are not sent to rows that are
                // off screen.
                userTypingViewHolders.remove(viewHolder);
            }
        }
    }

    /**
     * Marker entry for the start of the conversation. It sits at the oldest end and shows the
     * other participants' names.
     */
    private class InitialMessage {
    }

    /**
     * Date label inserted by `setupTimeMarkers` above the message that starts a time block.
     */
    private class TimeMark {
        public Date date;

        public TimeMark(Date date) {
            this.date = date;
        }
    }

    /**
     * Entry for the new-follower card. It holds the private store that the card offers a welcome
     * discount for.
     */
    private class NewFollowerMessage {
        PrivateStore privateStore;

        public NewFollowerMessage(PrivateStore privateStore) {
            this.privateStore = privateStore;
        }

        public PrivateStore getPrivateStore() {
            return privateStore;
        }
    }
}
