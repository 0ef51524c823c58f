/*
 * Shows one user's followed stores as a paged grid inside a profile screen. Pages are requested
 * through ProfileManager, and results are handled in onStoresReceived when a FollowsEvent for this
 * user comes over the Otto bus, which the fragment only hears between onResume and onPause. A
 * Paginator stops overlapping loads and stops fetching once an empty page arrives. The scroll
 * offset is summed and passed to the host activity when it implements ProfileListener, and the
 * host can set a placeholder height so the content starts below its header. Follow taps toggle
 * through MyProfileManager, or go through login first and replay the follow in onActivityResult.
 */
package com.elletor.android.profile.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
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
import com.elletor.android.api.event.FollowsEvent;
import com.elletor.android.api.event.MyProfileEvent;
import com.elletor.android.consumer.ui.adapter.StoresAdapter;
import com.elletor.android.consumer.ui.holder.StoreViewHolder;
import com.elletor.android.consumer.ui.listener.ProfileListener;
import com.elletor.android.consumer.ui.view.MinimalStoreView;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.MyProfileManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Store;
import com.elletor.android.model.User;
import com.elletor.android.profile.ProfileManager;
import com.elletor.android.storefronts.StorefrontActivity;
import com.elletor.android.ui.listener.OnScrollReachedEndListener;
import com.elletor.android.ui.view.GridItemDecoration;
import com.elletor.android.util.Paginator;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements StoreViewHolder.Listener so the adapter's holders report store and follow taps back
 * here.
 */
public class ProfileStoresFragment extends Fragment implements StoreViewHolder.Listener {

    private static final String ARG_USER = "ARG_USER";

    private ProfileListener scrollListener;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private StoresAdapter adapter;
    private Paginator paginator;
    private User user;

    /**
     * -1 means no placeholder. addPlaceholder may run before the view exists, so the height is
     * kept here and applied in onCreateView.
     */
    private int placeHolderHeight = -1;
    private View emptyView;
    private TextView emptyMainText;
    private TextView emptySubText;
    private ImageView emptyIcon;

    /**
     * Sum of every vertical scroll delta since the last scrollUp. It is negative-safe: scrolling
     * down 120 and then up 40 leaves 80.
     */
    private int overallScroll = 0;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * A null user is rejected at once because onCreate reads it back from the arguments and nearly
     * every method dereferences it.
     */
    public static ProfileStoresFragment newInstance(User user) {
        if (user == null) {
            throw new IllegalStateException("ProfileStoresFragment require a non null user");
        }
        ProfileStoresFragment fragment = new ProfileStoresFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_USER, user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps user and placeHolderHeight across activity recreation.
        // Objects tied to the view are rebuilt in onCreateView.
        setRetainInstance(true);
        user = getArguments().getParcelable(ARG_USER);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host is optional, and every call on scrollListener is null-checked.
        if (activity instanceof ProfileListener) {
            scrollListener = (ProfileListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callback reaches an activity the fragment has left.
        scrollListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_base_recycler, container, false);
        emptyMainText = (TextView) rootView.findViewById(R.id.mainText);
        emptySubText = (TextView) rootView.findViewById(R.id.subText);
        emptyIcon = (ImageView) rootView.findViewById(R.id.imgIcon);
        emptyView = rootView.findViewById(R.id.emptyView);

        // A new Paginator is made for each view, so a rebuilt view starts paging again.
        paginator = new Paginator();

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.elletor_yellow));
        // Puts the refresh spinner below the placeholder plus the drawer's top padding.
        swipeRefreshLayout.setProgressViewOffset(false, 0, placeHolderHeight + getResources().getDimensionPixelOffset(R.dimen.drawer_padding_top));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh reloads the profile header through the host as well as the
                // store list.
                if (scrollListener != null) {
                    scrollListener.refreshProfile();
                }
                refresh(true);
            }
        });

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_default);
        recyclerView.setPadding(padding, 0, padding, 0);
        final int columnCount = getResources().getInteger(R.integer.profile_store_column);
        layoutManager = new GridLayoutManager(getActivity(), columnCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                int size = 1;

                // With columnCount 3, the placeholder at 0 and the count row at 1 each take all 3
                // spans, and each store after them takes 1. When the adapter is empty, every
                // position fills the row so the empty row spans the grid.
                if (position == 0 && adapter.hasPlaceholder()) {
                    // placeholder
                    size = columnCount;
                } else if (position == 1 && adapter.hasTotalCount()) {
                    // Following (count)
                    size = columnCount;
                } else if (adapter.isEmpty()) {
                    // Empty View (First row)
                    size = columnCount;
                }

                return size;
            }
        });

        recyclerView.addItemDecoration(new GridItemDecoration(
                        getResources().getDimensionPixelSize(R.dimen.padding_default)
        ));

        OnScrollReachedEndListener onScrollReachedEndListener = new OnScrollReachedEndListener(recyclerView, layoutManager) {
            @Override
            public void onReachedEnd() {
                // Repeated end callbacks are harmless because fetchNewPage returns early while a
                // page is loading or paging is stopped.
                fetchNewPage();
            }
        };

        onScrollReachedEndListener.setVisibleThreshold(2);
        recyclerView.addOnScrollListener(onScrollReachedEndListener);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // dy is signed, so the total follows both directions and the host gets an absolute
                // offset, not a delta.
                overallScroll += dy;
                if (scrollListener != null) {
                    scrollListener.onScrolled(recyclerView, overallScroll);
                }
            }
        });

        adapter = new StoresAdapter();
        adapter.setListener(this);
        // Starts from the follows count on the passed user. onUserReceived updates it later.
        adapter.setTotalCount(user.getFollows());
        // Applies a height that addPlaceholder stored before this view existed.
        if (placeHolderHeight != -1) {
            adapter.setPlaceholder(placeHolderHeight);
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Loads the first page only when the adapter has no stores.
        if (adapter.isEmpty()) {
            fetchNewPage();
        }
        return rootView;
    }

    /**
     * Clears the paginator and fetches again. When page 1 arrives, onStoresReceived clears the
     * adapter and scrolls to the top before adding stores.
     */
    private void refresh(boolean showIndicator) {
        if (showIndicator) {
            swipeRefreshLayout.setRefreshing(true);
        }
        paginator.clear();
        fetchNewPage();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, matching the unregister in onPause, so bus events arrive
        // only then.
        BusProvider.getInstance().register(this);

        if (adapter != null) {
            // Redraws the existing rows so they show state that changed while the fragment was
            // paused.
            adapter.notifyDataSetChanged();
        }

        // If followed stores were invalidated elsewhere, page 1 is fetched with a direct callback
        // and put on top of the list, not loaded through the bus.
        if (MyProfileManager.get().isFollowedStoresInvalidated()) {
            refreshFirstPage();
        }
    }

    private void refreshFirstPage() {
        ProfileManager.get().getUserFollowedStores(getActivity(), user.getId(), 1, new Callback<ArrayList<Store>>() {
            @Override
            public void success(ArrayList<Store> stores, Response response) {
                // The callback can arrive after the fragment left its activity, so the views are
                // touched only while it is added. The invalidation flag is reset only on success,
                // so after a failure the next onResume tries again.
                if (isAdded()) {
                    adapter.addStoresToTop(stores);
                    setEmptyView(adapter.isEmpty(), null);
                    MyProfileManager.get().setInvalidateFollowedStores(false);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Failure don't bother
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LoginActivity.REQUEST_LOGIN_FOR_FAVORITE) {

            // After a login started from a follow tap, the stored store id is followed with no
            // view, so followClicked updates the matching visible holders itself.
            if (resultCode == LoginActivity.RESULT_LOGGED_IN && data.hasExtra("STORE_ID_TO_FOLLOW")) {
                String storeId = data.getStringExtra("STORE_ID_TO_FOLLOW");
                followClicked(storeId, null);
            }
        }
    }

    private void fetchNewPage() {
        if (paginator.isStopped() || paginator.isLoading()) {
            return;
        }
        // The page is advanced before the request so that getPage names the page in flight.
        // onStoresReceived steps it back on failure.
        paginator.incrementPage();
        paginator.setLoading(true);
        ProfileManager.get().getUserFollowedStores(getActivity(), user.getId(), paginator.getPage());
    }

    @Subscribe
    public void onUserReceived(User user) {
        // The bus delivers any User. Only one whose id matches this profile, ignoring case,
        // replaces the field and the count.
        if (this.user.getId().equalsIgnoreCase(user.getId())) {
            this.user = user;
            if (adapter != null) {
                adapter.setTotalCount(user.getFollows());
            }
        }
    }

    @Subscribe
    public void myProfileEventReceived(MyProfileEvent event) {
        // Only matters when viewing one's own profile, where follow changes show up in this list.
        if (UserManager.getInstance().isMyself(user.getId())) {
            if (event.hasType(0)) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Subscribe
    public void onStoresReceived(FollowsEvent event) {
        // FollowsEvents for other users' lists are ignored.
        if (user.getId().equalsIgnoreCase(event.getUserId())) {

            // Loading and the spinner are cleared on both success and failure.
            paginator.setLoading(false);
            swipeRefreshLayout.setRefreshing(false);

            if (event.isSuccess()) {
                if (paginator.getPage() == 1) {
                    adapter.clear();
                    scrollUp();
                }
                adapter.addStores(event.getFollows());

                // An empty page means no more results, so paging stops and end-of-scroll fetches
                // end.
                if (event.getFollows().isEmpty()) {
                    paginator.stop();
                }
            } else {
                paginator.reversePageForRetry();
            }

            // The empty state shows only for an empty first page with no error. For example, an
            // empty page 1 shows it, while an empty page 3 on top of earlier stores hides it.
            setEmptyView(paginator.getPage() == 1 && adapter.isEmpty(), event.getError());
        }
    }

    private void setEmptyView(boolean show, RetrofitError error) {

        // On an error the empty message stays hidden, even when the list is empty.
        if (show && error == null) {

            String mainText = getString(R.string.empty_no_followed_stores);
            // The owner sees their own wording, while other profiles get text built with that
            // user's username.
            String subText = UserManager.getInstance().isMyself(user.getId())
                    ? getString(R.string.empty_own_profile_store)
                    : getString(R.string.empty_profile_store, user.getUsername());

            emptyMainText.setText(mainText);
            emptySubText.setText(subText);
            emptyIcon.setImageResource(R.drawable.heart_empty_profile);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void followClicked(String storeId, MinimalStoreView storeView) {

        if (UserManager.getInstance().hasUser()) {
            // The toggle returns the new follow state, which drives the icon below.
            boolean followsStore = MyProfileManager.get().toggleFollowStore(getActivity(), storeId, "Related Store");

            if (storeView != null) {

                storeView.updateFollowIcon(followsStore);

            } else { // no view given: update every visible holder showing this store

                // Only the visible positions are scanned. Holders off screen get the state again
                // when the adapter rebinds them.
                final int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                final int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

                for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {

                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
                    if (holder != null && holder instanceof StoreViewHolder) {

                        // The item view's tag is compared with the store id to find holders
                        // showing this store.
                        if (holder.itemView.getTag().equals(storeId)) {
                            StoreViewHolder storeViewHolder = (StoreViewHolder) holder;
                            storeViewHolder.storeView.updateFollowIcon(followsStore);
                        }
                    }
                }
            }
        } else {
            // Without a signed-in user the follow is deferred until login succeeds.
            promptLoginToFollowStore(storeId);
        }
    }

    private void promptLoginToFollowStore(String storeId) {
        Intent intent = LoginActivity.createLoginIntentFrom(getActivity(), LoginActivity.FROM_FOLLOW);
        intent.putExtra("STORE_ID_TO_FOLLOW", storeId);
        // Started from the fragment so the result comes back to this fragment's onActivityResult.
        startActivityForResult(intent, LoginActivity.REQUEST_LOGIN_FOR_FAVORITE);

        getActivity().overridePendingTransition(R.anim.in_slide_from_bottom, R.anim.out_scale_down);
    }

    @Override
    public void storeClicked(Store store) {
        openStore(store);
    }

    private void openStore(Store store) {
        // The open is tracked before the storefront activity starts.
        trackOpenStore(store);
        Intent intent = StorefrontActivity.createInstance(getActivity(), store);
        getActivity().startActivity(intent);
    }

    private void trackOpenStore(Store store) {
        JSONObject createJson = MixpanelHelper.createJson("Profile User ID", user.getId());
        try {
            createJson.put("Store ID", store.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MixpanelHelper.track(getActivity(), "Profile: Open Store", createJson);
    }

    /**
     * May be called before or after the view exists. Each part that exists is updated now, and the
     * stored height covers views created later. The empty view padding is set only here.
     */
    public void addPlaceholder(int height) {
        placeHolderHeight = height;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setProgressViewOffset(false, 0, placeHolderHeight + swipeRefreshLayout.getResources().getDimensionPixelOffset(R.dimen.drawer_padding_top));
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
            // Reset because the list jumps to the top, so the next onScrolled reports an offset
            // counted from 0.
            overallScroll = 0;
            recyclerView.scrollToPosition(0);
        }
    }
}
