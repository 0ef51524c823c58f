/*
 * Shows the inbox channel list for one sender, given by a sender type and id, and keeps it current
 * from bus events. Loaded pages, single channel updates, mute results and new messages all merge
 * into the shared channels list, which is then sorted newest first and flattened into row objects
 * in viewHolders. ChannelsAdapter reads only viewHolders, so a change to channels or followers
 * reaches the screen only after sortChannels or createViewHolders runs. For a store sender,
 * priority channels and recent followers sit in a top section, followed by a title and the other
 * channels. Bus events are received only between onResume and onPause.
 */
package com.elletor.android.inbox.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.event.UsersEvent;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.inbox.InboxChannelActivity;
import com.elletor.android.inbox.InboxManager;
import com.elletor.android.inbox.InboxUtil;
import com.elletor.android.inbox.PusherService;
import com.elletor.android.inbox.api.event.ChannelEvent;
import com.elletor.android.inbox.api.event.ChannelMuteEvent;
import com.elletor.android.inbox.api.event.ChannelUpdatedEvent;
import com.elletor.android.inbox.api.event.ChannelsErrorEvent;
import com.elletor.android.inbox.api.event.ChannelsEvent;
import com.elletor.android.inbox.api.event.MessageConsumedEvent;
import com.elletor.android.inbox.api.event.MessageEvent;
import com.elletor.android.inbox.model.Channel;
import com.elletor.android.inbox.model.Message;
import com.elletor.android.inbox.model.Participant;
import com.elletor.android.inbox.ui.view.Badge;
import com.elletor.android.inbox.util.InboxLinkify;
import com.elletor.android.model.User;
import com.elletor.android.profile.ProfileActivity;
import com.elletor.android.storefronts.StorefrontActivity;
import com.elletor.android.storefronts.StorefrontManager;
import com.elletor.android.ui.adapter.StableIdAdapter;
import com.elletor.android.ui.listener.OnScrollReachedEndListener;
import com.elletor.android.ui.view.InitialsView;
import com.elletor.android.ui.widget.ElletorSpinner;
import com.elletor.android.ui.widget.ElletorTextView;
import com.elletor.android.util.TypefaceSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONObject;

public class InboxChannelsFragment extends OffsetFragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Argument keys written by newInstance and read back in onAttach.
     */
    private static final String SENDER_TYPE = "SENDER_TYPE";
    private static final String SENDER_ID = "SENDER_ID";
    /**
     * Saved-state key that carries hasLoadedAllChannels across recreation.
     */
    private static final String CHANNELS_LOADED = "CHANNELS_LOADED";

    /**
     * Distinct view type values; ChannelsAdapter matches them against each row's getViewType to
     * find the row that can create a view of that type.
     */
    private static final int VIEW_TYPE_TITLE = 3874;
    private static final int VIEW_TYPE_CHANNEL = 3875;
    private static final int VIEW_TYPE_ORDERS = 3876;

    /**
     * Compared against "store" throughout; it picks the store layout, the store menus and the
     * follower fetch, and it filters bus events to this sender.
     */
    private String senderType;
    private String senderId;
    /**
     * Stays null until the first ChannelsEvent arrives; checkIfEmpty treats null as still loading
     * (spinner) and an empty list as the blank state.
     */
    private ArrayList<Channel> channels;
    /**
     * Filled only for store senders by onFollowersReceived and read directly by the followers
     * strip's adapter.
     */
    private ArrayList<User> followers;
    /**
     * Flat list of rows in display order, rebuilt from scratch by createViewHolders.
     */
    private ArrayList<BaseViewHolder> viewHolders;
    private ElletorSpinner spinner;
    private RecyclerView recyclerView;
    private ElletorTextView emptyMainText;
    private ElletorTextView emptySubText;
    private ImageView emptyImage;
    private OnScrollReachedEndListener reachedEndListener;
    private ChannelsAdapter adapter;

    /**
     * Set once a non-cached page comes back with no usable channels; after that, reaching the end
     * of the list no longer asks for more pages.
     */
    private boolean hasLoadedAllChannels;
    /**
     * Passed to InboxManager.getChannels; true on a fresh start and false when restoring from
     * saved state.
     */
    private boolean shouldRefresh;

    /**
     * Sender type and id go into the arguments so they survive recreation; onAttach expects them
     * to be there.
     */
    public static InboxChannelsFragment newInstance(String senderType, String senderId) {
        InboxChannelsFragment fragment = new InboxChannelsFragment();
        Bundle args = new Bundle();
        args.putString(SENDER_TYPE, senderType);
        args.putString(SENDER_ID, senderId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getArguments is non-null only when the fragment was built through newInstance, so
        // creating it any other way makes these lines throw.
        senderType = getArguments().getString(SENDER_TYPE);
        senderId = getArguments().getString(SENDER_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();

        View rootView = inflater.inflate(R.layout.fragment_inbox, container, false);
        emptyMainText = (ElletorTextView) rootView.findViewById(R.id.mainText);
        emptySubText = (ElletorTextView) rootView.findViewById(R.id.subText);
        emptyImage = (ImageView) rootView.findViewById(R.id.imgIcon);
        spinner = (ElletorSpinner) rootView.findViewById(R.id.spinner);
        spinner.setColor(Color.YELLOW);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // Adds the side padding on top of whatever padding the layout already gives the list,
        // rather than replacing it.
        int paddingSide = getResources().getDimensionPixelSize(R.dimen.default_list_padding_side);
        recyclerView.setPadding(
                recyclerView.getPaddingLeft() + paddingSide,
                recyclerView.getPaddingTop(),
                recyclerView.getPaddingRight() + paddingSide,
                recyclerView.getPaddingBottom()

        );

        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ChannelsAdapter();
        recyclerView.setAdapter(adapter);
        // Each time the list is scrolled to its end, the next page is requested with the oldest
        // loaded channel as the cursor, until an empty page sets hasLoadedAllChannels.
        reachedEndListener = new OnScrollReachedEndListener(recyclerView, layoutManager) {
            @Override
            public void onReachedEnd() {
                if (!hasLoadedAllChannels) {
                    requestChannels(true);
                }
            }
        };
        recyclerView.addOnScrollListener(reachedEndListener);
        // Runs before any data has arrived, so with channels still null it hides the list and
        // shows the spinner.
        checkIfEmpty();

        // After a restore the cached data is used without a forced refresh, and pagination keeps
        // its saved end-of-list state.
        if (savedInstanceState != null) {
            shouldRefresh = false;
            hasLoadedAllChannels = savedInstanceState.getBoolean(CHANNELS_LOADED);
        } else {
            shouldRefresh = true;
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so all @Subscribe handlers run only while
        // the fragment is resumed.
        BusProvider.getInstance().register(this);
        // Only store senders fetch followers, limited to the last 10; the result arrives later as
        // a UsersEvent.
        if ("store".equals(senderType)) {
            StorefrontManager.get().getLastStoreFollowers(getActivity(), senderId, 10);
        }
        // Always requests the first page (no cursor) on resume; the response merges into any
        // channels already held.
        requestChannels(false);
        // Re-sorting also rebuilds the rows, which brings existing channels back onto a newly
        // created view.
        if (channels != null) {
            sortChannels();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(CHANNELS_LOADED, hasLoadedAllChannels);
    }

    /**
     * Store segment channels are dropped from both loaded updates and incoming messages.
     */
    public boolean isChannelSupported(String channelId) {
        return !InboxUtil.isStoreSegmentChannel(channelId);
    }

    private void requestChannels(boolean paginated) {
        // The cursor is the modifiedAt of the last channel; null asks for the first page.
        InboxManager.getInstance().getChannels(getActivity(), senderType, senderId, shouldRefresh, paginated ? getLastModifiedAt() : null);
    }

    private String getLastModifiedAt() {
        // Channels are kept sorted newest first, so the last entry is the oldest; e.g. with three
        // channels this returns channels.get(2).getModifiedAt(), and with none it returns null.
        return (channels == null || channels.size() < 1) ? null : channels.get(channels.size() - 1).getModifiedAt();
    }

    private void requestChannel(String channelId) {
        InboxManager.getInstance().getChannel(getActivity(), channelId, senderType, senderId);
    }

    @Subscribe
    public void onChannelEvent(ChannelEvent event) {
        insertChannel(event.getChannel());
    }

    @Subscribe
    public void onChannelUpdatedEvent(ChannelUpdatedEvent event) {
        insertChannel(event.getChannel());
    }

    @Subscribe
    public void onChannelMuteEvent(ChannelMuteEvent event) {
        // The snackbar reports a failed mute toggle, but the channel in the event is still merged
        // so its row redraws.
        if (!event.isSuccess()) {
            Snackbar.make(recyclerView, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
        }
        insertChannel(event.getChannel());
    }

    @Subscribe
    public void onFollowersReceived(UsersEvent event) {
        // Ignored unless this is a store inbox and the event is for this store; the stored
        // followers appear only on the next row rebuild.
        if (event.succeed() && "store".equals(senderType) && event.getParamater().equals(senderId)) {
            followers = event.getUsers();
        }
    }

    /**
     * Example for a store sender with channels A (priority), B and C, and followers present: rows
     * become A, "last followers" title, followers strip, "more conversations" title, B, C. For a
     * user sender every channel goes to others, so without followers there are no titles at all;
     * it needs channels to be non-null.
     */
    private void createViewHolders() {
        viewHolders = new ArrayList<>();
        ArrayList<BaseViewHolder> others = new ArrayList<>();

        for (Channel channel : channels) {
            if (!"store".equals(senderType) || !channel.isPriority()) {
                others.add(new ChannelViewHolder(channel));
            } else {
                viewHolders.add(new ChannelViewHolder(channel));
            }
        }

        if (followers != null && !followers.isEmpty()) {
            viewHolders.add(new SectionTitleViewHolder(getString(R.string.label_last_followers)));
            viewHolders.add(new FollowersViewHolder());
        }

        // The second title appears only when something sits above it, so a list of plain channels
        // gets no heading.
        if (!viewHolders.isEmpty()) {
            viewHolders.add(new SectionTitleViewHolder(getString(R.string.label_more_conversations)));
        }

        viewHolders.addAll(others);
        // The whole list is rebuilt, so a full data set change is signalled instead of item-level
        // changes.
        adapter.notifyDataSetChanged();
    }

    private void insertChannel(Channel channel) {
        // Does nothing before the first page has loaded, for unsupported channels, or for channels
        // that don't include this sender as a participant.
        if (channels != null && isChannelSupported(channel.getId()) && InboxUtil.hasParticipant(channel, senderType, senderId)) {
            // indexOf relies on Channel.equals to find an existing copy, which the new one
            // replaces; an unmatched channel is appended and the sort then places it.
            int index = channels.indexOf(channel);
            if (index != -1) {
                channels.set(index, channel);
            } else {
                channels.add(channel);
            }

            sortChannels();
            checkIfEmpty();
        }
    }

    @Subscribe
    public void onChannelsEvent(ChannelsEvent event) {
        if (event.getSenderId().equals(senderId) && event.getSenderType().equals(senderType)) {
            channelsLoaded(event.getChannels(), event.isCached());
        }
    }

    /**
     * Filters the page, updates the end-of-list flag, then merges it into the held list, replacing
     * matches and appending the rest.
     */
    private void channelsLoaded(ArrayList<Channel> channels, boolean cached) {
        // Remove any inbox channels we do not support
        Iterator<Channel> channelIterator = channels.iterator();
        while (channelIterator.hasNext()) {
            Channel channel = channelIterator.next();
            if (!channel.hasMessages()) {
                // we do not support channels w/o messages
                channelIterator.remove();
            }
        }

        // The flag is set from the size after filtering, so a non-cached page of only message-less
        // channels also ends pagination; a cached page never does.
        hasLoadedAllChannels = !cached && channels.size() == 0;
        // The first page becomes the list object itself; later pages merge into it by
        // Channel.equals.
        if (this.channels == null) {
            this.channels = channels;
        } else {
            for (Channel channel : channels) {
                int index = this.channels.indexOf(channel);
                if (index == -1) {
                    this.channels.add(channel);
                } else {
                    this.channels.set(index, channel);
                }
            }
        }
        sortChannels();
        checkIfEmpty();
    }

    private void sortChannels() {
        if (channels != null) {
            // Sorts in place on each call; every insert, page and message goes through here, and
            // the rebuild that follows keeps rows in the same order.
            Collections.sort(channels, new Comparator<Channel>() {
                @Override
                public int compare(Channel lhs, Channel rhs) {
                    // Arguments are swapped to get descending order, so the greatest modifiedAt
                    // comes first.
                    return rhs.getModifiedAt().compareTo(lhs.getModifiedAt());
                }
            });
            // Rows are rebuilt after every sort, so the adapter always sees the current order.
            createViewHolders();
        }
    }

    @Subscribe
    public void onChannelsErrorEvent(ChannelsErrorEvent event) {
        // Errors for other senders are ignored; only this sender's failures change the screen.
        if (event.getSenderType().equals(senderType) && event.getSenderId().equals(senderId)) {
            displayErrorLoad();
        }
    }

    /**
     * Messages can arrive either posted directly or wrapped in a MessageEvent; both take the same
     * path.
     */
    @Subscribe
    public void onMessage(Message message) {
        handleMessage(message);
    }

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        handleMessage(event.getMessage());
    }

    /**
     * Finds the channel by id with a linear scan, puts the message at the head of its list (or
     * replaces an equal one), updates the channel's modifiedAt and re-sorts so the channel moves
     * up. A MessageConsumedEvent is posted only when the message was applied here; if the channel
     * is unknown it is fetched instead and the message is not marked consumed.
     */
    private void handleMessage(Message message) {
        if (channels != null && isChannelSupported(message.getChannelId())) {
            Channel channel = null;
            for (int i = 0; i < channels.size(); i++) {
                if (TextUtils.equals(channels.get(i).getId(), message.getChannelId())) {
                    channel = channels.get(i);
                    break;
                }
            }

            if (channel != null) {
                ArrayList<Message> messages = channel.getMessages();
                // A channel without a message list gets a new one, which is stored back on the
                // channel below.
                if (messages == null) {
                    messages = new ArrayList<>();
                }

                int messageIndex = messages.indexOf(message);
                if (messageIndex == -1) {
                    // Index 0 holds the newest message; row binding reads it as the channel's
                    // summary.
                    messages.add(0, message);
                } else {
                    messages.set(messageIndex, message);
                }

                channel.updateModifiedAt(message);
                channel.setMessages(messages);

                sortChannels();
            } else {
                // The fetched channel comes back as a ChannelEvent and is merged by insertChannel.
                requestChannel(message.getChannelId());
                return;
            }
        } else {
            return;
        }

        BusProvider.getInstance().post(new MessageConsumedEvent(message));
    }

    private void displayErrorLoad() {
        // Updates the visible state first, so a failed first load leaves the spinner showing while
        // channels is still null.
        checkIfEmpty();

        // With a connection, a generic error is shown; without one, a connection status check is
        // requested instead of showing an error.
        if (getActivity() != null) {
            if (ApiUtil.hasInternetConnection(getActivity())) {
                Snackbar.make(recyclerView, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
            } else {
                PusherService.requestPusherStatus();
            }
        }
    }

    /**
     * Three states: null channels shows the spinner, a non-empty list shows the list, and an empty
     * list shows the blank-slate image and texts; the last picks its message from the sender type.
     */
    private void checkIfEmpty() {
        if (channels == null) {
            recyclerView.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
        } else if (channels.size() > 0) {
            emptyMainText.setVisibility(View.GONE);
            emptySubText.setVisibility(View.GONE);
            emptyImage.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyImage.setVisibility(View.VISIBLE);
            emptyImage.setImageResource(R.drawable.inbox_blankslate);
            emptyMainText.setText(R.string.inbox_channels_empty_title);
            emptyMainText.setVisibility(View.VISIBLE);
            emptySubText.setVisibility(View.VISIBLE);

            int emptyText = TextUtils.equals(senderType, "store") ? R.string.inbox_channels_empty_message_store : R.string.inbox_channels_empty_message_user;
            emptySubText.setText(emptyText);
            emptyImage.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Channel rows are tagged with their Channel and follower items with their User, and the
        // tag type decides what a click opens.
        Object tag = view.getTag();
        if (tag instanceof Channel) {
            Channel channel = (Channel) tag;
            // Only one of the tracked ids is set, depending on whether this inbox belongs to a
            // store or a user.
            String trackUserId = null;
            String trackStoreId = null;
            if (TextUtils.equals("store", senderType)) {
                trackStoreId = senderId;
            } else {
                trackUserId = senderId;
            }
            JSONObject params = MixpanelHelper.getInboxChannelParam(channel.getId(), "Inbox", senderId, trackUserId, trackStoreId);
            MixpanelHelper.track(getActivity(), "Inbox: Channel: Show", params);
            showChannel(channel);
        } else if (tag instanceof User) {
            User follower = (User) view.getTag();
            MixpanelHelper.track(getActivity(), "Inbox: Follower: Open", MixpanelHelper.createJson("Store ID", senderId));
            // Opens a conversation between this store and the tapped follower.
            startActivity(InboxChannelActivity.createInstanceFromFollower(getActivity(), senderId, follower.getId()));
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Only channel rows handle long clicks; other views return false so the click continues to
        // be handled elsewhere.
        boolean handled = false;

        final Object tag = view.getTag();
        if (tag instanceof Channel) {
            showBottomSheet((Channel) tag);
            handled = true;
        }

        return handled;
    }

    private void showChannel(Channel channel) {
        // The channel's badge count is cleared before the channel screen opens.
        InboxManager.getInstance().clearChannelBadgeCount(channel, senderType, senderId);
        startActivity(InboxChannelActivity.createInstance(getActivity(), channel.getId(), senderType, senderId));
    }

    private void showBottomSheet(final Channel channel) {
        String title = InboxUtil.getChannelDisplayString(channel, senderType, senderId);

        int menuResource;
        // Store and user inboxes get different action menus; the handlers below ignore any item
        // they don't know.
        if ("store".equals(senderType)) {
            menuResource = R.menu.inbox_channel_store;
        } else {
            menuResource = R.menu.inbox_channel_user;
        }

        final BottomSheet bottomSheet = new BottomSheet.Builder(getActivity(), R.style.BottomSheet_Inbox).title(title).sheet(menuResource).listener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean handled = false;
                if (menuItem.getItemId() == R.id.action_profile) {
                    showUserProfile(channel);
                    handled = true;
                } else if (menuItem.getItemId() == R.id.action_store) {
                    showStore(channel);
                    handled = true;
                } else if (menuItem.getItemId() == R.id.action_mute) {
                    toggleMute(channel);
                    handled = true;
                }
                return handled;
            }
        }).build();

        // A menu may have no mute item; when it does, its title shows the action that a tap would
        // perform for the current mute state.
        MenuItem item = bottomSheet.getMenu().findItem(R.id.action_mute);
        if (item != null) {
            boolean isMuted = InboxUtil.isMutedChannel(channel, senderType,senderId);
            item.setTitle(isMuted ? R.string.inbox_umute : R.string.inbox_mute);
        }

        bottomSheet.show();

        MixpanelHelper.track(getActivity(), "Inbox: Show: Bottom Sheet", MixpanelHelper.createInboxChannelActionParam(channel.getId(), senderType, senderId));
    }

    private void toggleMute(Channel channel) {
        // The mute toggle is tracked before it is sent; the outcome returns as a ChannelMuteEvent.
        InboxManager.trackMuteChannel(getActivity(), channel, senderType, senderId, "Inbox", senderId);
        InboxManager.getInstance().toggleMute(getActivity(), channel, senderType, senderId);
    }

    private void showStore(Channel channel) {
        // Opens the storefront of the channel's store participant; if there is none, nothing
        // happens.
        Participant participant = InboxUtil.getParticipant(channel, "store");
        if (participant != null) {
            startActivity(StorefrontActivity.createInstance(getActivity(), participant.getId()));
        }
    }

    private void showUserProfile(Channel channel) {
        Participant participant = InboxUtil.getParticipant(channel, "user");
        if (participant != null) {
            // A User is built from the participant's id, handle and name so the profile screen can
            // open without fetching the user first.
            User user = new User(participant.getId(), participant.getHandle(), participant.getName());
            startActivity(ProfileActivity.createIntent(getActivity(), user, 6546));
        }
    }

    /**
     * Row model rather than a RecyclerView holder: each row gives its view type, creates and binds
     * its own view, and supplies the string id the adapter uses as a stable id.
     */
    private abstract class BaseViewHolder {

        public abstract int getViewType();

        public abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, int position);

        public abstract String getId();

    }

    private class ChannelViewHolder extends BaseViewHolder {

        /**
         * Each row keeps the Channel it was built from; a rebuild after any change creates new
         * rows with the current objects.
         */
        Channel channel;

        public ChannelViewHolder(Channel channel) {
            this.channel = channel;
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            ElletorTextView title;
            ElletorTextView summary;
            ElletorTextView date;
            Badge badge;
            InitialsView initialsView;
            View divider;
            View imgRead;
            View imgMute;
            View root;

            public ViewHolder(ViewGroup parent) {
                super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_inbox_channel, parent, false));
                title = (ElletorTextView) itemView.findViewById(R.id.txtTitle);
                summary = (ElletorTextView) itemView.findViewById(R.id.txtSummary);
                date = (ElletorTextView) itemView.findViewById(R.id.txtDate);
                badge = (Badge) itemView.findViewById(R.id.viewBadge);
                initialsView = (InitialsView) itemView.findViewById(R.id.viewInitials);
                divider = itemView.findViewById(R.id.divider);
                imgRead = itemView.findViewById(R.id.imgRead);
                imgMute = itemView.findViewById(R.id.imgMute);
                root = itemView.findViewById(R.id.root);
            }
        }

        @Override
        public int getViewType() {
            return VIEW_TYPE_CHANNEL;
        }

        /**
         * Example: senderName "You" and text "Hi" give "You: Hi", with the typeface span over the
         * first four characters, "You:"; the length plus one covers the colon.
         */
        private void prependSenderNamePrefix(TextView textView, String senderName) {
            String newText = senderName + ": " + textView.getText();
            SpannableStringBuilder sb = new SpannableStringBuilder(newText);
            sb.setSpan(new TypefaceSpan(textView.getContext(), 0), 0, senderName.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(sb);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ViewHolder channelHolder = (ViewHolder) holder;
            // The fragment handles clicks and long clicks and finds the channel through the view
            // tag.
            channelHolder.itemView.setOnClickListener(InboxChannelsFragment.this);
            channelHolder.itemView.setOnLongClickListener(InboxChannelsFragment.this);
            channelHolder.itemView.setTag(channel);

            String title = InboxUtil.getChannelDisplayString(channel, senderType, senderId);
            Message firstMessage = null;
            String summary = null;
            // The head of the message list is the newest message, so it supplies the summary,
            // date, read state and badge.
            if (channel.getMessages() != null && channel.getMessages().size() > 0) {
                firstMessage = channel.getMessages().get(0);
            }

            // A message type with its own text form takes priority over raw text; other messages
            // leave the summary null.
            if (firstMessage != null && InboxUtil.hasSpecificTextRepresentation(firstMessage)) {
                summary = InboxUtil.getSpecificTextRepresentation(channelHolder.itemView.getContext(), firstMessage);
            } else if (firstMessage != null && firstMessage.hasText()) {
                summary = firstMessage.getData().getText();
                CharSequence linksSummary = InboxLinkify.linkify(summary, channelHolder.summary.getTextColors().getDefaultColor());
                if (linksSummary != null) {
                    // Only the characters of the linkified text are kept, since it is turned back
                    // into a plain String.
                    summary = linksSummary.toString();
                }
            }

            Iterator<Participant> participantIterator;
            Participant participant;
            String avatarUrl = null;

            boolean isMuted = InboxUtil.isMutedChannel(channel, senderType, senderId);

            // Recycled views can carry state from another channel, so each visual property is
            // reset before being set for this one.
            ViewCompat.setAlpha(channelHolder.imgMute, 0.25f);
            channelHolder.imgMute.setVisibility(isMuted ? View.VISIBLE : View.GONE);

            channelHolder.summary.setAlpha(1);
            // Zero leaves the summary without a leading icon; a failed newest message shows a
            // warning icon.
            int errorDrawable = 0;
            if (firstMessage != null) {
                if (firstMessage.hasError()) {
                    errorDrawable = R.drawable.ic_warning_red;
                }
                if (firstMessage.isSending()) {
                    channelHolder.summary.setAlpha(0.5f);
                }
            }
            channelHolder.summary.setCompoundDrawablesWithIntrinsicBounds(errorDrawable, 0, 0, 0);

            channelHolder.title.setText(title);
            channelHolder.summary.setText(summary);
            channelHolder.summary.setTextColor(getResources().getColor(R.color.grey_medium));
            channelHolder.badge.setVisibility(View.GONE);
            channelHolder.imgRead.setVisibility(View.GONE);
            channelHolder.date.setText(null);

            // For the sender's own message the summary gets a "You" or "Sending" prefix and a
            // possible read tick; for others the unread badge and the message's avatar are used.
            if (firstMessage != null) {
                boolean isSender = isSender(firstMessage);
                if (isSender) {
                    if (firstMessage.hasError()) {
                        channelHolder.summary.setTextColor(getResources().getColor(R.color.btn_red));
                    }
                    String sender = firstMessage.isSending() ? getString(R.string.inbox_send_status_sending) : getString(R.string.inbox_message_you);
                    prependSenderNamePrefix(channelHolder.summary, sender);
                    // The read tick is shown only on unmuted channels.
                    if (!isMuted && InboxUtil.isMessageRead(firstMessage, senderType, senderId)) {
                        channelHolder.imgRead.setVisibility(View.VISIBLE);
                    }
                } else {
                    participant = channel.getParticipant(senderType, senderId);
                    if (participant != null && participant.getStatus().getUnreadMessagesCount() > 0) {
                        channelHolder.badge.setVisibility(View.VISIBLE);
                        channelHolder.badge.setText(String.valueOf(participant.getStatus().getUnreadMessagesCount()));
                        // Muted channels get badge style 0 and unmuted ones style 1.
                        channelHolder.badge.setBadgeStyle(isMuted ? 0 : 1);
                    }
                    avatarUrl = InboxUtil.getAvatarUrl(firstMessage);
                }
                Date firstMessageDate = firstMessage.getDate();
                if (firstMessageDate != null) {
                    channelHolder.date.setText(InboxUtil.getRelativeTimeSpanString(channelHolder.itemView.getContext(), firstMessageDate));
                }

                // More than two participants counts as a group, so the sender's name is put in
                // front of the summary.
                boolean isGroupChat = channel.getParticipants() != null && channel.getParticipants().size() > 2;
                if (isGroupChat && firstMessage.getSender() != null && firstMessage.getSender().getName() != null) {
                    prependSenderNamePrefix(channelHolder.summary, firstMessage.getSender().getName());
                }
            }

            // Without an avatar from the message, the loop keeps the last participant that isn't
            // this sender; e.g. participants [self, A, B] give B's avatar.
            if (avatarUrl == null && channel.getParticipants() != null) {
                participantIterator = channel.getParticipants().iterator();
                while (participantIterator.hasNext()) {
                    participant = participantIterator.next();
                    if (!InboxUtil.isSame(participant, senderType, senderId)) {
                        avatarUrl = InboxUtil.getAvatarUrl(participant);
                    }
                }
            }

            channelHolder.initialsView.setVisibility(View.VISIBLE);
            channelHolder.initialsView.setNameAndAbsoluteUrl(title, avatarUrl);
        }

        @Override
        public String getId() {
            return channel.getId();
        }
    }

    private class SectionTitleViewHolder extends BaseViewHolder {

        String title;

        public SectionTitleViewHolder(String title) {
            this.title = title;
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView txtTitle;

            public ViewHolder(ViewGroup parent) {
                super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_inbox_section_title, parent, false));
                txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            }
        }

        @Override
        public int getViewType() {
            return VIEW_TYPE_TITLE;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder sectionHolder = (ViewHolder) holder;
            sectionHolder.txtTitle.setText(title);
        }

        @Override
        public String getId() {
            return title;
        }
    }

    /**
     * Horizontal strip of recent followers; its inner adapter reads the fragment's followers list
     * at bind time rather than keeping a copy.
     */
    private class FollowersViewHolder extends BaseViewHolder {

        private final Adapter adapter = new Adapter();

        private class ViewHolder extends RecyclerView.ViewHolder {
            RecyclerView recyclerView;

            public ViewHolder(ViewGroup parent) {
                super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_inbox_channel_orders, parent, false));
                recyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerView);
                // Nested scrolling is turned off so the horizontal strip doesn't take scroll
                // handling from the outer vertical list.
                LinearLayoutManager layoutManager = new LinearLayoutManager(parent.getContext(), LinearLayoutManager.HORIZONTAL, false);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setNestedScrollingEnabled(false);
            }
        }

        private class FollowerViewHolder extends RecyclerView.ViewHolder {
            TextView name;
            InitialsView avatar;

            public FollowerViewHolder(ViewGroup parent) {
                super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_inbox_channel_type_order, parent, false));
                name = (TextView) itemView.findViewById(R.id.name);
                avatar = (InitialsView) itemView.findViewById(R.id.avatar);
            }
        }

        private class Adapter extends RecyclerView.Adapter<FollowerViewHolder> {

            @Override
            public FollowerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new FollowerViewHolder(parent);
            }

            @Override
            public void onBindViewHolder(FollowerViewHolder holder, int position) {
                final User follower = followers.get(position);
                holder.itemView.setTag(follower);
                holder.itemView.setOnClickListener(InboxChannelsFragment.this);

                // Shows only the first word of the name, e.g. "Ann Lee" becomes "Ann".
                holder.name.setText(follower.getDefaultName().split(" ")[0]);

                holder.avatar.setNameAndAbsoluteUrl(follower.getDefaultName(), follower.getAvatarThumbnailUrl());
            }

            @Override
            public int getItemCount() {
                return followers != null ? followers.size() : 0;
            }
        }

        public FollowersViewHolder() {
        }

        @Override
        public int getViewType() {
            return VIEW_TYPE_ORDERS;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // The same adapter instance is attached on every bind, so the strip always shows the
            // current followers.
            viewHolder.recyclerView.setAdapter(adapter);
            viewHolder.recyclerView.setHasFixedSize(true);
        }

        // Built from the follower count and the first follower's id; random when there are no followers
        @Override
        public String getId() {
            // Example: three followers whose first id is "42" give "FollowersViewHolder342", so
            // the id changes when the count or the first follower changes.
            return followers != null && !followers.isEmpty()
                    ? FollowersViewHolder.class.getSimpleName() + followers.size() + followers.get(0).getId()
                    : FollowersViewHolder.class.getSimpleName() + new Random().nextDouble();
        }
    }

    /**
     * Delegates every callback to viewHolders by position; the view type decides creation and the
     * row's id gives the stable id.
     */
    private class ChannelsAdapter extends StableIdAdapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // The first row with a matching type creates the view; all rows of one type inflate
            // the same layout, so any match works.
            for (BaseViewHolder baseViewHolder : viewHolders) {
                if (viewType == baseViewHolder.getViewType()) {
                    holder = baseViewHolder.onCreateViewHolder(parent, viewType);
                    break;
                }
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            viewHolders.get(position).onBindViewHolder(holder, position);
        }

        @Override
        public int getItemViewType(int position) {
            return viewHolders.get(position).getViewType();
        }

        @Override
        public int getItemCount() {
            // Reports zero until createViewHolders has run for the first time.
            return viewHolders != null ? viewHolders.size() : 0;
        }

        @Override
        public String getId(int position) {
            return viewHolders.get(position).getId();
        }
    }

    private boolean isSender(Message message) {
        // Decides whether a message counts as sent by this inbox's owner, which picks the sender
        // or receiver branch when binding.
        return InboxUtil.isSenderOfMessage(senderType, senderId, message);
    }

}
