/*
 * Shows a searchable list of Parcelable items in a RecyclerView, with pull-to-refresh, an
 * empty-state text and an add button. Subclasses load and search the data and bind rows, then push
 * results back through onDataLoaded, onDataLoadError and onQueryDone. The full list is held in
 * data. While a query is set, the adapter shows the cached result list stored in queryMap under
 * the lowercased query. The CRUD methods change only data, notifying the adapter by position or,
 * in query mode, as a whole. Whenever a list is present the adapter adds one invisible trailing
 * row as bottom spacing.
 */
package com.elletor.android.merchant.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.util.SimpleArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.ui.widget.ElletorTextView;

import java.util.ArrayList;

/**
 * The arguments bundle must hold the STORE_ID entry before the fragment attaches, because onAttach
 * reads it unconditionally.
 */
public abstract class ItemsFragment<T extends Parcelable> extends Fragment {

    /** States. */
    static final String STORE_ID = "STORE_ID";

    /** Views. */
    private RecyclerView recyclerView;
    private ElletorTextView empty;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View fabAdd;

    /** Data. */
    private String storeId;
    /**
     * Null means not loaded yet: onResume starts the first load, and checkIfEmpty hides both the
     * list and the empty text.
     */
    private ArrayList<T> data;
    /**
     * Query results keyed by lowercased query; this class never removes entries, so returning to
     * an earlier query shows its cached list until a new result replaces it.
     */
    private SimpleArrayMap<String, ArrayList<T>> queryMap = new SimpleArrayMap<>();
    private Adapter adapter;
    /**
     * Null outside query mode; otherwise the lowercased query, with empty input mapped to null by
     * submitQuery.
     */
    private String query;


    /** Methods. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The retained instance keeps data, queryMap and query across configuration changes, so
        // onResume finds data set and skips the reload.
        setRetainInstance(true);

        Context context = inflater.getContext();
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_basic_crud_collection, container, false);

        // Setup swipe refresh
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.darker_yellow));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Pull-to-refresh passes true, while the first load from onResume passes false.
                loadData(true);
            }
        });

        // Setup spinner
        View spinner = rootView.findViewById(R.id.spinner);
        spinner.setVisibility(View.GONE);

        // Setup text for empty collection
        empty = (ElletorTextView)rootView.findViewById(R.id.txtEmpty);
        empty.setVisibility(View.GONE);

        // Setup add button
        fabAdd = rootView.findViewById(R.id.btnAdd);
        fabAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onFabAddClick(v);
            }
        });

        //
        // Setup RV
        //

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        // The side padding is added to the layout's existing left and right padding rather than
        // replacing it.
        int dimen = getResources().getDimensionPixelSize(R.dimen.default_list_padding_side);
        recyclerView.setPadding(recyclerView.getPaddingLeft() + dimen, recyclerView.getPaddingTop(),
                recyclerView.getPaddingRight() + dimen, recyclerView.getPaddingBottom());

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new Adapter();
        recyclerView.setAdapter(adapter);

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Registration here is paired with unregistering in onPause, so bus events only arrive
        // while resumed.
        if (isUsingBus()) {
            BusProvider.getInstance().register(this);
        }

        // Load data for the first time
        if (data == null) {
            // The spinner is posted before loadData runs, so even a synchronous onDataLoaded posts
            // its "false" afterwards and the spinner ends hidden.
            setRefreshing(true);
            loadData(false);
        }

        adapter.notifyDataSetChanged();

        // A query kept across retention is run again so its cached result is refreshed.
        if (query != null) {
            doQuery(query);
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        if (isUsingBus()) {
            BusProvider.getInstance().unregister(this);
        }
    }


    /*
     * Getters
     */

    public String getStoreId() {
        return storeId;
    }


    /*
     * Setters
     */

    public void setFabVisible(boolean visible) {
        // fabAdd is set in onCreateView, so this must not be called before the view exists.
        fabAdd.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    public void onDataLoadError() {
        // The Snackbar needs an attached activity; checkIfEmpty guards itself with isAdded.
        if (getActivity() != null) {
            Snackbar.make(recyclerView, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
        }
        checkIfEmpty();
        setRefreshing(false);
    }

    public ArrayList<T> getData() {
        return data;
    }

    public void onDataLoaded(ArrayList<T> data) {
        // The list is stored by reference, so later CRUD calls change the same ArrayList the
        // caller passed in.
        this.data = data;
        adapter.notifyDataSetChanged();

        checkIfEmpty();
        setRefreshing(false);
    }

    private void setRefreshing(final boolean refreshing) {
        // Posting defers the change to the view's message queue on the UI thread instead of
        // applying it immediately.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(refreshing);
            }
        });
    }

    /**
     * The three states are: not loaded (nothing shown), loaded but empty (empty text), or at least
     * one item (list).
     */
    protected void checkIfEmpty() {
        if (isAdded()) {
            if (data == null) {
                empty.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
            } else if (data.size() < 1) {
                empty.setText(getEmptyText());
                empty.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                empty.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getArguments() must not be null here, or this throws.
        storeId = getArguments().getString(STORE_ID);
    }


    /*
     * CRUD
     */

    public void deleteObject(T object) {
        // indexOf uses T's equals, so a different instance equal to a stored one is found too.
        int index = data != null ? data.indexOf(object) : -1;
        if (index != -1) {
            data.remove(index);
            // In query mode the visible rows come from the cached query list, so a position in
            // data would not match the screen and a full refresh is used instead.
            if (isQueryMode()) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemRemoved(index);
            }
        }

        checkIfEmpty();
    }

    public int getIndexForObject(T object) {
        return data != null ? data.indexOf(object) : -1;
    }

    /**
     * An object equal to a stored one replaces it in place. Otherwise it is appended, but only
     * after data has loaded; before that it is dropped.
     */
    public void addOrUpdateObject(T object) {
        int index = getIndexForObject(object);
        if (index != -1) {
            updateObject(object, index);
        } else if (data != null) {
            appendObject(object);
        }

        checkIfEmpty();
    }

    /**
     * index must be a valid position in data.
     */
    public void updateObject(T object, int index) {
        data.set(index, object);
        adapter.notifyItemChanged(index);
    }

    public void appendObject(T object) {
        data.add(object);
        // getItemCount includes one trailing spacer row, so the new item is the one before it.
        if (isQueryMode()) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyItemInserted(data.size() - 1);
        }
    }


    public void prependObject(T object) {
        // The object goes to position 0, shifting every existing row down by one.
        data.add(0, object);
        if (isQueryMode()) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyItemInserted(0);
        }
    }


    /*
     * Search
     */

    private boolean isQueryMode() {
        return query != null;
    }


    public void submitQuery(final String query) {
        // Example: "Shoes" is stored as "shoes", and "" or null clears the query and leaves query
        // mode.
        this.query = TextUtils.isEmpty(query) ? null : query.toLowerCase();
        if (isQueryMode()) {
            doQuery(query);
            // Pull-to-refresh is disabled while searching and enabled again when the query is
            // cleared.
            swipeRefreshLayout.setEnabled(false);

        } else {
            swipeRefreshLayout.setEnabled(true);
            // Redraws from data again, since the adapter had been showing the query results.
            adapter.notifyDataSetChanged();
        }
    }


    public void onQueryDone(String query, ArrayList<T> result) {
        // Stale results are dropped. A result is kept only if it matches the current query
        // exactly, and it is lowercased before being compared against the lowercased stored query.
        String key = query != null ? query.toLowerCase() : null;
        // Example: with "shoes" stored, a late result for "Shoe" gives key "shoe", fails the
        // comparison and is ignored.
        if (isQueryMode() && TextUtils.equals(key, this.query)) {
            queryMap.put(key, result);
            adapter.notifyDataSetChanged();
        }
    }


    /*
     * Subclasses
     */

    public int getItemViewTypeForObject(T object){
        // The same value is returned for every object, so all data rows share one view type.
        return -1; // Support only one view type by default
    }

    /**
     * Checked in onResume and onPause to decide whether to register with the bus.
     */
    public abstract boolean isUsingBus();

    /**
     * The refresh spinner stops only when onDataLoaded or onDataLoadError is called.
     */
    public abstract void loadData(boolean forceLoad);

    /**
     * Shown by checkIfEmpty when the loaded list has no items.
     */
    public abstract String getEmptyText();

    public abstract void onFabAddClick(View view);

    /**
     * Called only for positions inside the active list, never for the spacer row.
     */
    public abstract void bindDataToViewHolder(RecyclerView.ViewHolder holder, T datum);

    /**
     * The spacer row asks for view type -1, the same as the default data type, so the holder made
     * for -1 must also work as the spacer.
     */
    public abstract RecyclerView.ViewHolder createViewHolderForType(ViewGroup parent, int viewType);

    /**
     * Results appear only when onQueryDone is called with a query equal, ignoring case, to the
     * current one.
     */
    public abstract void doQuery(String query);


    /*
     * Adapter
     */

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createViewHolderForType(parent, viewType);

        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ArrayList<T> activeItems = getActiveItems();

            // Position size() is the spacer row and falls to the else branch.
            if (activeItems != null && position < activeItems.size()) {
                holder.itemView.setVisibility(View.VISIBLE);
                bindDataToViewHolder(holder, activeItems.get(position));

            } else {
                // INVISIBLE keeps the row's height as bottom space. A recycled holder is made
                // visible again when rebound to data.
                holder.itemView.setVisibility(View.INVISIBLE);
            }
        }


        @Override
        public int getItemCount() {
            ArrayList<T> activeItems = getActiveItems();

            /* Add 1 more view holders for the bottom fixed space */
            return activeItems != null ? activeItems.size() + 1 : 0;
        }

        public int getItemViewType(int position){
            // The subclass's view type is returned, and positions are checked against the active
            // list.
            ArrayList<T> activeItems = getActiveItems();
            if ( (activeItems != null) && (position < activeItems.size())){
                return ItemsFragment.this.getItemViewTypeForObject(activeItems.get(position));
            }
            // The spacer row gets -1, the same as the default data type.
            return -1; // Support only one view type by default
        }


        private ArrayList<T> getActiveItems() {
            // queryMap.get returns null until onQueryDone stores a result for this query, so the
            // list shows no rows in the meantime.
            return isQueryMode() ? queryMap.get(query) : data;
        }
    }

}
