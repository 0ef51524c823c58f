/*
 * Shows a searchable, checkable list of strings in single or multiple choice and reports every
 * selection change to the host. onAttach reads the newInstance arguments, then onCreateView
 * overrides them with any saved state, builds the RecyclerView and adapter, and scrolls to the
 * first selected item. Without a search query the adapter shows the full list, where positions
 * equal item indices. While a query is set, it shows a list filtered off the main thread whose
 * entries carry their original index, so a click always selects by original index.
 * setSelectedIndex updates selectedIndex in single choice or the sorted selected list in multiple
 * choice, refreshes rows and the subtitle, then notifies the Listener.
 */
package com.elletor.android.ui.picker;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.ui.widget.ElletorCheckedTextView;

import java.util.ArrayList;
import java.util.Collections;

public class PickerFragment extends Fragment {

    /**
     * These keys are used for both the arguments Bundle and the saved state Bundle.
     */
    private final static String ITEMS = "items";
    /**
     * The key strings for the selected index, selected indices and shifted indices match the extra
     * keys in ElletorPickerActivity, so the Activity can pass its values straight through.
     */
    private final static String SELECTED_INDEX = "index";
    private final static String SELECTED_INDICES = "indices";
    private final static String SINGLE_CHOICE = "single_choice";
    private final static String QUERY = "query";
    private final static String SHIFTED_INDICES = "SHIFTED_INDICES";

    private ArrayList<String> items;
    /**
     * Only used in multiple choice, and null when no list was supplied, which isChecked and
     * updateSubtitle allow for.
     */
    private ArrayList<Integer> selected; // keep selected in ascending order
    /**
     * Holds the result of the latest filter whose query still matches; it is read only while a
     * query is set.
     */
    private ArrayList<FilterItem> filterItems;
    /**
     * -1 means no selection. In multiple choice it stays -1 because those arguments carry no
     * SELECTED_INDEX.
     */
    private int selectedIndex;
    private boolean singleChoice;
    private String query;
    private Listener listener;

    private RecyclerView recyclerView;
    private Adapter adapter;
    private TextView subtitle;

    public PickerFragment() {
        // onAttach sets it again from the arguments, with the same -1 default.
        selectedIndex = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is not called and the search action never appears.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_picker, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setBackgroundResource(R.color.white);

        subtitle = (TextView) rootView.findViewById(R.id.txtSubtitle);

        // The adapter must exist before state is restored, because restoring a query calls
        // filterItems, which uses the adapter.
        adapter = new Adapter();
        // restore state
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ITEMS)) {
                items = savedInstanceState.getStringArrayList(ITEMS);
            }

            if (savedInstanceState.containsKey(SELECTED_INDEX)) {
                selectedIndex = savedInstanceState.getInt(SELECTED_INDEX, -1);
            }

            if (savedInstanceState.containsKey(SELECTED_INDICES)) {
                selected = savedInstanceState.getIntegerArrayList(SELECTED_INDICES);
            }

            if (savedInstanceState.containsKey(SINGLE_CHOICE)) {
                singleChoice = savedInstanceState.getBoolean(SINGLE_CHOICE);
            }

            if (savedInstanceState.containsKey(QUERY)) {
                // Reapplies the saved query. A null query saved in onSaveInstanceState still
                // leaves the key present, so the full list is simply refreshed.
                filterItems(savedInstanceState.getString(QUERY));
            }
        }
        recyclerView.setAdapter(adapter);

        // scroll to item
        if (selectedIndex != -1) {
            recyclerView.scrollToPosition(selectedIndex);
        } else if (selected != null && selected.size() > 0) {
            Collections.sort(selected);
            recyclerView.scrollToPosition(selected.get(0));
        }

        updateSubtitle();

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        // onAttach runs before onCreateView, so these argument values are only the starting point
        // that saved state then overwrites.
        super.onAttach(activity);

        Bundle args = getArguments();
        items = args.getStringArrayList(ITEMS);
        selectedIndex = args.getInt(SELECTED_INDEX, -1);
        selected = args.getIntegerArrayList(SELECTED_INDICES);
        // Defaults to true because the single-choice factory never stores this flag.
        singleChoice = args.getBoolean(SINGLE_CHOICE, true);

        // The listener is optional; if the host does not implement it, selections are only shown,
        // not reported.
        if (activity instanceof Listener) {
            listener = (Listener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so selection callbacks do not reach an Activity that is gone.
        listener = null;
    }

    public static Fragment newInstance(ArrayList<String> items,
            ArrayList<Integer> shiftedIndices, int selectedIndex) {
        PickerFragment fragment = new PickerFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ITEMS, items);
        args.putInt(SELECTED_INDEX, selectedIndex);
        // Shifted indices are never copied into a field. isShifted reads them from the arguments
        // each time, and arguments are kept across recreation, which is why onSaveInstanceState
        // does not save them.
        args.putIntegerArrayList(SHIFTED_INDICES, shiftedIndices);
        fragment.setArguments(args);
        return fragment;
    }

    public static Fragment newInstance(ArrayList<String> items, int selectedIndex) {
        return newInstance(items, null, selectedIndex);
    }

    public static Fragment newInstance(ArrayList<String> items,
            ArrayList<Integer> shiftedIndices, ArrayList<Integer> selected) {
        PickerFragment fragment = new PickerFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ITEMS, items);
        args.putIntegerArrayList(SELECTED_INDICES, selected);
        args.putIntegerArrayList(SHIFTED_INDICES, shiftedIndices);
        args.putBoolean(SINGLE_CHOICE, false);
        fragment.setArguments(args);
        return fragment;
    }

    public static Fragment newInstance(ArrayList<String> items, ArrayList<Integer> selected) {
        return newInstance(items, null, selected);
    }

    /**
     * When scrollToItem is true, only the touched rows are refreshed, which relies on adapter
     * positions equalling item indices, as in the full list. False refreshes everything, which is
     * needed in query mode, where an original index is not an adapter position.
     */
    private void setSelectedIndex(int index, boolean scrollToItem) {
        if (singleChoice) {
            int oldSelectedIndex = selectedIndex;
            selectedIndex = index;
            if (scrollToItem) {
                adapter.notifyItemChanged(oldSelectedIndex);
                adapter.notifyItemChanged(selectedIndex);
            } else {
                adapter.notifyDataSetChanged();
            }
        } else {
            // found is an int position, so remove(found) removes by position rather than by value;
            // the index is toggled in or out.
            int found = selected.indexOf(index);
            if (found == -1) {
                // Adding and then sorting keeps the list ascending, for example [2, 7] plus 5
                // gives [2, 5, 7].
                selected.add(index);
                Collections.sort(selected);
            } else {
                selected.remove(found);
            }
            if (scrollToItem) {
                adapter.notifyItemChanged(index);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
        updateSubtitle();
        // In multiple choice the listener receives the fragment's own selected list.
        if (listener != null) {
            if (singleChoice) {
                listener.onSelectedIndex(selectedIndex);
            } else {
                listener.onSelectedIndices(selected);
            }
        }
    }

    private void updateSubtitle() {
        // Cleared first so that no selection leaves the subtitle blank.
        subtitle.setText(null);
        if (singleChoice && selectedIndex != -1) {
            subtitle.setText(items.get(selectedIndex));
        } else if (!singleChoice && selected != null) {
            StringBuilder builder = new StringBuilder();
            // Each item is followed by ", " and the last two characters are cut off, for example
            // selected [0, 2] of [A, B, C] builds "A, C, " and shows "A, C". An empty list leaves
            // the subtitle blank.
            for (int i : selected) {
                String item = items.get(i);
                builder.append(item);
                builder.append(", ");
            }
            String text = builder.toString();
            if (text.length() > 0) {
                subtitle.setText(text.substring(0, text.length() - 2));
            }
        }
    }

    private boolean isChecked(int index) {
        boolean checked = false;
        if (singleChoice) {
            if (index == selectedIndex) {
                checked = true;
            }
        } else {
            if (selected != null) {
                checked = selected.contains(index);
            }
        }
        return checked;
    }

    private boolean isShifted(int index) {
        boolean shiftedItem = false;
        // The shifted indices are looked up in the arguments on every bind, so no field needs
        // restoring.
        if (getArguments() != null) {
            ArrayList<Integer> shiftedIndices = getArguments().getIntegerArrayList(SHIFTED_INDICES);
            if (shiftedIndices != null) {
                if (shiftedIndices.contains(index)) {
                    shiftedItem = true;
                }
            }
        }
        return shiftedItem;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putStringArrayList(ITEMS, items);
        outState.putInt(SELECTED_INDEX, selectedIndex);
        outState.putIntegerArrayList(SELECTED_INDICES, selected);
        outState.putBoolean(SINGLE_CHOICE, singleChoice);
        // The query is saved so onCreateView can refilter and onCreateOptionsMenu can refill the
        // search box.
        outState.putString(QUERY, query);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Guards against inflating the menu when the fragment is not attached.
        if (isAdded()) {
            inflater.inflate(R.menu.search, menu);

            SearchView searchView = (SearchView) (menu.findItem(R.id.search)).getActionView();
            // Refills the box with a restored query and keeps the search view expanded whenever a
            // query exists.
            searchView.setQuery(query, false);
            searchView.setIconified(TextUtils.isEmpty(query));
            // Turns off the full-screen extract editor so the list stays visible while typing.
            searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    filterItems(s);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    filterItems(s);
                    return true;
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Returning false lets the SearchView carry out its normal close handling
                    // after the full list is restored.
                    filterItems(null);
                    return false;
                }
            });
        }
    }

    private void filterItems(String query) {
        // The field is set before the task starts, so onFilterDone can tell whether its result is
        // still current.
        this.query = query;
        // An empty or null query shows the full list at once. Otherwise the adapter keeps showing
        // the previous filter result, or nothing on a first query, until the task finishes.
        if (!TextUtils.isEmpty(query)) {
            new AsyncFilterItems(query).execute();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private boolean isQueryMode() {
        return !TextUtils.isEmpty(query);
    }

    private void onFilterDone(String filterQuery, ArrayList<FilterItem> items) {
        // Drops stale results. For example, typing "ab" starts tasks for "a" and "ab"; if "a"
        // finishes last, its result is ignored because the query is now "ab". A result that
        // arrives after the search was closed is also ignored.
        if (TextUtils.equals(query, filterQuery)) {
            // Halts any ongoing scroll before the row contents are swapped.
            recyclerView.stopScroll();
            filterItems = items;
            adapter.notifyDataSetChanged();
        }
    }

    public static interface Listener {
        void onSelectedIndex(int index);
        void onSelectedIndices(ArrayList<Integer> indices);
    }

    private class Adapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_picker,
                    viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            String title;
            int shift = 0;
            // In query mode the position indexes filterItems and the tag carries the original
            // index. The click passes false because that index is not this row's position, and no
            // shift is applied.
            if (isQueryMode()) {
                FilterItem item = filterItems.get(position);
                title = item.item;
                holder.title.setChecked(isChecked(item.originalIndex));

                holder.itemView.setTag(item.originalIndex);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = (int) v.getTag();
                        setSelectedIndex(index, false);
                    }
                });
            } else {
                title = items.get(position);
                holder.title.setChecked(isChecked(position));
                if(isShifted(position)){
                    // Indentation is applied only in the full list, where the position is the item
                    // index that isShifted expects.
                    shift = getResources().getDimensionPixelSize(R.dimen.padding);
                }

                // The tag holds the position at bind time, and the click listener reads it back
                // from the view.
                holder.itemView.setTag(position);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = (int) v.getTag();
                        setSelectedIndex(index, true);
                    }
                });
            }
            holder.title.setText(title);
            // Padding is always set so a recycled row does not keep an earlier row's indent.
            holder.title.setPadding(shift, 0, 0, 0);
        }

        @Override
        public int getItemCount() {
            int count = 0;
            // A null filter result, before the first task for a query finishes, counts as an empty
            // list.
            if (isQueryMode()) {
                if (filterItems != null) {
                    count = filterItems.size();
                }
            } else {
                if (items != null) {
                    count = items.size();
                }
            }
            return count;
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        ElletorCheckedTextView title;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (ElletorCheckedTextView) itemView.findViewById(R.id.txtTitle);
        }
    }

    /**
     * Filters items in the background, matching case-insensitively.
     */
    private class AsyncFilterItems extends AsyncTask<Void, Void, ArrayList<FilterItem>> {

        private String query;

        public AsyncFilterItems(String query) {
            // The query keeps its original case here, so onFilterDone can compare it with the
            // fragment's query. The query and each item are lowercased per test, so the match
            // ignores case.
            this.query = query;
        }

        @Override
        protected ArrayList<FilterItem> doInBackground(Void... voids) {
            ArrayList<FilterItem> filterItems = new ArrayList<FilterItem>();
            for (int i = 0; i < items.size(); i++) {
                String item = items.get(i);
                // Both strings are lowercased for each test, for example the query "Ap" matches
                // "grape".
                if (item.toLowerCase().contains(query.toLowerCase())) {
                    filterItems.add(new FilterItem(item, i));
                }
            }
            return filterItems;
        }

        @Override
        public void onPostExecute(ArrayList<FilterItem> result) {
            // Runs on the main thread, so onFilterDone can touch the views and the adapter.
            onFilterDone(query, result);
        }
    }

    private class FilterItem {
        String item;
        /**
         * Position of this item in the full items list, used for checking and selecting.
         */
        int originalIndex;

        public FilterItem(String item, int originalIndex) {
            this.item = item;
            this.originalIndex = originalIndex;
        }
    }
}
