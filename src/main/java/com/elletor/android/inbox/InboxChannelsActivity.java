/*
 * Shows the inbox as a tabbed pager. Every sender gets a conversations page; a store sender also
 * gets a promotions page. The sender type and id come from the intent, with fallbacks. On first
 * creation it records an open event and can jump straight into a given channel. While resumed, it
 * listens on the bus for Pusher connection status: when not connected it shows a status bar and
 * pushes the pager content down. It also answers the service's shutdown event. Fragments report
 * list scrolling through `OffsetFragment.Callback`, which slides the top bar up by at most one
 * toolbar height; page changes slide it back, and `getTopOffset` gives fragments the bar's full
 * height.
 */
package com.elletor.android.inbox;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.pusher.client.connection.ConnectionState;
import com.squareup.otto.Subscribe;
import com.elletor.android.BaseDrawerActivity;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.inbox.event.PusherStatusEvent;
import com.elletor.android.inbox.ui.fragment.InboxChannelsFragment;
import com.elletor.android.inbox.ui.fragment.OffsetFragment;
import com.elletor.android.inbox.ui.fragment.PromotionsFragment;
import com.elletor.android.inbox.ui.view.ConnectionStatusView;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Me;
import com.elletor.android.util.ToolbarUtil;

public class InboxChannelsActivity extends BaseDrawerActivity implements
        ViewPager.OnPageChangeListener,OffsetFragment.Callback {

    /**
     * Keys for the launch-intent extras read in `onCreate`.
     */
    private static final String STORE_ID = "STORE_ID";
    private static final String CHANNEL_ID = "CHANNEL_ID";
    private static final String SENDER_TYPE = "SENDER_TYPE";
    private static final String SENDER_ID = "SENDER_ID";
    /**
     * Created in `setupToolbar`, then synced in `onPostCreate` and on configuration changes.
     */
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    private ConnectionStatusView connectionStatusView;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private View topbar;
    private String senderType;
    private String senderId;
    /**
     * True while the reset animation runs, so repeated `resetTabOffset` calls do not restart it.
     */
    private boolean topBarAnimationInProgress;
    /**
     * Height that fragments offset their content by: one toolbar height without tabs, two with
     * tabs.
     */
    private int offsetHeight;

    public static Intent createInstance(Context context) {
        // Passes a null store id, so the sender falls back to the current user.
        return createInstance(context, null);
    }

    public static Intent createInstance(Context context, String storeId) {
        return createInstance(context, storeId, null, null, null);
    }

    public static Intent createInstance(Context context, String storeId, String channelId, String senderType, String senderId) {
        final Intent intent = new Intent(context, InboxChannelsActivity.class);
        intent.putExtra(STORE_ID, storeId);
        intent.putExtra(CHANNEL_ID, channelId);
        intent.putExtra(SENDER_TYPE, senderType);
        intent.putExtra(SENDER_ID, senderId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox_channels);

        topbar = findViewById(R.id.topbar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        connectionStatusView = (ConnectionStatusView) findViewById(R.id.viewConnectionStatus);
        // The status bar starts hidden until a `PusherStatusEvent` says otherwise.
        connectionStatusView.updateConnectionStatusBar(false, null);
        setupDrawer();
        setupToolbar();

        final String storeId = getIntent().getStringExtra(STORE_ID);
        final String channelId = getIntent().getStringExtra(CHANNEL_ID);
        senderType = getIntent().getStringExtra(SENDER_TYPE);
        senderId = getIntent().getStringExtra(SENDER_ID);

        // sender not given: fall back to the store if one is given, otherwise the current user
        if (senderType == null) {
            // Example: store id `"s1"` with no sender gives type `"store"` and id `"s1"`. With no
            // store id, the type is `"user"` and the id is the current user's id, or null if there
            // is no user.
            senderType = storeId != null ? "store" : "user";
        }
        if (senderId == null) {
            final UserManager userManager = UserManager.getInstance();
            final String userId = userManager.hasUser() ? userManager.getMe().getUser().getId() : null;
            senderId = storeId != null ? storeId : userId;
        }

        // track opened inbox event
        // Only on first creation
        if (savedInstanceState == null) {
            if (storeId != null) {
                MerchantStoreManager.getInstance().recordActivity(this, storeId);
                MixpanelHelper.track(this, "Inbox: Show", MixpanelHelper.createJson("Store ID", storeId));
            } else if (UserManager.getInstance().hasUser()) {
                final Me.UserPreview user = UserManager.getInstance().getMe().getUser();
                if (user != null) {
                    MixpanelHelper.track(this, "Inbox: Show", MixpanelHelper.createJson("User ID", user.getId()));
                }
            }
        }

        viewPager = (ViewPager)findViewById(R.id.viewPager);
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(new Adapter(getFragmentManager()));
        tabLayout = (TabLayout)findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        // Read from the toolbar's layout params, and reused for the tab row height and the offsets
        // below.
        final int toolbarHeight = toolbar.getLayoutParams().height;

        // A user sender gives one page, so the tabs are hidden and the offset is one toolbar
        // height. A store sender gives two pages; the tab row takes the toolbar's height and the
        // offset doubles.
        if (viewPager.getAdapter().getCount() < 2) {
            tabLayout.setVisibility(View.GONE);
            offsetHeight = toolbarHeight;
        } else {
            offsetHeight = toolbarHeight * 2;
            tabLayout.getLayoutParams().height = toolbarHeight;
        }

        // open the channel page when channelId, senderType and senderId are all given
        if (savedInstanceState == null && !TextUtils.isEmpty(channelId) && !TextUtils.isEmpty(senderType) && !TextUtils.isEmpty(senderId)) {
            final Intent channelIntent = InboxChannelActivity.createInstance(this, channelId, senderType, senderId);
            channelIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(channelIntent);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);

        // Starts the Pusher service and asks for its status; the answer arrives through
        // `onPusherStatusEvent`.
        PusherService.start(this);
        PusherService.requestPusherStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected int getSelfNavDrawerItem() {
        // The highlighted drawer item depends on which sender this inbox belongs to.
        return findNavDrawerItemIdForInbox(senderType, senderId);
    }

    private void setupToolbar() {
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.label_open_drawer, R.string.label_close_drawer);
        toolbar.setNavigationIcon(R.drawable.ic_menu_white);
        ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.inbox));
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Subscribe
    public void onPusherStatusEvent(PusherStatusEvent event) {
        // Any state other than connected shows the bar with text for that state and pads the pager
        // down by the bar's height. Connected removes both.
        if (event.getConnectionState() != ConnectionState.CONNECTED) {
            connectionStatusView.updateConnectionStatusBar(true, InboxUtil.getConnectionDisplayString(this, event.getConnectionState()));
            setViewPagerOffset(connectionStatusView.getLayoutParams().height);
        } else {
            setViewPagerOffset(0);
            connectionStatusView.updateConnectionStatusBar(false, null);
        }
    }

    private void setViewPagerOffset(int offset) {
        // Only top padding changes; the other sides are set to zero.
        viewPager.setPadding(0, offset, 0, 0);
    }

    @Subscribe
    public void onShutdownEvent(PusherService.ShutdownEvent event) {
        // Replies only to shutdown events sent by the service, posting one whose sender is this
        // activity. Its own reply reaches it too, but the `instanceof` check ignores it, so no
        // loop forms.
        if (event.getSender() instanceof PusherService) {
            BusProvider.getInstance().post(new PusherService.ShutdownEvent(this));
        }
    }

    private void updateTopBarOffset(int dy) {
        // Keeps the translation between minus one toolbar height and zero. With height 56 and
        // current -40, `dy` -30 gives -70, clamped to -56; `dy` +50 gives 10, clamped to 0.
        final int toolbarHeight = toolbar.getLayoutParams().height;
        final int currentTranslation = (int) ViewCompat.getTranslationY(topbar);
        int next = currentTranslation + dy;
        if (next > 0) {
            next = 0;
        } else if (Math.abs(next) > toolbarHeight) {
            next = -toolbarHeight;
        }

        ViewCompat.setTranslationY(topbar, next);
    }

    private void resetTabOffset() {
        if (topBarAnimationInProgress) {
            return;
        }

        topBarAnimationInProgress = true;
        // Slides the bar back to fully shown over 200 ms. The end action clears the flag.
        ViewCompat.animate(topbar).translationY(0).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                topBarAnimationInProgress = false;
            }
        }).start();
    }

    private int getTopBarHeight() {
        return offsetHeight;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Selecting another page shows the whole top bar again.
        resetTabOffset();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Starting a horizontal drag also shows the whole bar.
        if (ViewPager.SCROLL_STATE_DRAGGING == state) {
            resetTabOffset();
        }
    }

    @Override
    public void onRecyclerViewScrolled(RecyclerView recyclerView, int dy) {
        // manually offset toolbar
        if (tabLayout.getVisibility() != View.GONE) {
            final int scrolledPos = recyclerView.computeVerticalScrollOffset();
            if (scrolledPos == 0) {
                resetTabOffset();
            } else {
                updateTopBarOffset(-dy);
            }
        }
    }

    @Override
    public int getTopOffset() {
        return getTopBarHeight();
    }

    /**
     * Pager adapter over the platform `FragmentManager`, using the v13 state-saving adapter.
     */
    public class Adapter extends FragmentStatePagerAdapter {

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public OffsetFragment getItem(int position) {
            // Positions other than 0 and 1 return null; `getCount` never exceeds 2.
            OffsetFragment fragment = null;
            if (position == 0) {
                fragment = InboxChannelsFragment.newInstance(senderType, senderId);
            } else if (position == 1) {
                fragment = PromotionsFragment.newInstance(senderId);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Reads `senderType` on each call. Two pages appear only for a store inbox.
            return "store".equals(senderType) ? 2 : 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence title = null;
            if (position == 0) {
                title = getString(R.string.inbox_conversations);
            } else if (position == 1) {
                title = getString(R.string.inbox_promotions);
            }
            return title;
        }
    }
}
