/*
 * Lists, page by page, the users who follow a store or who liked a product; the arguments choose
 * which of the two it shows. loadUsers sets the adapter's total from the argument snapshot and
 * asks for page getPage()+1. The answer comes back as a UsersEvent on the bus, which is registered
 * from onCreateView until onDestroyView. The handler accepts an event only if its id matches the
 * arguments and a load is pending. It advances the page only on success, stops paging on an empty
 * page, and shows an empty label when the very first page is empty. Follow taps toggle the follow
 * state at once, or go through login first and are repeated when the login result returns.
 */
package com.elletor.android.consumer.ui.fragment;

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
import com.elletor.android.api.StorefrontApiHelper;
import com.elletor.android.api.event.UsersEvent;
import com.elletor.android.consumer.ui.adapter.UsersAdapter;
import com.elletor.android.manager.MyProfileManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Product;
import com.elletor.android.model.Store;
import com.elletor.android.model.User;
import com.elletor.android.profile.ProfileActivity;
import com.elletor.android.ui.holder.EmptyLabelViewHolder;
import com.elletor.android.ui.listener.OnScrollReachedEndListener;
import com.elletor.android.ui.view.DividerItemDecoration;
import com.elletor.android.util.Paginator;

import java.util.ArrayList;

public class UsersFragment extends Fragment implements UsersAdapter.Listener {

    /**
     * Intent extra key for the user waiting to be followed; promptLogin writes it and
     * onActivityResult reads it.
     */
    public static final String USER = "USER";

    private static final String EXTRA_STORE = "EXTRA_STORE";
    private static final String EXTRA_PRODUCT = "EXTRA_PRODUCT";

    private UsersAdapter adapter;
    private Paginator paginator;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Store mode: a light copy of the store is stored. Each factory sets only one of the two keys,
     * and every reader checks the store key first.
     */
    public static UsersFragment createInstance(Store store) {
        UsersFragment usersFragment = new UsersFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_STORE, Store.createLight(store));
        usersFragment.setArguments(args);
        return usersFragment;
    }

    public static UsersFragment createInstance(Product product) {
        UsersFragment usersFragment = new UsersFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_PRODUCT, product);
        usersFragment.setArguments(args);
        return usersFragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
            // Once login succeeds, the user from the extra goes back through onUserFollowClicked,
            // which now finds a signed-in user and toggles the follow.
            if (requestCode == LoginActivity.REQUEST_LOGIN_FOR_FAVORITE
                    && resultCode == LoginActivity.RESULT_LOGGED_IN) {
                User user = data.getParcelableExtra(USER);
                onUserFollowClicked(user);
            }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_base_recycler, container, false);

        // A new paginator for each view, so a recreated view starts again from the first page.
        paginator = new Paginator();

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Pages loaded at the end of the list come without the refresh spinner.
        recyclerView.addOnScrollListener(new OnScrollReachedEndListener(recyclerView, layoutManager) {
            @Override
            public void onReachedEnd() {
                loadUsers(false);
            }
        });

        adapter = new UsersAdapter(this, recyclerView.getItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity());
        dividerItemDecoration.setLeftPadding(getResources()
                .getDimensionPixelSize(R.dimen.user_divider_left_padding));
        recyclerView.addItemDecoration(dividerItemDecoration);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.elletor_yellow));

        // Registered before the first request so its response reaches onUsersReceived;
        // onDestroyView unregisters.
        BusProvider.getInstance().register(this);

        // Runs before setAdapter but after the adapter is built, because loadUsers calls
        // setTotalCount on it.
        loadUsers(true);

        recyclerView.setAdapter(adapter);

        return rootView;
    }

    /**
     * Builds the empty label from the arguments. A store uses its name and its follower count,
     * which picks the plural form (3 followers uses quantity 3). A product uses a fixed name
     * string and its like count. Without either key, a default text is used.
     */
    private EmptyLabelViewHolder createEmptyViewHolder() {
        EmptyLabelViewHolder emptyLabelViewHolder = new EmptyLabelViewHolder();

        Bundle args = getArguments();
        if (args != null && args.containsKey(EXTRA_STORE)) {
            Store currentStore = args.getParcelable(EXTRA_STORE);

            emptyLabelViewHolder.setMainText(getString(R.string.txt_empty_user_list,
                    currentStore.getName(),
                    getResources().getQuantityString(R.plurals.label_follower_count,
                            currentStore.getFollowers(), currentStore.getFollowers())));

        } else if (args != null && args.containsKey(EXTRA_PRODUCT)) {
            Product currentProduct = args.getParcelable(EXTRA_PRODUCT);
            emptyLabelViewHolder.setMainText(getString(R.string.txt_empty_user_list_saved,
                    getString(R.string.empty_product_name),
                    getResources().getQuantityString(R.plurals.label_shopper_count,
                            currentProduct.getLikes(), currentProduct.getLikes())));
        } else {
            emptyLabelViewHolder.setMainText(getString(R.string.empty_user_list_default));
        }

        return emptyLabelViewHolder;
    }

    /**
     * The total comes from the object stored in the arguments, not from the server. With neither
     * key present, nothing is requested.
     */
    public void loadUsers(boolean showRefresh) {
        Bundle args = getArguments();

        if (args != null && args.containsKey(EXTRA_STORE)) {
            Store optStore = args.getParcelable(EXTRA_STORE);
            adapter.setTotalCount(optStore.getFollowers());
            fetchStoreFollowers(optStore, showRefresh);
        } else if (args != null && args.containsKey(EXTRA_PRODUCT)) {
            Product optProduct = args.getParcelable(EXTRA_PRODUCT);
            adapter.setTotalCount(optProduct.getLikes());
            fetchProductLikes(optProduct, showRefresh);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on each resume, so follow changes made on other screens appear.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        BusProvider.getInstance().unregister(this);
        super.onDestroyView();
    }

    private void fetchStoreFollowers(Store optStore, boolean showRefesh) {
        // Loading is set before the spinner and the request, so a scroll-end callback in
        // between cannot start a second request.
        if (!paginator.isStopped() && !paginator.isLoading()) {
            paginator.setLoading(true);
            if (showRefesh) {
                setRefreshing();
            }
            // The page is advanced only on success, so a failed request asks for the same number
            // again. Example: getPage() is 0, so page 1 is requested, and after success page 2 is
            // next.
            StorefrontApiHelper.getStoreFollowers(getActivity(), optStore.getId(),
                    paginator.getPage() + 1);
        }
    }

    private void fetchProductLikes(Product product, boolean showRefesh) {
        if (!paginator.isStopped() && !paginator.isLoading()) {
            paginator.setLoading(true);
            if (showRefesh) {
                setRefreshing();
            }
            // Product likes are looked up by store id and product id.
            StorefrontApiHelper.getProductLikes(product.getStoreId(), product.getId(),
                    paginator.getPage() + 1);
        }
    }

    private void setRefreshing() {
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
    }

    @Subscribe
    public void onUsersReceived(UsersEvent event) {
        // Events for other stores or products on the shared bus are dropped by id, and loading
        // stays set for them. Only a list waiting for a page takes one, so a copy of the same list
        // further back, also listening while its views exist, leaves it to the screen that asked.
        if (isValid(event) && paginator.isLoading()) {
            paginator.setLoading(false);
            swipeRefreshLayout.setRefreshing(false);
            // On failure, loading is cleared but the page is unchanged, so the next loadUsers call
            // retries the same page.
            if (event.succeed()) {
                // After the increment, getPage() equals the page just received, and the empty
                // check below relies on that.
                paginator.incrementPage();
                ArrayList<User> users = event.getUsers();
                if (users.isEmpty()) {
                    paginator.stop();
                }
                // The label appears only for an empty first page. An empty later page only stops
                // paging and clears the label.
                setEmptyView(paginator.getPage() == 1 && event.getUsers().isEmpty());
                swipeRefreshLayout.setRefreshing(false);
                // Pull-to-refresh is turned off after any successful page.
                swipeRefreshLayout.setEnabled(false);
                adapter.addUsers(users);
            }
        }
    }

    private void setEmptyView(boolean isEmpty) {
        if (isEmpty) {
            adapter.setEmptyLabel(createEmptyViewHolder());
        } else {
            adapter.setEmptyLabel(null);
        }
    }

    /**
     * Compares the id of the store or product in the arguments with the event's parameter; with no
     * arguments, or a null object, the event is rejected.
     */
    private boolean isValid(UsersEvent event) {
        Bundle args = getArguments();
        boolean isValid = false;

        if (args != null) {
            if (args.containsKey(EXTRA_STORE)) {
                Store store = args.getParcelable(EXTRA_STORE);

                if (store != null && store.getId().equals(event.getParamater())) {
                    isValid = true;
                }
            } else if (args.containsKey(EXTRA_PRODUCT)) {
                Product product = args.getParcelable(EXTRA_PRODUCT);

                if (product != null && product.getId().equals(event.getParamater())) {
                    isValid = true;
                }
            }
        }

        return isValid;
    }

    @Override
    public void onUserClicked(User user) {
        // The profile screen gets "Store" or "Product" as the source and the matching id.
        Intent intent = ProfileActivity.createIntent(getActivity(), user, getSource(), getSourceId());
        startActivity(intent);
    }

    @Override
    public void onUserFollowClicked(User user) {
        if (UserManager.getInstance().hasUser()) {
            // The toggle is sent with "Store" or "Product" as its source.
            MyProfileManager.get().toggleFollowUser(getActivity(), user.getId(), getSource());
        } else {
            promptLogin(user);
        }
    }

    /**
     * Returns an empty string when neither key is in the arguments.
     */
    private String getSource() {
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(EXTRA_STORE)) {
                return "Store";
            } else if (args.containsKey(EXTRA_PRODUCT)){
                return "Product";
            }
        }
        return "";
    }

    /**
     * Returns null when neither key is in the arguments.
     */
    private String getSourceId() {
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(EXTRA_STORE)) {
                return ((Store) args.getParcelable(EXTRA_STORE)).getId();
            } else if (args.containsKey(EXTRA_PRODUCT)){
                return ((Product) args.getParcelable(EXTRA_PRODUCT)).getId();
            }
        }
        return null;
    }

    /**
     * The login is started from this fragment so that its result returns to onActivityResult,
     * which retries the follow.
     */
    private void promptLogin(final User user) {
        Intent loginIntent = LoginActivity.createLoginIntentFrom(getActivity(),
                LoginActivity.FROM_FOLLOW_USER);
        loginIntent.putExtra(USER, user);
        startActivityForResult(loginIntent, LoginActivity.REQUEST_LOGIN_FOR_FAVORITE);
        getActivity().overridePendingTransition(R.anim.in_slide_from_bottom, R.anim.out_scale_down);
    }
}
