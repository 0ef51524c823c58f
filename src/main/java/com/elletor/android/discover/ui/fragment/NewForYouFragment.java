/*
 * Shows feed cards from NewForYouManager in a vertical list. Pull-to-refresh loads newer cards,
 * and scrolling near the end loads older ones. Requests go through the manager singleton, and
 * results arrive as NewForYouEvent on the Otto bus while the fragment is resumed. onCardsReceived
 * passes them to the adapter with isNewer, stops the refresh indicator and toggles the empty view.
 * Because the instance is retained and onCreateView builds an adapter only when none exists,
 * loaded cards survive view recreation. A click opens a store or product, or parses a link Uri to
 * do the same.
 */
package com.elletor.android.discover.ui.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.event.NewForYouEvent;
import com.elletor.android.discover.NewForYouManager;
import com.elletor.android.discover.model.FeedCardItem;
import com.elletor.android.discover.ui.adapter.NewForYouAdapter;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Product;
import com.elletor.android.model.Store;
import com.elletor.android.storefronts.ProductsExplorerActivity;
import com.elletor.android.storefronts.StorefrontActivity;
import com.elletor.android.ui.listener.OnScrollReachedEndListener;
import com.elletor.android.ui.view.DividerItemDecoration;
import com.elletor.android.ui.widget.ElletorAlertDialog;
import com.elletor.android.util.AppUtil;
import com.elletor.android.util.BitmapUtil;

import java.util.List;

import retrofit.RetrofitError;

/**
 * Shows the feed cards loaded by {@link NewForYouManager}.
 */
public class NewForYouFragment extends Fragment
        implements NewForYouAdapter.OnFeedItemClickedListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private NewForYouAdapter adapter;
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained instance keeps its fields across configuration changes, so the adapter and
        // its cards carry over while the views are inflated again.
        setRetainInstance(true);
        View rootView = inflater.inflate(R.layout.fragment_feed, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.elletor_yellow));

        // The action bar height attribute is resolved to a resource and used as a negative start
        // offset, so the refresh indicator slides in from above the top edge down to the drawer
        // padding.
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true);
        swipeRefreshLayout.setProgressViewOffset(false,
                -getResources().getDimensionPixelSize(typedValue.resourceId),
                getResources().getDimensionPixelOffset(R.dimen.drawer_padding_top));

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getNewerCards();
            }
        });


        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity());

        dividerItemDecoration.setLeftPadding(
                getResources().getDimensionPixelSize(R.dimen.feed_left_padding));
        recyclerView.addItemDecoration(dividerItemDecoration);

        // The retained adapter is reused; creating a new one here would drop the cards already
        // loaded.
        if (adapter == null) {
            adapter = new NewForYouAdapter(this);
        }
        // Older cards are requested from the manager directly rather than through a helper, so the
        // refresh indicator is not shown for them.
        OnScrollReachedEndListener scrollReachedEndListener =
                new OnScrollReachedEndListener(recyclerView, layoutManager) {

                    @Override
                    public void onReachedEnd() {
                        NewForYouManager.getInstance().getOlderCards(getActivity());
                    }
                };
        // The listener's visible threshold is set to 2 before it is attached.
        scrollReachedEndListener.setVisibleThreshold(2);
        recyclerView.addOnScrollListener(scrollReachedEndListener);
        recyclerView.setAdapter(adapter);


        emptyView = rootView.findViewById(R.id.emptyView);

        return rootView;
    }

    /**
     * getCards and getNewerCards both show the indicator before the request; onCardsReceived hides
     * it again.
     */
    private void getCards() {
        swipeRefreshLayout.setRefreshing(true);
        NewForYouManager.getInstance().getCards(getActivity());
    }

    private void getNewerCards() {
        swipeRefreshLayout.setRefreshing(true);
        NewForYouManager.getInstance().getNewerCards(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);

        // The list reloads from scratch when nothing is loaded or the manager reports itself
        // invalidated; clearing first keeps stale cards from mixing with the new ones.
        if (adapter.getItemCount() == 0 || NewForYouManager.getInstance().isInvalidated()) {
            adapter.clear();
            getCards();
        }

        // Without a user, the empty view is shown and the indicator stopped, even if getCards
        // above has just started it.
        if (!UserManager.getInstance().hasUser()) {
            setEmpty(true);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Events sent while paused are not delivered; onResume reloads only when the list is empty
        // or invalidated.
        BusProvider.getInstance().unregister(this);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onCardsReceived(NewForYouEvent event) {
        // The indicator stops for every answer, successful or not.
        swipeRefreshLayout.setRefreshing(false);

        if (event.isSuccess()) {
            adapter.addCard(event.getNewCards(), event.isNewer());
        } else {
            // Network failures get the no-connection snackbar; any other error gets a generic
            // message.
            if (event.getError().getKind() == RetrofitError.Kind.NETWORK) {
                LogHelper.logNoConnectionSnackbar(swipeRefreshLayout);
            } else {
                Snackbar.make(recyclerView, R.string.error_something_went_wrong,
                              Snackbar.LENGTH_LONG).show();
            }
        }
        // Emptiness follows the adapter count after the update, so a failed request keeps any
        // cards already shown.
        setEmpty(adapter.getItemCount() == 0);
    }

    private void setEmpty(boolean isEmpty) {
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(!isEmpty ? View.VISIBLE : View.GONE);
        // The background bitmap is decoded from resources each time the empty state is shown.
        if (isEmpty) {
            emptyView.setBackgroundDrawable(new BitmapDrawable(getResources(),
                BitmapUtil.shrinkFullscreenBitmapFromResource(getActivity(), R.drawable.empty_activity)));
        }
    }

    @Override
    public void onFeedItemClicked(Object object) {
        // Null is ignored, and types are checked in order as Store, Product, then Uri; any other
        // type does nothing.
        if (object != null) {
            if (object instanceof Store) {
                launchStore((Store) object);
            } else if (object instanceof Product) {
                launchProduct((Product) object);
            } else if (object instanceof Uri) {
                // The id after each segment name is read by position. Example: path segments
                // store, abc, product, xyz give store id abc and product id xyz.
                int match = FeedCardItem.URIMatcher.match((Uri) object);

                List<String> pathSegments = ((Uri) object).getPathSegments();

                switch (match) {
                    case 12: // product link
                        String productId = pathSegments.get(pathSegments.indexOf("product") + 1);
                        String productStoreId = pathSegments.get(pathSegments.indexOf("store") + 1);
                        launchProduct(productStoreId, productId);
                        break;
                    case 11: // store link
                        String storeId = pathSegments.get(pathSegments.indexOf("store") + 1);
                        launchStore(storeId);
                        break;
                    // Any other link match shows an alert whose positive button opens the Play
                    // Store page for this app's own package.
                    default:
                        new ElletorAlertDialog.Builder(getActivity())
                                .setTitle(
                                        getResources().getString(R.string.error_alert_title))
                                .setMessage(getResources().getString(
                                        R.string.error_alert_action_not_supported))
                                .setPositiveButton(
                                        getResources().getString(R.string.action_go_play_store),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                final String appPackageName =
                                                        getActivity().getApplication()
                                                                .getPackageName();

                                                AppUtil.launchPlayStore(getActivity(),
                                                                        appPackageName);

                                                dialog.dismiss();
                                            }
                                        })
                                .setNegativeButton(
                                        getResources().getString(R.string.action_cancel), null)
                                .show();
                }
            }
        }
    }

    /**
     * Delegates to the id-based overload, so tracking and the intent are built in one place.
     */
    private void launchProduct(Product product) {
        launchProduct(product.getStoreId(), product.getId());
    }

    private void launchProduct(String storeId, String productId) {
        MixpanelHelper.track(getActivity(), "Activity: Open Product",
                             MixpanelHelper.getProductParam(productId, storeId));
        Intent intent = ProductsExplorerActivity.createInstance(getActivity(), storeId, productId);
        startActivity(intent);
    }

    /**
     * Delegates to the id-based overload, which both the Store and Uri cases reach.
     */
    private void launchStore(Store store) {
        launchStore(store.getId());
    }

    private void launchStore(String storeId) {
        MixpanelHelper.track(getActivity(), "Activity: Open Store",
                             MixpanelHelper.createJson("Store ID", storeId));
        Intent intent = StorefrontActivity.createInstance(getActivity(), storeId);
        startActivity(intent);
    }
}
