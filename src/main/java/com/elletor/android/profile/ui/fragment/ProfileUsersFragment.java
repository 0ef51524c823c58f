/*
 * Shows one user's followers or followings as a paged, pull-to-refresh list inside a profile
 * screen. The fixed user and list type come from the arguments set by createInstance. Pages are
 * requested through ProfileManager in fetchNewPage and come back as UsersEvent on the bus, which
 * is registered only while the views exist. onUsersReceived accepts a page only when it matches
 * the type, the user and a pending request. It then replaces or extends the adapter, or rolls the
 * paginator back on failure. Scroll totals go to a host ProfileListener, and addPlaceholder
 * offsets the list, empty view and refresh spinner for a header.
 */
package com.elletor.android.profile.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.elletor.android.LoginActivity;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.event.MyProfileEvent;
import com.elletor.android.api.event.UsersEvent;
import com.elletor.android.consumer.ui.adapter.UsersAdapter;
import com.elletor.android.consumer.ui.listener.ProfileListener;
import com.elletor.android.manager.MyProfileManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.User;
import com.elletor.android.profile.ProfileActivity;
import com.elletor.android.profile.ProfileManager;
import com.elletor.android.ui.listener.OnScrollReachedEndListener;
import com.elletor.android.ui.view.DividerItemDecoration;
import com.elletor.android.util.Paginator;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileUsersFragment extends Fragment implements UsersAdapter.Listener {

    /**
     * Intent extra key that carries the user through the login screen, from promptLogin back to
     * onActivityResult.
     */
    private static final String USER = "USER";

    /**
     * {@link #createInstance(User, int)} requires the type of users to be shown. Either
     * {@link #TYPE_FOLLOWERS} or {@link #TYPE_FOLLOWINGS}.
     */
    public static final int TYPE_FOLLOWERS = 4589;
    public static final int TYPE_FOLLOWINGS = 4590;

    /**
     * Bundle keys read back in onCreate; createInstance is the only place that writes them.
     */
    private static final String ARG_USER = "ARG_USER";
    private static final String ARG_TYPE = "ARG_TYPE";

    private User user;
    private int type;

    private RecyclerView recyclerView;
    private UsersAdapter adapter;

    private Paginator paginator;
    private SwipeRefreshLayout swipeRefreshLayout;

    private View emptyView;
    private TextView emptyMainText;
    private TextView emptySubText;
    private ImageView emptyIcon;

    private ProfileListener scrollListener;
    /**
     * -1 means no placeholder has been set; any other value is a pixel height applied to the
     * adapter, empty view and refresh spinner.
     */
    private int placeHolderHeight = -1;
    /**
     * Running sum of vertical scroll deltas since the list was last reset by scrollUp; a new
     * fragment starts at 0.
     */
    private int overallScroll = 0;

    public static ProfileUsersFragment createInstance(User user, int type) {

        // Both checks run before any Bundle is built, so a fragment can never be created with an
        // unknown type or no user.
        if (type != TYPE_FOLLOWERS && type != TYPE_FOLLOWINGS) {
            throw new IllegalStateException("Invalid type used to create for ProfileUsersFragment");
        }

        if (user == null) {
            throw new IllegalStateException("ProfileUsersFragment require a non null user");
        }

        ProfileUsersFragment fragment = new ProfileUsersFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_USER, user);
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so user, type and the scroll total persist
        // while views are rebuilt through onCreateView.
        setRetainInstance(true);

        user = getArguments().getParcelable(ARG_USER);
        type = getArguments().getInt(ARG_TYPE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener stays null when the host does not implement ProfileListener, which is why
        // every use of it is null-checked.
        if(activity instanceof ProfileListener) {
            scrollListener = (ProfileListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        scrollListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_base_recycler, container, false);

        emptyMainText = (TextView) root.findViewById(R.id.mainText);
        emptySubText = (TextView) root.findViewById(R.id.subText);
        emptyIcon = (ImageView) root.findViewById(R.id.imgIcon);
        emptyView = root.findViewById(R.id.emptyView);
        // addPlaceholder may run before the views exist; the stored height is applied here once
        // they are created.
        if (placeHolderHeight != -1) {
            emptyView.setPadding(emptyView.getPaddingLeft(), placeHolderHeight, emptyView.getPaddingRight(), emptyView.getPaddingBottom());
        }

        // A new Paginator comes with each view hierarchy, so paging state does not carry over from
        // an earlier view.
        paginator = new Paginator();

        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.elletor_yellow));
        swipeRefreshLayout.setProgressViewOffset(false, 0,
                placeHolderHeight + getResources().getDimensionPixelOffset(R.dimen.drawer_padding_top));

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the profile header through the host as well as this
                // list.
                if (scrollListener != null) {
                    scrollListener.refreshProfile();
                }
                refresh(true);
            }
        });

        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Reaching the end asks for the next page; fetchNewPage ignores the call while a request
        // is pending or paging has stopped.
        recyclerView.addOnScrollListener(new OnScrollReachedEndListener(recyclerView, layoutManager) {
            @Override
            public void onReachedEnd() {
                fetchNewPage();
            }
        });

        recyclerView.addOnScrollListener(new android.support.v7.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // For example, scrolling down 120 px and back up 40 px leaves 80, which is the
                // offset passed to the host.
                overallScroll += dy;

                if(scrollListener != null) {
                    scrollListener.onScrolled(recyclerView, overallScroll);
                }
            }
        });

        adapter = new UsersAdapter(this, recyclerView.getItemAnimator());
        // The header count comes from the user object; onUserReceived updates it when a newer copy
        // of the same user arrives.
        if(type == TYPE_FOLLOWINGS) {
            adapter.setTotalCountHeader(user.getUserFollows(), R.plurals.label_following_count);
        } else  if(type == TYPE_FOLLOWERS) {
            adapter.setTotalCountHeader(user.getUserFollowers(), R.plurals.label_follower_count);
        }
        if (placeHolderHeight != -1) {
            adapter.setPlaceholder(placeHolderHeight);
        }

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity());
        itemDecoration.setLeftPadding(getResources().getDimensionPixelSize(R.dimen.user_divider_left_padding));
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);

        // Bus events are received while the views exist, so a page that completes while paused
        // is still delivered.
        BusProvider.getInstance().register(this);

        // The first page is requested only when the new adapter has no users.
        if (adapter.isEmpty()) {
            fetchNewPage();
        }

        return root;
    }

    /**
     * Clears the paginator before fetching, so the next request is page 1 and onUsersReceived
     * replaces the list rather than appending.
     */
    private void refresh(boolean showIndicator) {
        if (showIndicator) {
            swipeRefreshLayout.setRefreshing(true);
        }
        paginator.clear();
        fetchNewPage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handle the user came back from login screen
        if (requestCode == LoginActivity.REQUEST_LOGIN_FOR_FAVORITE && resultCode == LoginActivity.RESULT_LOGGED_IN) {
            // Replays the follow tap that promptLogin interrupted, using the user it stored in the
            // intent.
            onUserFollowClicked((User) data.getParcelableExtra(USER));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws rows so follow states changed on other screens show up; the adapter is null only
        // if no view was ever created.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Reload the first page of followings when the followed users were invalidated
        if (MyProfileManager.get().isFollowedUsersInvalidated() && type == TYPE_FOLLOWINGS) {
            // Reloads page 1 straight through a callback, bypassing the paginator. The users
            // replace the current list, and the invalidation flag is cleared only on success,
            // so a failed reload is tried again on the next resume.
            ProfileManager.get().getUserFollowing(
                    getActivity(),
                    user.getId(),
                    1,
                    new Callback<ArrayList<User>>() {
                        @Override
                        public void success(ArrayList<User> users, Response response) {
                            // The callback can arrive after the activity is gone; in that case
                            // nothing is touched and the flag stays set.
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                paginator.clear();
                                // Clearing and then incrementing leaves the paginator at the same
                                // point fetchNewPage reaches after requesting a first page.
                                paginator.incrementPage();
                                adapter.empty();
                                adapter.addUsers(users);
                                setEmptyView(adapter.isEmpty(), null);
                                MyProfileManager.get().setInvalidateFollowedUsers(false);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the register call in onCreateView.
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onUserReceived(User user) {
        // Keep the shown user and its count header up to date when a newer copy arrives
        if (this.user.getId().equalsIgnoreCase(user.getId())) {
            this.user = user;
            if (adapter != null) {
                if (type == TYPE_FOLLOWERS) {
                    adapter.setTotalCountHeader(user.getUserFollowers(), R.plurals.label_follower_count);
                } else if (type == TYPE_FOLLOWINGS) {
                    adapter.setTotalCountHeader(user.getUserFollows(), R.plurals.label_following_count);
                }

            }

        }
    }

    @Subscribe
    public void myProfileEventReceived(MyProfileEvent event) {
        // Only on the signed-in user's own profile do these events change the follow state shown
        // in the rows.
        if (UserManager.getInstance().isMyself(user.getId()) &&
                event.hasType(2)) {
            // Update following status of the listed users
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onUsersReceived(UsersEvent event) {

        // Only a list waiting for a page takes one: a copy of the same profile further back also
        // listens while its views exist, and leaves the page to the screen that asked for it.
        if (!isValid(event) || !paginator.isLoading()) {
            return;
        }

        if (!user.getId().equals(event.getParamater())) {
            // event belongs to another user
            return;
        }

        // Loading is cleared before the result is handled, so fetchNewPage can issue the next
        // request whether this one succeeded or failed.
        paginator.setLoading(false);
        swipeRefreshLayout.setRefreshing(false);

        if (event.succeed()) {
            // If called succeeded, add user to the adapter
            ArrayList<User> users = event.getUsers();
            // An empty page marks the end of the list, so later end-of-list scrolls stop issuing
            // requests.
            if (users.isEmpty()) {
                paginator.stop();
            }

            // Page 1 replaces the current users and returns to the top, as after a
            // pull-to-refresh.
            if (paginator.getPage() == 1) {
                adapter.empty();
                scrollUp();
            }

            adapter.addUsers(users);
        } else {
            // Reverse page when the request is failed
            paginator.reversePageForRetry();
        }
        // Show Empty View if no items in adapter
        setEmptyView(paginator.getPage() == 1 && adapter.isEmpty(), event.getError());

    }

    /**
     * The empty state shows only when asked to and no error is given; its text depends on the list
     * type and on whether the profile is the signed-in user's.
     */
    private void setEmptyView(boolean show, RetrofitError error) {
        if (show && error == null) {
            String mainText;
            String subText = "";

            boolean isOwnProfile = UserManager.getInstance().isMyself(user.getId());
            if (type == TYPE_FOLLOWINGS) {
                if(isOwnProfile){
                    subText = getString(R.string.empty_own_followings);
                }else{
                    subText = getString(R.string.empty_following, user.getUsername());
                }
            } else if (type == TYPE_FOLLOWERS) {
                if (isOwnProfile) {
                    subText = getString(R.string.empty_own_followers);
                } else {
                    subText = getString(R.string.empty_followers, user.getUsername());
                }
            }

            mainText = getString(R.string.empty_nothing_to_see);
            emptyMainText.setText(mainText);
            emptySubText.setText(subText);
            emptyIcon.setImageResource(R.drawable.ghost_empty_state);

            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Each event type code pairs with exactly one list type, so a followers page is never added to
     * a followings list or the reverse.
     */
    private boolean isValid(UsersEvent event) {
        return
                (event.getType() == 4875 && type == TYPE_FOLLOWERS) ||
                        (event.getType() == 9584 && type == TYPE_FOLLOWINGS);
    }

    /**
     * Fetch the next page of users
     */
    private void fetchNewPage() {
        if (paginator.isStopped() || paginator.isLoading()) {
            return;
        }
        // The page is incremented before the request, so getPage is the page being requested. For
        // example, after page 1 has loaded, reaching the end requests page 2, and further
        // end-of-list calls are ignored until its event clears loading.
        paginator.incrementPage();
        paginator.setLoading(true);
        if (type == TYPE_FOLLOWERS) {
            ProfileManager.get().getUserFollowers(
                    getActivity(),
                    user.getId(),
                    paginator.getPage()
            );
        } else if (type == TYPE_FOLLOWINGS) {
            ProfileManager.get().getUserFollowing(
                    getActivity(),
                    user.getId(),
                    paginator.getPage()
            );
        }
    }

    @Override
    public void onUserClicked(User user) {
        startActivity(ProfileActivity.createIntent(
                getActivity(),
                user, "Profile", user.getId()));
    }

    @Override
    public void onUserFollowClicked(User user) {
        // A signed-in user toggles the follow at once; otherwise the login screen opens and
        // onActivityResult repeats the tap after a successful login.
        if (UserManager.getInstance().hasUser()) {
            MyProfileManager.get().toggleFollowUser(getActivity(), user.getId(), "Profile");
        } else {
            promptLogin(user);
        }
    }

    private void promptLogin(User user) {
        Intent intent = LoginActivity.createLoginIntentFrom(getActivity(), LoginActivity.FROM_FOLLOW_USER);
        intent.putExtra(USER, user);
        startActivityForResult(intent, LoginActivity.REQUEST_LOGIN_FOR_FAVORITE);
        // Sets the transition animation for the login screen that has just been started.
        getActivity().overridePendingTransition(R.anim.in_slide_from_bottom, R.anim.out_scale_down);
    }

    /**
     * Works before or after the views exist; each part that already exists is updated now, and the
     * stored height covers views created later.
     */
    public void addPlaceholder(int height) {
        placeHolderHeight = height;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setProgressViewOffset(false, 0,
                    placeHolderHeight + swipeRefreshLayout.getResources().getDimensionPixelOffset(R.dimen.drawer_padding_top));
        }
        if (emptyView != null) {
            emptyView.setPadding(emptyView.getPaddingLeft(), placeHolderHeight, emptyView.getPaddingRight(), emptyView.getPaddingBottom());
        }
        if (adapter != null) {
            adapter.setPlaceholder(height);
        }
    }

    public void scrollUp() {
        if (recyclerView != null) {
            // The scroll total is reset along with the position, so the host sees offsets counted
            // from the top again.
            overallScroll = 0;
            recyclerView.scrollToPosition(0);
        }
    }

}
