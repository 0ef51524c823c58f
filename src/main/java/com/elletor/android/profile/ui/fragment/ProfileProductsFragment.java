/*
 * Shows the products a user has liked in a paged grid with pull-to-refresh and an empty state.
 * Pages are requested through ProfileManager's event-posting getUserLikes and come back as
 * LikesEvent on the bus. onLikesReceived matches each event by user id and feeds it to the
 * adapter, while the Paginator holds the last product id, the loading flag and the stopped state.
 * The fragment is registered on the bus only between onResume and onPause. A host activity that
 * implements ProfileListener receives scroll offsets and refresh requests, and any host can
 * reserve header space with addPlaceholder.
 */
package com.elletor.android.profile.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.event.LikesEvent;
import com.elletor.android.api.event.MyProfileEvent;
import com.elletor.android.consumer.ui.adapter.ProductsAdapter;
import com.elletor.android.consumer.ui.listener.ProfileListener;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.MyProfileManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Product;
import com.elletor.android.model.User;
import com.elletor.android.profile.ProfileManager;
import com.elletor.android.storefronts.ProductsExplorerActivity;
import com.elletor.android.ui.listener.OnScrollReachedEndListener;
import com.elletor.android.ui.view.GridItemDecoration;
import com.elletor.android.util.Paginator;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileProductsFragment extends Fragment implements ProductsAdapter.OnProductClickedListener {
    private static final String ARG_USER = "ARG_USER";

    private User user;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private ImageView emptyIcon;
    private TextView emptyMainText;
    private TextView emptySubText;
    private View emptyView;

    /**
     * Running sum of vertical scroll deltas since the last scrollUp, passed to the host as its
     * scroll position.
     */
    private int overallScroll = 0;
    private ProfileListener scrollListener;
    private Paginator paginator;
    /**
     * -1 means no placeholder height has been set yet. addPlaceholder may run before or after the
     * views exist.
     */
    private int placeHolderHeight = -1;

    private ProductsAdapter adapter;

    public ProfileProductsFragment() {

    }

    /**
     * Rejects a null user, because onCreate and most later methods read the user's id.
     */
    public static ProfileProductsFragment newInstance(User user) {
        if (user == null) {
            throw new IllegalStateException("ProfileProductsFragment require a non null user");
        }
        ProfileProductsFragment fragment = new ProfileProductsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_USER, user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance and its fields survive configuration changes, so onCreate and its read of
        // the user run only once.
        setRetainInstance(true);
        user = getArguments().getParcelable(ARG_USER);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that doesn't implement ProfileListener gets no callbacks. Every use of
        // scrollListener checks it for null first.
        if (activity instanceof ProfileListener) {
            scrollListener = (ProfileListener) activity;
        }
    }

    @Override public void onDetach() {
        super.onDetach();
        scrollListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        if (adapter != null) adapter.notifyDataSetChanged();

        // When liked products have been marked invalid elsewhere, only the first page is fetched
        // and prepended; the whole list is not reloaded.
        if (MyProfileManager.get().isLikedProductsInvalidated()) {
            refreshFirstPage();
        }
    }

    /**
     * Uses the callback overload, so the result bypasses onLikesReceived and the paginator and is
     * added to the top of the adapter. The invalidation flag is cleared only on success while the
     * fragment is still added, so after a failure it stays set for the next onResume.
     */
    private void refreshFirstPage() {
        // refresh the first page
        ProfileManager.get().getUserLikes(getActivity(), user.getId(), null, new Callback<ArrayList<Product>>() {
            @Override
            public void success(ArrayList<Product> products, Response response) {
                // Skips touching the adapter and views if the fragment is no longer added when the
                // response arrives.
                if (isAdded()) {
                    adapter.addProductsToTop(products);
                    setEmptyView(adapter.isEmpty(), null);
                    MyProfileManager.get().setInvalidateLikedProducts(false);
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_base_recycler, container, false);
        emptyMainText = (TextView) rootView.findViewById(R.id.mainText);
        emptySubText = (TextView) rootView.findViewById(R.id.subText);
        emptyIcon = (ImageView) rootView.findViewById(R.id.imgIcon);
        emptyView = rootView.findViewById(R.id.emptyView);
        // A fresh Paginator starts with an empty last id. getUserLikes treats that as the first
        // page, and onLikesReceived treats it as a reset.
        paginator = new Paginator();
        paginator.setLastId("");
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.elletor_yellow));
        // Pushes the refresh spinner down by the placeholder height plus the drawer padding.
        // addPlaceholder repeats this once a height is known.
        swipeRefreshLayout.setProgressViewOffset(false, 0,
                placeHolderHeight + getResources().getDimensionPixelOffset(R.dimen.drawer_padding_top));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                if (scrollListener != null) {
                    scrollListener.refreshProfile();
                }
                // A pull-to-refresh also asks the host to reload the profile.
                refresh(true);
            }
        });

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        adapter = new ProductsAdapter(1);
        adapter.setTotalCount(user.getLikes());
        final int columnCount = getResources().getInteger(R.integer.productGridColumns);
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnCount);
        // The placeholder at position 0, the total-count row at position 1 and every cell of an
        // empty adapter span the full width. Example with 2 columns, a placeholder and a total
        // count: positions 0 and 1 take 2 spans each, and products from position 2 take 1 each.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int spanSize = 1;
                if (position == 0 && adapter.hasPlaceholder()) {
                    spanSize = columnCount;
                } else if (position == 1 && adapter.hasTotalCount()) {
                    spanSize = columnCount;
                } else if (adapter.isEmpty()) {
                    spanSize = columnCount;
                }
                return spanSize;
            }
        });
        recyclerView.addItemDecoration(new GridItemDecoration(getActivity()));
        recyclerView.setLayoutManager(layoutManager);

        if (placeHolderHeight != -1) {
            adapter.setPlaceholder(placeHolderHeight);
        }

        adapter.setOnProductClickedListener(this);

        OnScrollReachedEndListener pagination = new OnScrollReachedEndListener(recyclerView,
                layoutManager) {
            @Override
            public void onReachedEnd() {
                // fetchNewPage ignores this call while a page is loading or after pagination has
                // stopped, so repeated end-of-scroll calls don't send duplicate requests.
                fetchNewPage();
            }
        };
        pagination.setVisibleThreshold(4);
        recyclerView.addOnScrollListener(pagination);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Sums dy so the host gets a cumulative offset. scrollUp sets it back to 0 when it
                // jumps to the top.
                overallScroll += dy;
                if (scrollListener != null) {
                    scrollListener.onScrolled(recyclerView, overallScroll);
                }
            }
        });
        recyclerView.setAdapter(adapter);

        // If we already fetched once, re-use those results
        if (adapter.isEmpty()) {
            fetchNewPage();
        }

        return rootView;
    }

    /**
     * Resets the paging state before fetching again. Only a pull-to-refresh shows the spinner,
     * which onLikesReceived hides.
     */
    private void refresh(boolean pullToRefresh) {
        if (pullToRefresh) {
            swipeRefreshLayout.setRefreshing(true);
        }

        paginator.clear();
        fetchNewPage();
    }

    /**
     * Can be called before the views exist: the height is stored for onCreateView, and any part
     * already created is updated now, namely the spinner offset, the empty view's top padding and
     * the adapter placeholder.
     */
    public void addPlaceholder(int height) {
        this.placeHolderHeight = height;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setProgressViewOffset(false, 0, placeHolderHeight
                    + swipeRefreshLayout.getResources().getDimensionPixelOffset(R.dimen.drawer_padding_top));
        }
        if (emptyView != null) {
            emptyView.setPadding(
                    emptyView.getPaddingLeft(),
                    placeHolderHeight,
                    emptyView.getPaddingRight(),
                    emptyView.getPaddingBottom()
            );
        }
        if (adapter != null) {
            adapter.setPlaceholder(height);
        }
    }

    @Override
    public void onProductClicked(Product product, int position, View view) {
        trackOpenProduct(product, position);
        launchProductView(product);
    }

    private void launchProductView(Product product) {
        Intent detailIntent = ProductsExplorerActivity.createInstance(getActivity(), product);
        getActivity().startActivity(detailIntent);
    }

    /**
     * A JSONException stops adding the remaining properties, but the event is still tracked with
     * whatever was added.
     */
    private void trackOpenProduct(Product product, int position) {
        final JSONObject properties = MixpanelHelper.createJson("Profile User ID", user.getId());
        try {
            properties.put("Product ID", product.getId());
            properties.put("Product Index", position);
            properties.put("Store ID", product.getStoreId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MixpanelHelper.track(getActivity(), "Profile: Open Product", properties);
    }

    @Subscribe
    public void onLikesReceived(LikesEvent event) {
        // Ignores likes for other users. Ids are compared without regard to case.
        if (user.getId().equalsIgnoreCase(event.getUserId())) {
            paginator.setLoading(false);

            swipeRefreshLayout.setRefreshing(false);

            if (event.isSuccess()) {
                // An empty last id means this response is the first page, so old items are cleared
                // and the list is scrolled to the top before the new items are added.
                if (TextUtils.isEmpty(paginator.getLastId())) {
                    adapter.clear();
                    scrollUp();
                }
                adapter.addProducts(event.getLikes());

                // An empty page stops pagination. Otherwise the last product's id becomes the
                // cursor: receiving twenty products ending with product T sets the last id to T's
                // id, and the next fetch passes that id to getUserLikes.
                if (event.getLikes().isEmpty()) {
                    paginator.stop();
                } else {
                    paginator.setLastId(event.getLikes().get(event.getLikes().size() - 1).getId());
                }
            } else {
                paginator.reversePage();
            }

            // The empty state shows only while still on the first page with no items and no error;
            // when there is an error it stays hidden.
            setEmptyView(TextUtils.isEmpty(paginator.getLastId()) && adapter.isEmpty(), event.getError());
        }
    }

    private void setEmptyView(boolean isEmpty, RetrofitError error) {
        if (isEmpty && error == null) {
            String mainText = getString(R.string.empty_no_liked_products);
            // Own profile gets its own hint text; another user's profile gets a hint formatted
            // with that user's username.
            String subText = UserManager.getInstance().isMyself(user.getId()) ? getString(R.string.empty_own_profile_product) : getString(R.string.empty_profile_product, user.getUsername());
            emptyMainText.setText(mainText);
            emptySubText.setText(subText);
            emptyIcon.setImageResource(R.drawable.heart_empty_profile);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onUserReceived(User user) {
        // Only a User with this profile's id replaces the stored user and updates the liked-count
        // header.
        if (this.user.getId().equalsIgnoreCase(user.getId())) {
            this.user = user;
            if (adapter != null) {
                adapter.setTotalCount(this.user.getLikes());
            }
        }
    }

    @Subscribe
    public void myProfileEventReceived(MyProfileEvent event) {
        // Only on the viewer's own profile does a MyProfileEvent with type 1 redraw the grid.
        if (UserManager.getInstance().isMyself(user.getId())) {
            if (event.hasType(1)) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void fetchNewPage() {
        // Skips the request while pagination is stopped or a request is pending. onLikesReceived
        // clears the loading flag when the matching event arrives.
        if (!paginator.isStopped() && !paginator.isLoading()) {
            paginator.setLoading(true);

            ProfileManager.get().getUserLikes(getActivity(), user.getId(), paginator.getLastId());
        }
    }

    public void scrollUp() {
        if (recyclerView != null) {
            // Resets the cumulative offset together with the jump to the top, so the host's scroll
            // position matches the list.
            overallScroll = 0;
            recyclerView.scrollToPosition(0);
        }
    }
}
