/*
 * Shows a paged list of parcelable objects in a RecyclerView and lets the user check items, with a
 * separate per-query cache that takes over the list whenever a non-empty query is set. Subclasses
 * supply the fetching (fetchObjects, doQuery), row views, ids and page size, and report results
 * back through onObjectsLoaded and onQueryLoaded. onResume starts the first load, reaching the end
 * of the list loads the next page, and swipe-to-refresh reloads from page 1. Query text changes
 * wait out a typing delay before querying. Checked objects are kept by id and reported to the host
 * activity's Listener. When nested in a parent fragment, a header row opens a full search
 * activity, and the objects it returns are checked and moved to the top.
 */
package com.elletor.android.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.ui.adapter.StableIdAdapter;
import com.elletor.android.ui.listener.OnScrollReachedEndListener;
import com.elletor.android.ui.widget.ElletorTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * T must be Parcelable so the objects returned by the full search activity can be read with
 * getParcelableArrayListExtra. Duplicate detection in contains and indexOf relies on T's equals,
 * while checked state relies on getIdForObject.
 */
public abstract class SearchFragment<T extends Parcelable> extends Fragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Argument key read in onAttach as the starting query; a non-empty value makes the fragment
     * open in query mode.
     */
    public static final String INIT_QUERY = "INIT_QUERY";

    /**
     * Implemented by the host activity and called after every change to the checked set, with the
     * fragment's own checked table rather than a copy.
     */
    public interface Listener {
        <T extends Parcelable> void onCheckedChanged(SearchFragment<T> sender,
                                                     Hashtable<String, T> checked);
    }

    private static final String QUERY = "query";
    private static final String OBJECTS = "objects";
    private static final String QUERY_OBJECTS = "query_objects";
    private static final String CHECKED = "checked";
    /**
     * Request code sent by launchFullSearchActivity and matched in onActivityResult.
     */
    private static final int REQUEST_OBJECTS = 10;

    private Listener listener;

    /**
     * Null means nothing has loaded yet; onResume uses that to decide whether to fetch. Pages are
     * appended to it in onObjectsLoaded.
     */
    private ArrayList<T> objects;
    private String query;
    /**
     * Cache of query results keyed by the query string; it is rebuilt empty in onCreateView when
     * there is no saved state.
     */
    private Hashtable<String, QueryObjects<T>> queryObjects;
    /**
     * Checked objects keyed by getIdForObject, so two unequal instances with the same id count as
     * one checked item.
     */
    private Hashtable<String, T> checked = new Hashtable<String, T>();
    private RecyclerView recyclerView;
    private ElletorTextView emptyView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Becomes false once a page comes back shorter than getLimit, which stops loadObjects from
     * fetching more except on a full refresh.
     */
    private boolean shouldLoadMore = true;

    private SearchFragment<T>.Adapter adapter;

    public abstract Intent getFullSearchActivity();

    public abstract String getCollectionEmptyString();

    /**
     * Results are expected back through onObjectsLoaded. Until that call, the refresh spinner
     * stays on, and loadObjects will not start another page.
     */
    public abstract void fetchObjects(Context context, String query, int page,
                                      boolean fullRefresh);

    /**
     * Results are expected back through onQueryLoaded, using the same query string as the cache
     * key.
     */
    public abstract void doQuery(String query, int page, boolean fullRefresh);

    /**
     * The id keys the checked table and is also the adapter's stable id for item rows.
     */
    public abstract String getIdForObject(T object);

    /**
     * Receives the adapter position, which includes the header. The values 2 and 3 are taken by
     * the header and query-status rows in onCreateViewHolder.
     */
    public abstract int getViewType(int position);

    public abstract boolean shouldDisplayAddNew();

    public void onAddNewClick() {

    }

    /**
     * Decides whether onActivityResult applies the list returned by the full search activity.
     */
    public abstract boolean shouldHandleCheckedResult(ArrayList<T> objects);

    public abstract RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType);

    public abstract void bindViewHolder(RecyclerView.ViewHolder holder, T object, boolean isLast);

    /**
     * Page size, used as a divisor for page numbers and for the shouldLoadMore checks, so it must
     * be non-zero.
     */
    public abstract int getLimit();

    /**
     * The header row appears only when nested in a parent fragment; its presence shifts every item
     * position by one.
     */
    public boolean shouldDisplayFakeSearch() {
        return getParentFragment() != null;
    }

    /**
     * Called together with destroyQueryCache in onCreateView so that a fresh view always starts
     * with an empty cache.
     */
    public void ensureQueryCache() {
        if (queryObjects == null) {
            queryObjects = new Hashtable<String, QueryObjects<T>>();
        }
    }

    public void destroyQueryCache() {
        queryObjects = null;
    }

    public boolean hasCachedQueriedObjects(String query) {
        return queryObjects != null && queryObjects.containsKey(query);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Expects queryObjects to be non-null whenever query is non-null.
     */
    private QueryObjects<T> getCachedQueriedObjects(String query) {
        return query == null ? null : queryObjects.get(query);
    }

    public T getLastItem() {
        return objects != null && !objects.isEmpty() ? objects.get(objects.size() - 1) : null;
    }

    public T getLastQueryItem(String query) {
        QueryObjects<T> queryObjects = getCachedQueriedObjects(query);
        return queryObjects == null || queryObjects.getObjectCount() == 0 ? null :
                queryObjects.objects.get(queryObjects.objects.size() - 1);
    }

    public ArrayList<T> getObjects() {
        return objects;
    }

    public String getQuery() {
        return query;
    }


    /**
     * Returns 0 both for a query that has never been cached and for a cached query that found
     * nothing.
     */
    public int getSearchItemCount(String query) {
        int count;
        if (!hasCachedQueriedObjects(query)) {
            count = 0;
        } else {
            QueryObjects<T> queryObjects = getCachedQueriedObjects(query);
            count = queryObjects.getObjectCount();
        }
        return count;
    }

    /**
     * Delay in milliseconds between a text change and its query. A value of zero or less makes
     * maybeQueryObjects query at once.
     */
    public long getTypingTimeout() {
        return 500;
    }

    public void notifyCheckedChanged() {
        if (listener != null) {
            listener.onCheckedChanged(this, checked);
        }
    }

    //region defaults

    public boolean isSingleChoice() {
        // With single choice, setChecked clears all earlier checks before adding the new one.
        return true;
    }

    public boolean shouldSupportSorting() {
        return false;
    }

    public boolean shouldDisplayAddFab() {
        return false;
    }

    public boolean shouldShowOptionsMenu() {
        return false;
    }

    public void onFabAddClick() {
    }

    //endregion

    //region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ensureQueryCache();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is set only when the activity implements it; otherwise checked changes go
        // unreported.
        if (activity instanceof SearchFragment.Listener) {
            listener = (SearchFragment.Listener) activity;
        }
        Bundle data = getArguments();
        // getArguments() is dereferenced here, so the fragment must be created with an arguments
        // Bundle.
        query = data.getString(INIT_QUERY);
    }

    /**
     * Elevation applied in onChildDraw so the row being dragged draws above its neighbours.
     */
    private static final float STATE_IDLE_TRANSLATION_Z = 00.0f;
    private static final float STATE_DRAG_TRANSLATION_Z = 100.0f;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The instance is retained, so its fields outlive the view. When savedInstanceState is
        // non-null, the existing cache and checked table are kept; otherwise both are reset and
        // the initial checks are applied.
        setRetainInstance(true);
        setHasOptionsMenu(shouldShowOptionsMenu());
        Context context = inflater.getContext();
        if (savedInstanceState == null) {
            destroyQueryCache();
            ensureQueryCache();
            onLoadInitialCheckedObjects();
        }
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.darker_yellow));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadObjects();
            }
        });
        // The swipe layout's indicator serves as the loading display, so the layout's own spinner
        // stays hidden.
        rootView.findViewById(R.id.spinner).setVisibility(View.GONE);
        emptyView = (ElletorTextView) rootView.findViewById(R.id.txtEmpty);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // Adds the same side padding on top of any padding already set in the layout.
        int paddingSide = getResources().getDimensionPixelSize(R.dimen.default_list_padding_side);
        recyclerView.setPadding(
                recyclerView.getPaddingLeft() + paddingSide,
                recyclerView.getPaddingTop(),
                recyclerView.getPaddingRight() + paddingSide,
                recyclerView.getPaddingBottom()
        );
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
        // Reaching the end of the list triggers didReachEnd, which loads the next page in either
        // mode.
        recyclerView.addOnScrollListener(new OnScrollReachedEndListener(recyclerView, layoutManager) {
            @Override
            public void onReachedEnd() {
                didReachEnd();
            }
        });
        if (shouldSupportSorting()) {
            setupItemTouchHelper();
        }
        View btnAdd = rootView.findViewById(R.id.btnAdd);
        btnAdd.setVisibility(shouldDisplayAddFab() ? View.VISIBLE : View.GONE);
        btnAdd.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The bus registration covers only the resumed period, so events posted while paused do
        // not reach this fragment.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        // A missing list triggers the first load. Otherwise paging is re-armed when the size is a
        // whole number of pages: with a limit of 20, 40 objects gives true and 35 gives false.
        if (objects == null) {
            if (isQueryMode()) {
                queryObjects(query);
            } else {
                loadObjects(false);
            }
        } else {
            shouldLoadMore = objects.size() % getLimit() == 0;
        }
    }

    private void launchFullSearchActivity() {
        Intent intent = getFullSearchActivity();
        startActivityForResult(intent, REQUEST_OBJECTS);
    }

    /**
     * When nested, the request is started from the parent fragment instead of this one.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (getParentFragment() != null) {
            getParentFragment().startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Drops the list and re-enables paging. Because objects is now null, loadObjects fetches page
     * 1.
     */
    protected void invalidateObjects() {
        objects = null;
        adapter.notifyDataSetChanged();
        shouldLoadMore = true;
        loadObjects(false);
    }

    /**
     * In query mode a refresh fetches page 1 of the current query again. Otherwise fullRefresh
     * skips the loading guard, and onObjectsLoaded clears the old list.
     */
    protected void reloadObjects() {
        if (isQueryMode()) {
            queryObjects(query, true, false);
        } else {
            shouldLoadMore = true;
            loadObjects(true);
        }
    }

    /**
     * Loads the next page of either the query results or the plain list.
     */
    private void didReachEnd() {
        if (isQueryMode()) {
            queryObjects(query, false, true);
        } else {
            loadObjects(false);
        }
    }

    private void loadObjects(boolean fullRefresh) {
        // Because && binds tighter than ||, a full refresh always runs. Any other load needs both
        // no refresh in progress and more pages still available.
        if (fullRefresh || !swipeRefreshLayout.isRefreshing() && shouldLoadMore) {
            setSwipeRefreshLayoutRefreshing(true);
            emptyView.setVisibility(View.GONE);
            int page = 1;
            if (objects != null && !fullRefresh) {
                // The page number comes from the current size: with a limit of 20, 45 objects
                // gives 45 / 20 + 1 = 3.
                page = objects.size() / getLimit() + 1;
            }
            fetchObjects(getActivity(), query, page, fullRefresh);
        }
    }

    /**
     * Does nothing until the plain list exists. Otherwise it removes the object by equals from
     * that list and from every cached query list, then refreshes the rows and the empty text.
     */
    public void removeObject(T object) {
        if (objects != null) {
            int index = objects.indexOf(object);
            if (index != -1) {
                objects.remove(index);
            }
            if (queryObjects != null) {
                for (String key : queryObjects.keySet()) {
                    QueryObjects<T> queryObject = queryObjects.get(key);
                    int queryIndex = queryObject.objects == null ? -1 : queryObject.objects.indexOf(object);
                    if (queryIndex != -1) {
                        queryObject.objects.remove(object);
                    }
                }
            }
            notifyAdapterDataChanged();
            checkIfEmpty();
        }
    }

    /**
     * A new object goes to the top of the plain list, and an equal one is replaced in place.
     * Cached query lists only get the replacement, never an insertion.
     */
    public void insertObject(T object) {
        if (objects == null) {
            objects = new ArrayList<T>();
        }
        int index = objects.indexOf(object);
        if (index == -1) {
            objects.add(0, object);
        } else {
            objects.set(index, object);
        }
        if (queryObjects != null) {
            for (String key : queryObjects.keySet()) {
                QueryObjects<T> queryObject = queryObjects.get(key);
                if (queryObject.objects != null) {
                    int queryIndex = queryObject.objects.indexOf(object);
                    if (queryIndex != -1) {
                        queryObject.objects.set(queryIndex, object);
                    }
                }
            }
        }
        notifyAdapterDataChanged();
        checkIfEmpty();
    }

    /**
     * On success, results merge into the list, skipping objects already present, and a full
     * refresh clears the list first. On failure the list is left as it was and a snackbar is
     * shown. Both paths stop the spinner and redraw.
     */
    public void onObjectsLoaded(ArrayList<T> objects, boolean success, boolean fullRefresh) {
        if (success) {
            if (this.objects == null) {
                this.objects = new ArrayList<T>();
            }
            if (fullRefresh) {
                this.objects.clear();
            }
            if (objects != null) {
                for (T object : objects) {
                    if (!this.objects.contains(object)) {
                        this.objects.add(object);
                    }
                }
                // More pages are expected only when a full page came back: with a limit of 20, 20
                // results gives true and 13 gives false.
                shouldLoadMore = objects.size() == getLimit();
            }
            checkIfEmpty();
        } else {
            Snackbar.make(recyclerView, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
        }
        setSwipeRefreshLayoutRefreshing(false);
        notifyAdapterDataChanged();
    }

    /**
     * Posted to the view's queue, so callers need not be on the main thread when they change the
     * indicator.
     */
    public void setSwipeRefreshLayoutRefreshing(final boolean refreshing) {
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(refreshing);
            }
        });
    }

    /**
     * One query's result: its objects, whether it succeeded, whether it replaces the cached entry,
     * and whether more pages exist. Its parcel form holds the query string and the three flags.
     */
    public static class QueryObjects<T> implements Parcelable {
        public static final Creator<QueryObjects> CREATOR = new Creator<QueryObjects>() {
            @Override
            public QueryObjects createFromParcel(Parcel in) {
                return new QueryObjects<>(in);
            }

            @Override
            public QueryObjects[] newArray(int size) {
                return new QueryObjects[size];
            }
        };
        private String query;
        private ArrayList<T> objects;
        /**
         * False marks a failed query; the adapter then shows the error text in the status row.
         */
        private boolean success;
        /**
         * When true, onQueryLoaded replaces the cached entry instead of merging into it.
         */
        private boolean fullRefresh;
        private boolean shouldLoadMore;


        public QueryObjects(String query, ArrayList<T> objects,
                            boolean success, boolean fullRefresh, boolean shouldLoadMore) {
            this.query = query;
            this.objects = objects;
            this.success = success;
            this.fullRefresh = fullRefresh;
            this.shouldLoadMore = shouldLoadMore;
        }

        protected QueryObjects(Parcel in) {
            query = in.readString();
            success = in.readByte() != 0;
            fullRefresh = in.readByte() != 0;
            shouldLoadMore = in.readByte() != 0;
        }

        public void setShouldLoadMore(boolean shouldLoadMore) {
            this.shouldLoadMore = shouldLoadMore;
        }

        public int getObjectCount() {
            return objects != null ? objects.size() : 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(query);
            dest.writeByte((byte) (success ? 1 : 0));
            dest.writeByte((byte) (fullRefresh ? 1 : 0));
            dest.writeByte((byte) (shouldLoadMore ? 1 : 0));
        }
    }

    //endregion

    //region Query

    private void queryObjects(String query) {
        queryObjects(query, false, false);
    }

    /**
     * A plain request returns early if a successful result is already cached. A load-more works
     * out the next page from the cached size, for example 40 cached with a limit of 20 gives page
     * 3, and stops when the entry says no pages remain. A refresh always asks for page 1.
     */
    private void queryObjects(String query, boolean refresh, boolean loadMore) {
        if (!refresh &&
                !loadMore &&
                queryObjects.get(query) != null && queryObjects.get(query).success) {
            return;
        }
        int page = 1;
        if (!refresh) {
            if (queryObjects.get(query) != null && queryObjects.get(query).getObjectCount() > 0) {
                int currentSize = queryObjects.get(query).getObjectCount();
                page = currentSize / getLimit() + 1;
                //no more pages for this query
                if (!queryObjects.get(query).shouldLoadMore) {
                    return;
                }
            }
        }
        doQuery(query, page, refresh);
        // The spinner is shown only for later pages of the query currently on screen, since first
        // pages are shown through the status row.
        if (page > 1 && loadMore && this.query.equals(query)) {
            setSwipeRefreshLayoutRefreshing(true);
        }
        // The cache entry only appears in onQueryLoaded, so this redraw shows the status row in
        // its searching state.
        notifyAdapterDataChanged();
    }

    @Override
    public void onClick(View v) {
        // Any other view whose tag is a CompoundButton toggles that button, which then reaches
        // onCheckedChanged.
        if (v.getId() == R.id.fakeSearch) {
            launchFullSearchActivity();
        } else if (v.getId() == R.id.btnNew) {
            onAddNewClick();
        } else if (v.getId() == R.id.btnAdd) {
            onFabAddClick();
        } else {
            Object tag = v.getTag();
            if (tag != null && tag instanceof CompoundButton) {
                ((CompoundButton) tag).toggle();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each bound compound button must carry its row's T object as its tag for this cast to
        // hold.
        T object = (T) buttonView.getTag();
        setChecked(object, isChecked);
    }

    private void setChecked(T object, boolean isChecked) {
        // A null object, or one already in the requested state, returns early, so repeated calls
        // send no extra notifications.
        if (object == null || isChecked == isChecked(object)) {
            return;
        }
        String key = getIdForObject(object);
        if (isChecked) {
            // Each earlier check is removed, and its row is redrawn if it is in the visible list.
            // With the header shown, an old check at list index 4 redraws adapter position 5.
            if (isSingleChoice()) {
                ArrayList<? extends Parcelable> visibleObjects = getVisibleObjects();
                Iterator<T> iterator = checked.values().iterator();
                while (iterator.hasNext()) {
                    int index = visibleObjects.indexOf(iterator.next());
                    if (index != -1) {
                        adapter.notifyItemChanged(index + getHeaderCount());
                    }
                    iterator.remove();
                }
            }
            checked.put(key, object);
        } else {
            checked.remove(key);
        }
        notifyCheckedChanged();
    }

    /**
     * A full redraw is used so every visible checkbox reflects the cleared state.
     */
    public void clearChecked() {
        if (checked != null) {
            checked.clear();
        }
        notifyAdapterDataChanged();
        notifyCheckedChanged();
    }

    /**
     * Replaces the checked set with the given objects and moves each one to the top. Each is
     * inserted at index 0 in turn, so [A, B, C] ends up as C, B, A. An equal object already in the
     * list keeps its list instance.
     */
    public void setCheckedOnTop(ArrayList<T> objects) {
        checked.clear();
        for (T object : objects) {
            if (object != null) {
                checked.put(getIdForObject(object), object);
                if (this.objects == null) {
                    this.objects = new ArrayList<T>();
                }
                int index = this.objects.indexOf(object);
                if (index != -1) {
                    T cachedObject = this.objects.remove(index);
                    this.objects.add(0, cachedObject);
                } else {
                    this.objects.add(0, object);
                }
            }
        }
        notifyAdapterDataChanged();
        recyclerView.scrollToPosition(0);
        notifyCheckedChanged();
        checkIfEmpty();
    }

    /**
     * Checks by id, not by equals.
     */
    protected boolean isChecked(T object) {
        boolean result = false;
        if (object != null) {
            String id = getIdForObject(object);
            if (checked != null && checked.containsKey(id)) {
                result = true;
            }
        }
        return result;
    }

    public Hashtable<String, T> getChecked() {
        return checked;
    }

    /**
     * Runs from onCreateView only when there is no saved state, checking whatever
     * getInitialCheckedObjects returns.
     */
    public void onLoadInitialCheckedObjects() {
        ArrayList<T> objects = getInitialCheckedObjects();
        if (objects != null && !objects.isEmpty()) {
            for (T object : objects) {
                setChecked(object, true);
            }
        }
    }

    protected ArrayList<T> getInitialCheckedObjects() {
        return null;
    }

    //endregion

    //region Adapter

    boolean isQueryMode() {
        // Query mode means a non-empty query; a null or empty query shows the plain list.
        return !TextUtils.isEmpty(query);
    }

    /**
     * In query mode the status row replaces the items when there is no cached result, the query
     * failed, or it found nothing.
     */
    boolean shouldDisplayQuery() {
        boolean result;
        if (!isQueryMode()) {
            result = false;
        } else {
            ArrayList<T> objects = getVisibleObjects();
            if (objects == null) {
                result = true;
            } else {
                QueryObjects<T> queryObjects = getCachedQueriedObjects(query);
                result = queryObjects == null || !queryObjects.success || queryObjects.getObjectCount() == 0;
            }
        }
        return result;
    }

    /**
     * In query mode this returns null until a result for the current query is cached.
     */
    private ArrayList<T> getVisibleObjects() {
        ArrayList<T> result = null;
        if (!isQueryMode()) {
            result = objects;
        } else if (hasCachedQueriedObjects(query)) {
            result = getCachedQueriedObjects(query).objects;
        }
        return result;
    }

    private int getHeaderCount() {
        return shouldDisplayFakeSearch() ? 1 : 0;
    }

    /**
     * The adapter is null after onDetach, so only the onAdapterDataChanged hook runs then.
     */
    private void notifyAdapterDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        onAdapterDataChanged();
    }

    public void onAdapterDataChanged() {

    }

    /**
     * Positions include the optional header row at 0. Item positions are shifted by getHeaderCount
     * before indexing the visible list.
     */
    class Adapter extends StableIdAdapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            return viewType == HeaderSearchViewHolder.VIEW_TYPE
                    ? new HeaderSearchViewHolder(parent) :
                    viewType == QuerySearchViewHolder.VIEW_TYPE
                            ? new QuerySearchViewHolder(parent)
                            : SearchFragment.this.createViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Listeners are set on every bind, so the header row always points at this fragment.
            if (holder instanceof HeaderSearchViewHolder) {
                HeaderSearchViewHolder headerSearchViewHolder = (HeaderSearchViewHolder) holder;
                headerSearchViewHolder.fakeSearch.setOnClickListener(SearchFragment.this);
                headerSearchViewHolder.btnNew.setOnClickListener(SearchFragment.this);
                headerSearchViewHolder.btnNew.setVisibility(shouldDisplayAddNew() ? View.VISIBLE : View.GONE);
            } else if (holder instanceof QuerySearchViewHolder) {
                QuerySearchViewHolder querySearchViewHolder = (QuerySearchViewHolder) holder;
                // The text depends on the cache entry: none gives the searching text, a successful
                // empty result gives the no-results text with the query, a failure gives the error
                // text, and anything else clears it.
                QueryObjects<T> queryObjects = getCachedQueriedObjects(query);
                if (queryObjects == null) {
                    querySearchViewHolder.emptyView.setText(R.string.merchant_searching);
                } else if (queryObjects.success && queryObjects.getObjectCount() == 0) {
                    querySearchViewHolder.emptyView.setText(
                            getString(R.string.merchant_search_no_results, query));
                } else if (!queryObjects.success) {
                    querySearchViewHolder.emptyView.setText(R.string.error_something_went_wrong);
                } else {
                    querySearchViewHolder.emptyView.setText(null);
                }
            } else {
                ArrayList<T> objects = getVisibleObjects();
                int offsetPosition = position - getHeaderCount();
                // Positions past the end of the visible list are bound as invisible rows rather
                // than read from the list.
                if (objects != null && offsetPosition < objects.size()) {
                    holder.itemView.setVisibility(View.VISIBLE);
                    T object = objects.get(offsetPosition);
                    boolean isLast = offsetPosition == objects.size() - 1;
                    SearchFragment.this.bindViewHolder(holder, object, isLast);
                } else {
                    holder.itemView.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Query mode counts at least 1 so the status row always exists. With the header shown,
            // an uncached query gives 1 + 1 = 2, and a plain list of 30 objects gives 31.
            int count = isQueryMode() ? Math.max(1, getSearchItemCount(query))
                    : objects != null ? objects.size() : 0;
            return count + getHeaderCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Once the status row is due, every position after the header reports the status type;
            // only the plain item case asks the subclass.
            return position == 0 && shouldDisplayFakeSearch()
                    ? HeaderSearchViewHolder.VIEW_TYPE
                    : shouldDisplayQuery()
                    ? QuerySearchViewHolder.VIEW_TYPE :
                    getViewType(position);
        }

        /**
         * Stable ids for StableIdAdapter: the header and status rows use their class names, and
         * items use getIdForObject.
         */
        @Override
        public String getId(int position) {
            String result;
            if (position == 0 && shouldDisplayFakeSearch()) {
                result = HeaderSearchViewHolder.class.getSimpleName();
            } else if (shouldDisplayQuery()) {
                result = QuerySearchViewHolder.class.getSimpleName();
            } else {
                int offsetPosition = position - getHeaderCount();
                T object = getVisibleObjects().get(offsetPosition);
                result = object == null ? "INVALID" : getIdForObject(object);
            }
            return result;
        }

    }

    private void setupItemTouchHelper() {
        // Rows can be dragged up or down to reorder; the swipe direction flags are 0, so swiping
        // is off.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                0) {
            private int oldPosition;
            private T object;
            private boolean isDragging = false;

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                // Only rows of the same view type can swap, which keeps the header and status rows
                // fixed.
                if (source.getItemViewType() != target.getItemViewType()) {
                    return false;
                }
                int from = source.getAdapterPosition();
                int to = target.getAdapterPosition();
                if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
                    return false;
                }
                move(from, to);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // When a drag starts, the fragment records the row's index in the plain list,
                // after removing the header offset, along with the object at that index.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    oldPosition = viewHolder.getAdapterPosition() - getHeaderCount();
                    if (oldPosition > -1 && objects.size() > oldPosition) {
                        object = objects.get(oldPosition);
                        isDragging = true;
                    }
                } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                    // When the drag ends, the object's final index is found by indexOf and
                    // reported once through onItemMoved, then the drag state is reset.
                    int newPosition = objects.indexOf(object);
                    if (object != null) {
                        onItemMoved(recyclerView.getContext(), object, oldPosition, newPosition);
                    }
                    oldPosition = -1;
                    object = null;
                    isDragging = false;
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
                                    boolean isCurrentlyActive) {
                // The dragged row is lifted for the whole drag, and every row is dropped back when
                // the fragment is not dragging.
                float z = isDragging ? STATE_DRAG_TRANSLATION_Z : STATE_IDLE_TRANSLATION_Z;
                ViewCompat.setTranslationZ(viewHolder.itemView, z);
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        });
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private void move(int from, int to) {
        int numberOfHeaders = getHeaderCount();
        from -= numberOfHeaders;
        to -= numberOfHeaders;
        // Adjacent swaps during a drag add up to the move. The notify call adds the header offset
        // back to get adapter positions.
        Collections.swap(objects, from, to);
        // With the header shown, moving from adapter position 3 to 4 swaps list indices 2 and 3
        // and notifies a move from 3 to 4.
        adapter.notifyItemMoved(from + numberOfHeaders, to + numberOfHeaders);
    }

    /**
     * Hook called once per finished drag with the old and new indices in the plain list.
     */
    public void onItemMoved(Context context, T object, int oldPosition, int newPosition) {

    }

    //endregion

    @Override
    public void onDetach() {
        // Clearing the adapter here is why notifyAdapterDataChanged checks it for null.
        super.onDetach();
        listener = null;
        adapter = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_OBJECTS && resultCode == Activity.RESULT_OK) {
            // The full search activity returns its objects as a parcelable list under the "RESULT"
            // extra.
            ArrayList<T> data_objects = data.getParcelableArrayListExtra("RESULT");
            if (shouldHandleCheckedResult(data_objects)) {
                setCheckedOnTop(data_objects);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    static class HeaderSearchViewHolder extends RecyclerView.ViewHolder {
        static final int VIEW_TYPE = 2;
        View fakeSearch;
        View btnNew;

        public HeaderSearchViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_row_inbox_picker_header, parent, false));
            fakeSearch = itemView.findViewById(R.id.fakeSearch);
            btnNew = itemView.findViewById(R.id.btnNew);
        }
    }

    static class QuerySearchViewHolder extends RecyclerView.ViewHolder {
        static final int VIEW_TYPE = 3;
        TextView emptyView;

        public QuerySearchViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_search_query, parent, false));
            emptyView = (TextView) itemView.findViewById(R.id.txtEmpty);
        }
    }

    /**
     * The empty message appears only outside query mode, once a load has produced an empty list
     * and a non-empty message exists. Query mode uses the status row instead.
     */
    private void checkIfEmpty() {
        String emptyString = getCollectionEmptyString();
        if (!isQueryMode() && objects != null && objects.size() == 0 && !TextUtils.isEmpty(emptyString)) {
            emptyView.setText(emptyString);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * The query is stored at once so the adapter switches mode straight away, while the fetch
     * waits for the typing delay.
     */
    public void onQueryTextChange(String s) {
        query = s;
        notifyAdapterDataChanged();
        maybeQueryObjects(s);
    }

    public void maybeQueryObjects(final String maybeQuery) {
        if (getTypingTimeout() > 0) {
            // Each text change schedules its own check. Typing "ab" then "abc" within the delay
            // means the first check sees a different query and does nothing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (maybeQuery.equals(query)) {
                        queryObjects(maybeQuery);
                    }
                }
            }, getTypingTimeout());
        } else {
            queryObjects(maybeQuery);
        }
    }

    public void onQueryLoaded(String query, ArrayList<T> objects,
                              boolean success, boolean fullRefresh, boolean shouldLoadMore) {
        QueryObjects<T> queryObject = new QueryObjects<T>(query, objects, success, fullRefresh, shouldLoadMore);
        onQueryLoaded(queryObject);
    }

    /**
     * A first result or a full refresh replaces the cached entry, with paging set from its total
     * size. Later pages merge in, skipping duplicates, and paging is set from the new page size:
     * with a limit of 20, a page of 20 gives true and 7 gives false.
     */
    private void onQueryLoaded(QueryObjects<T> queryObject) {
        if (!queryObjects.containsKey(queryObject.query)
                || queryObject.fullRefresh) {
            if (queryObject.objects != null) {
                queryObject.setShouldLoadMore(queryObject.getObjectCount() % getLimit() == 0);
            }
            queryObjects.put(queryObject.query, queryObject);
        } else if (queryObjects.get(queryObject.query).objects != null && queryObject.objects != null) {
            for (T object : queryObject.objects) {
                if (!queryObjects.get(queryObject.query).objects.contains(object)) {
                    queryObjects.get(queryObject.query).objects.add(object);
                }
            }
            boolean shouldLoadMore = queryObject.objects.size() % getLimit() == 0;
            queryObjects.get(queryObject.query).setShouldLoadMore(shouldLoadMore);
        }
        // Results for a query that is no longer current are only cached; the rows and spinner
        // change only for the current query.
        if (TextUtils.equals(queryObject.query, query)) {
            notifyAdapterDataChanged();
            if (swipeRefreshLayout.isRefreshing()) {
                setSwipeRefreshLayoutRefreshing(false);
            }
        }
    }
}
