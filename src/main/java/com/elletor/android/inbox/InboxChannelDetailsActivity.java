/*
 * Shows who the user is talking with in one inbox conversation, plus a switch that mutes the
 * conversation. The launch intent supplies the channel and the sender type and id; `setupViews`
 * builds a list of row holders, and an adapter that reads that list renders it. While resumed, the
 * activity and its `ClickListener` are registered on the Otto bus. `onResume` requests the other
 * party's profile or store, and the matching handler stores the result and rebuilds the rows. Mute
 * taps go to `InboxManager`, and the resulting `ChannelMuteEvent` refreshes the switch. Opening a
 * store not yet loaded shows a progress dialog until `ClickListener` receives that store.
 */
package com.elletor.android.inbox;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.StorefrontApiHelper;
import com.elletor.android.api.event.StoreEvent;
import com.elletor.android.inbox.api.event.ChannelMuteEvent;
import com.elletor.android.inbox.model.Channel;
import com.elletor.android.inbox.model.Participant;
import com.elletor.android.inbox.ui.holder.ShopDetailsViewHolder;
import com.elletor.android.inbox.ui.holder.ShopperDetailsViewHolder;
import com.elletor.android.inbox.ui.holder.UnderLabelViewHolder;
import com.elletor.android.merchant.MerchantSearchOrderActivity;
import com.elletor.android.merchant.ui.adapter.MerchantViewHolderAdapter;
import com.elletor.android.merchant.ui.holder.CardBottomViewHolder;
import com.elletor.android.merchant.ui.holder.CardTopViewHolder;
import com.elletor.android.merchant.ui.holder.EmptyViewHolder;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.merchant.ui.holder.product.ProductToggleViewHolder;
import com.elletor.android.model.Store;
import com.elletor.android.model.User;
import com.elletor.android.profile.ProfileActivity;
import com.elletor.android.profile.ProfileManager;
import com.elletor.android.storefronts.StorefrontActivity;
import com.elletor.android.storefronts.StorefrontManager;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.util.ToolbarUtil;
import com.elletor.android.util.URLUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * InboxChannelDetailsActivity
 * information about a channel/thread/conversation such as who you are talking with.
 *
 */
public class InboxChannelDetailsActivity extends AppCompatActivity implements ShopDetailsViewHolder.Listener, ShopperDetailsViewHolder.Listener {

    /**
     * Keys for the launch-intent extras. `SAVED_CLICKED_STORE_ID` keys the saved instance state
     * instead.
     */
    private static final String CHANNEL = "CHANNEL";
    private static final String SENDER_TYPE = "SENDER_TYPE";
    private static final String SENDER_ID = "SENDER_ID";
    private static final String SAVED_CLICKED_STORE_ID = "SAVED_CLICKED_STORE_ID";
    /**
     * Id given to the mute toggle row, so that `notifyMuteChanged` can find it again among the
     * holders.
     */
    private static final String MUTE_ID = "MUTE_ID";

    /**
     * Replaced by the channel in each matching `ChannelMuteEvent`, so later mute-state checks read
     * the latest copy.
     */
    private Channel channel;
    /**
     * `"store"` means the header shows the shopper (the channel's `"user"` participant); any other
     * value shows the store.
     */
    private String senderType;
    private String senderId;
    /**
     * `store` and `user` stay null until a matching bus event arrives. While null, the header uses
     * participant data from the channel, and `onResume` keeps requesting the missing one.
     */
    private Store store;
    private User user;
    /**
     * The adapter reads `viewHolders` through `getViewHolders` on every call. Replacing the list
     * and calling `notifyDataSetChanged` is therefore enough to show new rows.
     */
    private MerchantViewHolderAdapter adapter;
    private RecyclerView recyclerView;
    private List<MerchantViewHolder> viewHolders;
    private ElletorProgressDialog progressDialog;
    /**
     * Separate bus subscriber that tracks a store fetch started by tapping the store, apart from
     * the header fetch.
     */
    private ClickListener listener;

    /**
     * The channel goes in as a Parcelable extra because `onCreate` reads it back with
     * `getParcelableExtra`.
     */
    public static Intent createInstance(Context context, Channel channel, String senderType, String senderId) {
        final Intent intent = new Intent(context, InboxChannelDetailsActivity.class);
        intent.putExtra(CHANNEL, channel);
        intent.putExtra(SENDER_TYPE, senderType);
        intent.putExtra(SENDER_ID, senderId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox_channel_details);

        channel = getIntent().getParcelableExtra(CHANNEL);
        senderType = getIntent().getStringExtra(SENDER_TYPE);
        senderId = getIntent().getStringExtra(SENDER_ID);
        listener = new ClickListener();

        // After recreation, restores the id of a store tap still pending. If `StorefrontManager`
        // is still loading that store, the dialog is shown again, so `ClickListener` can dismiss
        // it when the store arrives.
        if (savedInstanceState != null) {
            listener.setClickedStoreId(savedInstanceState.getString(SAVED_CLICKED_STORE_ID));
            if (!TextUtils.isEmpty(listener.getClickedStoreId()) && StorefrontManager.get().isLoading(listener.getClickedStoreId())) {
                showLoading();
            }
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.inbox_message_details));
        setSupportActionBar(toolbar);

        // setup recyclerview
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        final int paddingSide = getResources().getDimensionPixelSize(R.dimen.default_list_padding_side);
        // Adds the side padding on top of the layout's own left and right padding and keeps top
        // and bottom unchanged.
        recyclerView.setPadding(recyclerView.getPaddingLeft() + paddingSide, recyclerView.getPaddingTop(),
                recyclerView.getPaddingRight() + paddingSide, recyclerView.getPaddingBottom());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MerchantViewHolderAdapter() {
            @Override
            public List<MerchantViewHolder> getViewHolders() {
                return viewHolders;
            }
        };
        recyclerView.setAdapter(adapter);

        // First build happens before anything is fetched, so the header uses the participant's id,
        // name and avatar from the channel.
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        // The toolbar's home (up) button acts as back.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both objects are registered, and each has its own `StoreEvent` handler. The activity's
        // handler fills the header; the listener's handler finishes a tap-initiated open.
        BusProvider.getInstance().register(this);
        BusProvider.getInstance().register(listener);

        // Fetches only while the full object is still missing. For example, with sender `"store"`
        // and no user yet, it loads the profile of the channel's `"user"` participant.
        if ("store".equals(senderType) && user == null) {
            // load the other participant's details
            final Participant participant = InboxUtil.getParticipant(channel, "user");
            if (participant != null) {
                ProfileManager.get().getUser(participant.getId());
            }
        } else if ("user".equals(senderType) && store == null) {
            final Participant participant = InboxUtil.getParticipant(channel, "store");
            if (participant != null) {
                StorefrontManager.get().getStore(this, participant.getId(), false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters both objects that `onResume` registered, so no events reach them while
        // paused.
        BusProvider.getInstance().unregister(this);
        BusProvider.getInstance().unregister(listener);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the pending store id lets a tap made before recreation still be completed
        // afterwards.
        outState.putString(SAVED_CLICKED_STORE_ID, listener.getClickedStoreId());
    }

    /**
     * Rebuilds the whole list on every call: header card, bottom edge, divider, a card holding the
     * mute toggle, a label beneath it, and a final divider. It runs in `onCreate` and after each
     * matching store or user arrives.
     */
    private void setupViews() {
        viewHolders = new ArrayList<>();

        if ("store".equals(senderType)) {
            // Prefers the fetched user. Otherwise it falls back to the channel participant, and if
            // that participant is absent the header row is left out.
            if (user != null) {
                viewHolders.add(new ShopperDetailsViewHolder(user, this));
            } else {
                final Participant participant = InboxUtil.getParticipant(channel, "user");
                if (participant != null) {
                    viewHolders.add(new ShopperDetailsViewHolder(participant.getId(), participant.getName(), InboxUtil.getAvatarUrl(participant), this));
                }
            }
        } else {
            if (store != null) {
                viewHolders.add(new ShopDetailsViewHolder(store, this));
            } else {
                final Participant participant = InboxUtil.getParticipant(channel, "store");
                if (participant != null) {
                    viewHolders.add(new ShopDetailsViewHolder(participant.getId(), participant.getName(), InboxUtil.getAvatarUrl(participant), this));
                }
            }
        }

        viewHolders.add(new CardBottomViewHolder());
        viewHolders.add(new EmptyViewHolder(getResources().getDimensionPixelSize(R.dimen.section_divider_height)));
        viewHolders.add(new CardTopViewHolder());
        // The initial checked state comes from the channel for this sender. A change only calls
        // `toggleMute`; the switch is set again from the channel when the `ChannelMuteEvent`
        // arrives.
        viewHolders.add(new ProductToggleViewHolder(MUTE_ID, getResources().getString(R.string.inbox_mute),
                InboxUtil.isMutedChannel(channel, senderType, senderId),
                new ProductToggleViewHolder.Listener() {
                    @Override
                    public void onCheckedChanged(boolean checked) {
                        toggleMute();
                    }
                }));
        viewHolders.add(new CardBottomViewHolder());
        viewHolders.add(new UnderLabelViewHolder(getResources().getString(R.string.inbox_mute_label)));
        viewHolders.add(new EmptyViewHolder(getResources().getDimensionPixelSize(R.dimen.section_divider_height)));

        adapter.notifyDataSetChanged();

    }

    private void toggleMute() {
        // Records the mute action before asking `InboxManager` to toggle. The outcome comes back
        // as a `ChannelMuteEvent`.
        InboxManager.trackMuteChannel(this,
                channel, senderType, senderId,
                "Channel", channel.getId());

        InboxManager.getInstance().toggleMute(this, channel, senderType, senderId);
    }

    @Subscribe
    public void onStoreReceived(StoreEvent event) {
        // Only successful events for the channel's store participant are kept; events for other
        // stores are ignored. `ClickListener.onStoreReceived` also sees the same event.
        if (event.isSuccess()) {
            final Participant participant = InboxUtil.getParticipant(channel, "store");
            if (participant != null && event.getStoreId().equals(participant.getId())) {
                store = event.getStore();
                setupViews();
            }
        }
    }

    @Subscribe
    public void onUserReceived(User user) {
        final Participant participant = InboxUtil.getParticipant(channel, "user");
        if (participant != null && user.getId().equals(participant.getId())) {
            this.user = user;
            setupViews();
        }
    }

    @Subscribe
    public void onChannelMuteEvent(ChannelMuteEvent event) {
        // Matches on channel id. The event's channel replaces the field whether or not the toggle
        // succeeded, and the switch is redrawn from it; a failure also shows a snackbar.
        if (TextUtils.equals(event.getChannel().getId(), channel.getId())) {
            channel = event.getChannel();
            notifyMuteChanged();
            if (!event.isSuccess()) {
                Snackbar.make(recyclerView, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    private void notifyMuteChanged() {
        // Scans for the first toggle holder with `MUTE_ID` and redraws only that position.
        for (int i = 0; i < viewHolders.size(); i++) {
            final MerchantViewHolder viewHolder = viewHolders.get(i);
            if (viewHolder instanceof ProductToggleViewHolder && viewHolder.getId().equals(MUTE_ID)) {
                ((ProductToggleViewHolder) viewHolder).setChecked(InboxUtil.isMutedChannel(channel, senderType, senderId));
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public void openLink(final String link) {
        final String subdomain = URLUtil.getSubdomainFromLink(link);
        if (subdomain != null) {
            StorefrontApiHelper.getStoreInfoWithSubdomain(subdomain, new retrofit.Callback<Store>() {
                @Override
                public void success(Store store, Response response) {
                    openStore(store);
                }

                @Override
                public void failure(RetrofitError error) {
                    openLinkInBrowser(link);
                }
            });
        } else {
            openLinkInBrowser(link);
        }
    }

    @Override
    public void openSearchOrders(String orderId) {
        // Searches orders of the channel's store for the given id, using request code 131. Nothing
        // happens without a store participant.
        final Participant participant = InboxUtil.getParticipant(channel, "store");
        if (participant != null) {
            startActivityForResult(MerchantSearchOrderActivity.createInstance(
                    this, participant.getId(), null, orderId), 131);
        }
    }

    @Override
    public void openProfile() {
        final Participant participant = InboxUtil.getParticipant(channel, "user");
        // A `User` is built only when the participant has a handle. The value 6546 is passed
        // through unchanged.
        if (participant != null && participant.getHandle() != null) {
            final User user = new User(participant.getId(), participant.getHandle(), participant.getName());
            startActivity(ProfileActivity.createIntent(this, user, 6546));
        }
    }

    private void openStore(Store store) {
        startActivity(StorefrontActivity.createInstance(this, store));
    }

    private void openLinkInBrowser(String link) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(intent);
    }

    private void showLoading() {
        // Dismissing first keeps at most one tracked dialog.
        hideLoading();
        progressDialog = ElletorProgressDialog.showLoading(this, "");
    }

    private void hideLoading() {
        if (progressDialog != null) {
            ElletorProgressDialog.safeDismissDialog(progressDialog);
        }
        // Cleared even when there was no dialog, so a later `hideLoading` does nothing.
        progressDialog = null;
    }

    @Override
    public void openStore() {
        // Uses the already-fetched store if there is one. Otherwise it shows the dialog, records
        // the store id in `listener` and requests the store; `ClickListener.onStoreReceived` then
        // completes the open.
        if (store != null) {
            openStore(store);
        } else {
            showLoading();
            final String storeId = InboxUtil.getParticipant(channel, "store").getId();
            listener.setClickedStoreId(storeId);
            StorefrontManager.get().getStore(this, storeId, false);

        }
    }

    /**
     * Holds the id of the store requested by a tap; it is null when no tap is pending.
     */
    public class ClickListener {
        private String clickedStoreId;

        public void setClickedStoreId(String clickedStoreId) {
            this.clickedStoreId = clickedStoreId;
        }

        public String getClickedStoreId() {
            return clickedStoreId;
        }

        @Subscribe
        public void onStoreReceived(StoreEvent event) {
            // Only the event for the pending store ends the wait. Clearing the id afterwards stops
            // a later event for that store from opening it again.
            if (TextUtils.equals(clickedStoreId, event.getStoreId())) {
                hideLoading();
                listener.setClickedStoreId(null);
                if (event.isSuccess()) {
                    openStore(event.getStore());
                } else {
                    Snackbar.make(recyclerView, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }
}
