/*
 * Shows the user's carts in a grid RecyclerView with pull-to-refresh and an empty-state panel.
 * Loading is started through CartManager, and results come back as a CartListEvent through the
 * Otto bus, which this fragment listens to only between onResume and onPause. Each result replaces
 * the adapter's carts and then the empty panel is shown or hidden by the adapter's row count. The
 * hosting activity must implement CartsAdapter.Listener, which is handed to the adapter.
 */
package com.elletor.android.consumer.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.event.CartListEvent;
import com.elletor.android.consumer.manager.CartManager;
import com.elletor.android.consumer.ui.adapter.CartsAdapter;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.ui.view.DividerItemDecoration;

import java.util.ArrayList;

public class CartsFragment extends Fragment {

    private CartsAdapter.Listener listener;
    private SwipeRefreshLayout swipeRefreshLayout;
    private CartsAdapter adapter;
    private TextView emptyMainText;
    private TextView emptySubText;
    private View emptyView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails fast at attach time, so a wrong host activity crashes here instead of
            // at the first cart click.
            listener = (CartsAdapter.Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CartListAdapter.Listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;

        // The adapter is told of the detach and dropped together with the listener it was given.
        if (adapter != null) {
            adapter.onDetach();
            adapter = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_base_recycler, container, false);
        emptyMainText = (TextView) rootView.findViewById(R.id.mainText);
        emptySubText = (TextView) rootView.findViewById(R.id.subText);

        ImageView imgIcon = (ImageView) rootView.findViewById(R.id.imgIcon);
        imgIcon.setImageResource(R.drawable.shopping_bag_empty_state);

        emptyView = rootView.findViewById(R.id.emptyView);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setProgressViewOffset(false, 0, getResources().getDimensionPixelOffset(R.dimen.drawer_padding_top));
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.elletor_yellow));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        int padding = getResources().getDimensionPixelSize(R.dimen.default_list_padding_side);

        // Side padding is added to what the layout already set, leaving top and bottom unchanged.
        recyclerView.setPadding(recyclerView.getPaddingLeft() + padding,
                recyclerView.getPaddingTop(), recyclerView.getPaddingRight() + padding,
                recyclerView.getPaddingBottom());
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.cart_list_column)));

        // Uses the listener set in onAttach, which runs before onCreateView.
        adapter = new CartsAdapter(listener);
        recyclerView.setAdapter(adapter);

        // Hidden until the first result arrives, so the empty panel does not flash while loading.
        emptyView.setVisibility(View.GONE);

        refresh();

        return rootView;
    }

    private void refresh() {
        // Shows the spinner and asks CartManager for the list with true as the second argument;
        // onResume passes false and shows no spinner.
        swipeRefreshLayout.setRefreshing(true);
        CartManager.getInstance().getCartList(getActivity(), true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed; events posted while paused do not reach this fragment.
        BusProvider.getInstance().register(this);

        // reload locale settings
        LocaleManager.getInstance().load(getActivity());

        CartManager.getInstance().getCartList(getActivity(), false);
    }

    @Override
    public void onPause() {
        super.onPause();

        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onCartUpdated(CartListEvent event) {
        // Stops the spinner for every result, whether it came from refresh or onResume.
        swipeRefreshLayout.setRefreshing(false);

        if (event.isSuccess()) {
            adapter.setCarts(event.getCartList());
        } else {
            // A failed load clears the list so old carts are not left showing next to the error.
            adapter.setCarts(new ArrayList<>());

            // The Snackbar is anchored to the refresh layout, so it needs that view and its
            // context.
            if (swipeRefreshLayout != null && swipeRefreshLayout.getContext() != null) {
                Snackbar.make(swipeRefreshLayout, R.string.error_something_went_wrong, Snackbar.LENGTH_LONG).show();
            }
        }

        setupEmpty();
    }

    private void setupEmpty() {
        // Runs after setCarts so the count reflects the new list.
        if (adapter.getItemCount() == 0) {
            emptyMainText.setText(getString(R.string.label_empty_cart));
            emptySubText.setText(getString(R.string.label_empty_cart_subtitle));
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }
}
