/*
 * Shows a dialog with up to three filter rows (sort order, price range and category list) stacked
 * in one RecyclerView, and reports the user's choice through Listener before dismissing itself.
 * The static create methods pack the data into the fragment's arguments, onAttach unpacks them
 * into fields, and onCreateDialog builds the row list from whichever pieces are present.
 * FiltersAdapter maps each row's view type to a holder and wires that holder's controls back to
 * the fragment's fields and listener. Each of the three actions (picking a category, picking an
 * order, applying a price range) calls the matching Listener method when one is set, then closes
 * the dialog.
 */
package com.elletor.android.discover.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.edmodo.rangebar.RangeBar;
import com.elletor.android.R;
import com.elletor.android.discover.dialog.holder.FilterCategoriesViewHolder;
import com.elletor.android.discover.dialog.holder.FilterPriceViewHolder;
import com.elletor.android.discover.dialog.holder.OrderViewHolder;
import com.elletor.android.discover.model.CategoryFilter;
import com.elletor.android.discover.model.OrderBy;
import com.elletor.android.ui.widget.ElletorAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilterDialogFragment extends DialogFragment implements FilterCategoriesViewHolder.FilterCategoryAdapter.Listener {

    /**
     * Argument keys: create writes and onAttach reads values under these same keys, so a key
     * changed in one place must change in the other.
     */
    private static final String CATEGORY_FILTERS = "CATEGORY_FILTERS";
    private static final String ORDERS = "COLLECTION_ORDER_BY";
    private static final String PRICES = "PRICES";
    private static final String CURRENT_ORDER = "CURRENT_ORDER";
    private static final String MIN_PRICE_INDEX = "MIN_PRICE_INDEX";
    private static final String MAX_PRICE_INDEX = "MAX_PRICE_INDEX";

    /**
     * Row view types, also stored as the row entries in filtersViewholder; the adapter switches on
     * them, so each value must stay distinct.
     */
    private static final int FILTER_ORDER = 2556;
    private static final int FILTER_PRICE = 2557;
    private static final int FILTER_CATEGORIES = 2555;

    private ArrayList<CategoryFilter> categoryFilters;
    private OrderBy[] orders;
    private long[] prices;
    /**
     * Set only through setListener and never stored in the arguments, so a fragment rebuilt from
     * its arguments alone has no listener; every callback checks for null.
     */
    private Listener listener;

    /**
     * Starts as the argument value and is replaced when the user picks from the order popup.
     */
    private OrderBy currentOrder;
    private FiltersAdapter adapter;
    private int minPriceIndex;
    private int maxPriceIndex;
    /**
     * One entry per row, in display order; each entry is that row's view type.
     */
    private ArrayList<Integer> filtersViewholder;
    /**
     * Kept so that every request for a price row receives this same holder instance.
     */
    private FilterPriceViewHolder filterPriceViewHolder;

    /**
     * Variant without a price row: PRICES is never put, so onAttach reads a null array and
     * createFilters leaves the price row out.
     */
    public static FilterDialogFragment create(Listener listener,
                                              ArrayList<CategoryFilter> categoryFilters,
                                              OrderBy[] orderBies,
                                              OrderBy currentOrder) {
        FilterDialogFragment dialogFragment = new FilterDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(CATEGORY_FILTERS, categoryFilters);
        args.putParcelableArray(ORDERS, orderBies);
        args.putParcelable(CURRENT_ORDER, currentOrder);
        dialogFragment.setArguments(args);
        dialogFragment.setListener(listener);
        return dialogFragment;
    }

    /**
     * minIndex and maxIndex are tick positions into prices, not price values, and become the
     * starting thumb positions of the range bar.
     */
    public static FilterDialogFragment create(Listener listener,
                                              ArrayList<CategoryFilter> categoryFilters,
                                              OrderBy[] orderBies,
                                              OrderBy currentOrder,
                                              long[] prices,
                                              int minIndex,
                                              int maxIndex) {
        FilterDialogFragment dialogFragment = new FilterDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(CATEGORY_FILTERS, categoryFilters);
        args.putParcelableArray(ORDERS, orderBies);
        args.putParcelable(CURRENT_ORDER, currentOrder);
        args.putLongArray(PRICES, prices);
        args.putInt(MIN_PRICE_INDEX, minIndex);
        args.putInt(MAX_PRICE_INDEX, maxIndex);
        dialogFragment.setArguments(args);
        dialogFragment.setListener(listener);
        return dialogFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle arguments = getArguments();
        this.categoryFilters = arguments.getParcelableArrayList(CATEGORY_FILTERS);
        this.orders = (OrderBy[]) arguments.getParcelableArray(ORDERS);
        this.currentOrder = (OrderBy) arguments.getParcelable(CURRENT_ORDER);
        this.prices = arguments.getLongArray(PRICES);
        // Missing int keys read as 0, so with the first create both indices are 0; they go unused
        // because no price row is built then.
        this.minPriceIndex = arguments.getInt(MIN_PRICE_INDEX);
        this.maxPriceIndex = arguments.getInt(MAX_PRICE_INDEX);
    }

    protected void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View dialogView = View.inflate(getActivity(), R.layout.dialog_filter, null);

        RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(dialogView.getContext()));

        // Must run before the adapter is attached, because getItemCount and getItemViewType read
        // filtersViewholder.
        createFilters();

        adapter = new FiltersAdapter();
        recyclerView.setAdapter(adapter);

        ElletorAlertDialog.Builder builder = new ElletorAlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        return builder.create();
    }

    /**
     * Row order is fixed: sort first, price second, categories last. An empty orders or prices
     * array drops its row, but an empty category list still gets a row, which then shows no items.
     */
    private void createFilters() {
        this.filtersViewholder = new ArrayList<>();
        if (orders != null && orders.length > 0) {
            filtersViewholder.add(FILTER_ORDER);
        }
        if (prices != null && prices.length > 0) {
            filtersViewholder.add(FILTER_PRICE);
        }
        if (categoryFilters != null) {
            filtersViewholder.add(FILTER_CATEGORIES);
        }
    }

    @Override
    public void onFilterCategoryClicked(CategoryFilter filter) {
        // Like the order and price callbacks, this one skips the listener when none is set.
        if (listener != null) {
            listener.onCategoryClicked(filter);
        }
        this.dismiss();
    }

    private class FiltersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case FILTER_CATEGORIES:
                    holder = new FilterCategoriesViewHolder(parent);
                    break;
                case FILTER_ORDER:
                    holder = new OrderViewHolder(parent);
                    break;
                case FILTER_PRICE:
                    // The holder is built on the first request and handed back unchanged on any
                    // later request for a price row.
                    if (FilterDialogFragment.this.filterPriceViewHolder == null) {
                        FilterDialogFragment.this.filterPriceViewHolder = new FilterPriceViewHolder(parent);
                    }
                    holder = FilterDialogFragment.this.filterPriceViewHolder;
                    break;
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            // The stored entry is itself the view type, so position 0 returns FILTER_ORDER
            // whenever orders is non-empty.
            return FilterDialogFragment.this.filtersViewholder.get(position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof FilterCategoriesViewHolder) {
                FilterCategoriesViewHolder viewHolder = (FilterCategoriesViewHolder) holder;
                // Replaces the holder's wrap-content height with match-parent, then gives it a
                // fresh adapter over the fragment's category list with this fragment as click
                // listener.
                viewHolder.recyclerView.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.MATCH_PARENT));
                viewHolder.recyclerView.setLayoutManager(new LinearLayoutManager(viewHolder.itemView.getContext()));
                FilterCategoriesViewHolder.FilterCategoryAdapter adapter =
                        new FilterCategoriesViewHolder.FilterCategoryAdapter(
                                FilterDialogFragment.this.categoryFilters,
                                FilterDialogFragment.this);
                viewHolder.recyclerView.setAdapter(adapter);
            } else if (holder instanceof OrderViewHolder) {
                final OrderViewHolder viewHolder = (OrderViewHolder) holder;
                viewHolder.button.setText(FilterDialogFragment.this.currentOrder.getResId());
                // The anchor travels as the button's tag, so the click handler, which receives
                // only the clicked view, can still reach the view the popup attaches to.
                viewHolder.button.setTag(viewHolder.anchor);
                viewHolder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showOrderDialog((View) v.getTag());
                    }
                });

            } else if (holder instanceof FilterPriceViewHolder) {
                FilterPriceViewHolder viewHolder = (FilterPriceViewHolder) holder;
                // Labels and thumbs start from the fragment's stored indices on every bind.
                viewHolder.setup(FilterDialogFragment.this.prices,
                        FilterDialogFragment.this.minPriceIndex,
                        FilterDialogFragment.this.maxPriceIndex);

                // The bar rides on the button's tag so the click reads its current thumbs; start
                // is the left index and end the right index, both tick positions.
                viewHolder.btnApply.setTag(viewHolder.rangeBar);
                viewHolder.btnApply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RangeBar rangeBar = (RangeBar) v.getTag();
                        if (listener != null) {
                            listener.onNewPriceRange(rangeBar.getLeftIndex(), rangeBar.getRightIndex());
                        }
                        dismiss();
                    }
                });
            }
        }

        /**
         * Builds a popup list with one localized label per order, each held in a one-entry map
         * whose "name" value SimpleAdapter binds to R.id.text.
         */
        private void showOrderDialog(View anchor) {
            ListPopupWindow popupMenu = new ListPopupWindow(getActivity());
            popupMenu.setAnchorView(anchor);

            List<HashMap<String, String>> fillMaps = new ArrayList<>();
            for (OrderBy orderBy : FilterDialogFragment.this.orders) {
                HashMap<String, String> map = new HashMap<>();
                map.put("name", getString(orderBy.getResId()));
                fillMaps.add(map);
            }
            SimpleAdapter simpleAdapter = new SimpleAdapter(
                    getActivity(), fillMaps, R.layout.item_spinner,
                    new String[]{"name"},
                    new int[]{R.id.text});

            popupMenu.setAdapter(simpleAdapter);

            popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The popup rows were built in the same sequence as orders, so the clicked
                    // position indexes it directly; tapping the second row picks orders[1].
                    FilterDialogFragment.this.currentOrder = FilterDialogFragment.this.orders[position];
                    // Rebinds the rows so the order button shows the newly chosen label.
                    adapter.notifyDataSetChanged();
                    if (listener != null) {
                        listener.onNewOrder(FilterDialogFragment.this.currentOrder);
                    }
                    dismiss();
                }
            });

            popupMenu.show();
        }

        @Override
        public int getItemCount() {
            // The list is null until onCreateDialog builds it, and that case counts as zero rows.
            return FilterDialogFragment.this.filtersViewholder == null ?
                    0 : FilterDialogFragment.this.filtersViewholder.size();
        }
    }

    /**
     * Receives the single choice the user makes; the dialog dismisses itself right after each
     * call.
     */
    public interface Listener {
        void onCategoryClicked(CategoryFilter categoryFilter);

        void onNewOrder(OrderBy order);

        /**
         * start and end are tick indices into the price array, not prices.
         */
        void onNewPriceRange(int start, int end);
    }
}
