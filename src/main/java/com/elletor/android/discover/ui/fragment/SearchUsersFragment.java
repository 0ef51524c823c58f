/*
 * Shows paged user search results for one query string in a pull-to-refresh list. onCreateView
 * builds the list, registers on the event bus and requests the first page, and each later page is
 * requested when scrolling reaches the end. Responses arrive as bus events in onUsersReceived,
 * which ignores events whose type or query does not match. The Paginator is shared by fetchNewPage
 * and onUsersReceived so that only one request is in flight at a time and none is sent after an
 * empty page. Following a user requires a signed-in account; otherwise a login screen is opened
 * and, once the user is logged in, the follow is retried with the user carried in the result
 * intent.
 */
package com.elletor.android.discover.ui.fragment;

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

import com.squareup.otto.Subscribe;
import com.elletor.android.LoginActivity;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.DiscoverApiHelper;
import com.elletor.android.api.event.UsersEvent;
import com.elletor.android.consumer.ui.adapter.UsersAdapter;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.MyProfileManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.User;
import com.elletor.android.profile.ProfileActivity;
import com.elletor.android.ui.holder.EmptyLabelViewHolder;
import com.elletor.android.ui.listener.OnScrollReachedEndListener;
import com.elletor.android.ui.view.DividerItemDecoration;
import com.elletor.android.util.Paginator;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchUsersFragment extends Fragment implements UsersAdapter.Listener {

    /**
     * Extra key used both to put the user into the login intent and to read it back from the
     * result data in onActivityResult.
     */
    private static final String USER = "USER";

    private String query;
    private Paginator paginator;
    private UsersAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The query travels in the arguments bundle and is read back in onAttach, before onCreateView
     * starts the first request.
     */
    public static SearchUsersFragment newInstance(String query) {
        SearchUsersFragment fragment = new SearchUsersFragment();

        Bundle bundle = new Bundle();
        bundle.putString("query", query);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // fetchNewPage sends nothing while this is null, and onUsersReceived calls equals on it,
        // so a query argument is required.
        query = getArguments().getString("query");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.fragment_base_recycler, container, false);
        // Each onCreateView call builds a fresh Paginator and adapter, so a recreated view starts
        // again from the first page.
        paginator = new Paginator();
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.elletor_yellow));

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Reaching the end can fire repeatedly during one scroll; the loading flag checked in
        // fetchNewPage keeps this to one request at a time.
        recyclerView.addOnScrollListener(new OnScrollReachedEndListener(recyclerView, layoutManager) {
            @Override
            public void onReachedEnd() {
                fetchNewPage();
            }
        });

        adapter = new UsersAdapter(this, recyclerView.getItemAnimator());

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity());
        dividerItemDecoration.setLeftPadding(getResources().getDimensionPixelSize(R.dimen.user_divider_left_padding));
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(adapter);

        // Registered before the first request is sent and unregistered in onDestroyView, so events
        // posted while this view exists reach onUsersReceived.
        BusProvider.getInstance().register(this);

        fetchResult();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful login started by promptLogin retries the follow; data must then carry
        // the user under USER.
        if (requestCode == LoginActivity.REQUEST_LOGIN_FOR_FAVORITE && resultCode == LoginActivity.RESULT_LOGGED_IN) {
            onUserFollowClicked((User) data.getParcelableExtra(USER));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // adapter is null until the view has been created; otherwise every row is rebound on
        // resume.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        BusProvider.getInstance().unregister(this);
        super.onDestroyView();
    }

    @Subscribe
    public void onUsersReceived(UsersEvent event) {
        // Accepts only events of this search type whose parameter equals this query, so results
        // for another search or query are dropped without touching the paginator.
        if (event.getType() == 4758 && query.equals(event.getParamater())) {
            swipeRefreshLayout.setRefreshing(false);
            // Pull-to-refresh is turned off after the first response of either outcome.
            swipeRefreshLayout.setEnabled(false);
            paginator.setLoading(false);
            if (event.succeed()) {
                ArrayList<User> users = event.getUsers();
                // An empty page is treated as the end of results; a stopped paginator makes
                // fetchNewPage send nothing more.
                if (users.isEmpty()) {
                    paginator.stop();
                }
                // Checked before the users are added, so the empty label shows only when the first
                // page is empty; an empty page after earlier results leaves the list without the
                // label.
                boolean emptyView = paginator.isStopped() && adapter.isEmpty();
                setEmptyView(emptyView);
                adapter.addUsers(users);
            } else {
                // On failure the page number is stepped back, so the next end-of-list scroll
                // requests the same page again.
                paginator.reversePage();
            }
        }
    }

    private void setEmptyView(boolean showEmptyState) {
        if (showEmptyState) {
            EmptyLabelViewHolder emptyLabelViewHolder = new EmptyLabelViewHolder();
            emptyLabelViewHolder.setMainText(getString(R.string.empty_search_store));
            emptyLabelViewHolder.setIconRes(R.drawable.search_empty_state);
            adapter.setEmptyLabel(emptyLabelViewHolder);
        } else {
            adapter.setEmptyLabel(null);
        }
    }

    private void fetchResult() {
        // Null before the view is created; the request is still attempted in that case.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
        fetchNewPage();
    }

    private void fetchNewPage() {
        // The loading flag is set before the request and cleared only in onUsersReceived, and the
        // page is incremented before it is read, so each request asks for the page after the last
        // one requested.
        if (getActivity() != null && query != null
                && !paginator.isStopped() && !paginator.isLoading()) {
            paginator.setLoading(true);
            paginator.incrementPage();
            DiscoverApiHelper.searchUsers(query, paginator.getPage());
        }
    }

    @Override
    public void onUserClicked(User user) {
        trackOpenProduct(user);
        startActivity(ProfileActivity.createIntent(getActivity(), user, "Search", query));
    }

    private void trackOpenProduct(User user) {
        // A JSONException is only printed; the event is still tracked with whatever properties
        // were added.
        JSONObject properties = new JSONObject();
        try {
            properties.put("Term", query);
            properties.put("Profile User ID", user.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MixpanelHelper.track(getActivity(), "Search: Open Profile", properties);
    }

    @Override
    public void onUserFollowClicked(User user) {
        // Without a signed-in user the follow is not sent; promptLogin stores the user so
        // onActivityResult can retry it.
        if (UserManager.getInstance().hasUser()) {
            MyProfileManager.get().toggleFollowUser(getActivity(), user.getId(), "Search");
        } else {
            promptLogin(user);
        }
    }

    private void promptLogin(User user) {
        Intent loginIntent = LoginActivity.createLoginIntentFrom(getActivity(),
                LoginActivity.FROM_FOLLOW_USER);
        loginIntent.putExtra(USER, user);
        startActivityForResult(loginIntent, LoginActivity.REQUEST_LOGIN_FOR_FAVORITE);
        // Applied right after starting the login activity so that transition uses the slide-up and
        // scale-down animations.
        getActivity().overridePendingTransition(R.anim.in_slide_from_bottom, R.anim.out_scale_down);
    }

    /**
     * Either field may be null if the view was never created, so each is checked on its own.
     */
    public void clear() {
        if (adapter != null) {
            adapter.clear();
        }
        if (paginator != null) {
            paginator.clear();
        }
    }

}
