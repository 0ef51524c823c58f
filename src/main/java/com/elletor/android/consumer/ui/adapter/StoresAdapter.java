/*
 * Shows a list of stores preceded by optional fixed rows, using integer view-type codes: 4758 for
 * a spacer of placeholder height, 9875 for a store-count header, 4857 for each store, and 9876 for
 * one empty-state row when there are no stores. Setters and add methods go through
 * notifyTypeChanged, which rebuilds the codes and refreshes every row. When a store is bound
 * without products, its latest products are requested through StorefrontManager.
 */
package com.elletor.android.consumer.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.elletor.android.R;
import com.elletor.android.consumer.ui.holder.StoreViewHolder;
import com.elletor.android.merchant.ui.holder.EmptyViewHolder;
import com.elletor.android.merchant.ui.holder.LeftRightViewHolder;
import com.elletor.android.model.Store;
import com.elletor.android.storefronts.StorefrontManager;
import com.elletor.android.ui.holder.EmptyLabelViewHolder;
import com.elletor.android.ui.holder.LoadingViewHolder;
import com.elletor.android.ui.holder.OneLineViewHolder;

import java.util.ArrayList;

public class StoresAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Store> stores;

    /**
     * One code per visible row, indexed by adapter position.
     */
    private ArrayList<Integer> viewTypes;
    private StoreViewHolder.Listener listener;
    private EmptyLabelViewHolder emptyViewHolder;
    private int placeHolderHeight;
    private int totalCount;
    private OneLineViewHolder totalCountViewHolder;

    /**
     * -1 marks "no placeholder" and "no total count"; no rows show until a setter or add call
     * rebuilds the codes.
     */
    public StoresAdapter() {
        emptyViewHolder = null;
        placeHolderHeight = -1;
        totalCount = -1;
        viewTypes = new ArrayList<Integer>();
        stores = new ArrayList<Store>();
        totalCountViewHolder = new OneLineViewHolder();
        totalCountViewHolder.setStyle(R.style.grey_large);
        totalCountViewHolder.setTypeface(2);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Fixed codes come first; every other code, in practice 4857, becomes a store row.
        if (viewType == 9876) {
            return emptyViewHolder.onCreateViewHolder(parent, viewType);
        } else if (viewType == 9875) {
            return totalCountViewHolder.onCreateViewHolder(parent, viewType);
        } else if (viewType == 1785) {
            return new LoadingViewHolder(parent);
        } else if (viewType == 4758) {
            return new EmptyViewHolder().onCreateViewHolder(parent, viewType);
        } else {
            return new StoreViewHolder(parent);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof StoreViewHolder) {
            // Stores
            Store store = stores.get(calculatePosition(position));

            // If store products were not included, fetch store's products
            if (store.getProducts() == null) {
                fetchProducts(holder.itemView.getContext(), store);
            }
            ((StoreViewHolder) holder).onBindViewHolder(store, listener);
        } else if (holder instanceof EmptyLabelViewHolder.ViewHolder) {
            // Empty
            emptyViewHolder.onBindViewHolder(holder, position);
        } else if (holder instanceof OneLineViewHolder.ViewHolder) {
            Context context = holder.itemView.getContext();
            // totalCount is both the plural quantity and the format argument.
            totalCountViewHolder.setText(context.getResources().getQuantityString(R.plurals.label_store_count, totalCount, totalCount));
            totalCountViewHolder.onBindViewHolder(holder, position);
        } else if (holder instanceof LeftRightViewHolder.ViewHolder) {
            // Placeholder
            // Set the size we need to accommodate elements before stores
            holder.itemView.getLayoutParams().height = placeHolderHeight;

            // Zeroing the vertical margins makes the spacer take up exactly placeHolderHeight
            // pixels.
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = 0;
                ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = 0;
            }
        }
    }

    public void setListener(StoreViewHolder.Listener listener) {
        this.listener = listener;
    }

    private void fetchProducts(Context context, Store store) {
        // Asks for the store's latest products by store id; binding goes on with the store as it
        // stands.
        StorefrontManager.get().getStoreLatestProducts(context, store.getId(), 5, 1);
    }

    // Position relative to the first store row; the number of rows if there is none
    private int calculatePosition(int position) {
        int newPosition = 0;
        for (int i = 0; i < viewTypes.size(); i++) {
            // With codes [4758, 4857, 4857], the first store code is at i = 1, so position 2 maps
            // to store index 1.
            if (viewTypes.get(i).equals(4857)) {
                newPosition = position - i;
                break;
            }
            newPosition++;
        }
        return newPosition;
    }

    @Override
    public int getItemCount() {
        return viewTypes.size();
    }

    @Override
    public long getItemId(int position) {
        // Delegates to the base adapter, which reports RecyclerView.NO_ID unless stable ids are
        // set up there.
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return viewTypes.get(position);
    }

    /**
     * The rebuild does not notify, so this is the one path that both rebuilds and refreshes.
     */
    private void notifyTypeChanged() {
        createViewTypes();
        notifyDataSetChanged();
    }

    /**
     * Order is spacer, count header, then store rows or the empty row, never both.
     */
    private void createViewTypes() {
        viewTypes = new ArrayList<Integer>();

        if (placeHolderHeight != -1) {
            viewTypes.add(4758);
        }

        if (totalCount > 0) {
            viewTypes.add(9875);
        }

        if (stores != null && !stores.isEmpty()) {
            for (Store store : stores) {
                viewTypes.add(4857);
            }
        } else if (emptyViewHolder != null) {
            viewTypes.add(9876);
        }
    }

    public void setPlaceholder(int height) {
        placeHolderHeight = height;

        notifyTypeChanged();
    }

    public void setEmptyViewHolder(EmptyLabelViewHolder emptyViewHolder) {
        this.emptyViewHolder = emptyViewHolder;

        notifyTypeChanged();
    }

    public void setTotalCount(int count) {
        totalCount = count;

        notifyTypeChanged();
    }

    /**
     * Stores already present by equals are skipped; a null list changes nothing and triggers no
     * refresh.
     */
    public void addStores(ArrayList<Store> stores) {
        if (stores != null) {
            for (Store store : stores) {
                if (!this.stores.contains(store)) {
                    this.stores.add(store);
                }
            }

            notifyTypeChanged();
        }
    }

    /**
     * Each new store is inserted at index 0 in turn, so adding [A, B] to [X] gives [B, A, X].
     */
    public void addStoresToTop(ArrayList<Store> stores) {
        if (stores != null) {
            for (Store store : stores) {
                if (!this.stores.contains(store)) {
                    this.stores.add(0, store);
                }
            }

            notifyTypeChanged();
        }
    }

    /**
     * Keeps the placeholder and total count, but also drops the empty-state holder, so no empty
     * row appears until one is set again.
     */
    public void clear() {
        stores = new ArrayList<Store>();
        emptyViewHolder = null;

        notifyTypeChanged();
    }

    public ArrayList<Store> getStores() {
        return stores;
    }

    public boolean isEmpty() {
        return stores == null || stores.isEmpty();
    }

    public boolean hasPlaceholder() {
        return placeHolderHeight != -1;
    }

    public boolean hasTotalCount() {
        return totalCount > 0;
    }
}
