/*
 * Shows a list of products preceded by optional fixed rows, driven by a list of integer view-type
 * codes that is rebuilt whenever its inputs change. The codes are 4758 for a spacer of placeholder
 * height, 9875 for a product-count header, 4855 for each product, and 9876 for one empty-state row
 * when there are no products. onCreateViewHolder turns codes into holders, and onBindViewHolder
 * dispatches on holder class and maps adapter positions to product indexes through
 * calculatePosition. Every setter and add method rebuilds the codes through createViewTypes, which
 * also triggers a full refresh.
 */
package com.elletor.android.consumer.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.R;
import com.elletor.android.consumer.ui.holder.ProductImageViewHolder;
import com.elletor.android.consumer.ui.holder.ProductViewHolder;
import com.elletor.android.merchant.ui.holder.EmptyViewHolder;
import com.elletor.android.merchant.ui.holder.LeftRightViewHolder;
import com.elletor.android.model.Product;
import com.elletor.android.ui.holder.EmptyLabelViewHolder;
import com.elletor.android.ui.holder.LoadingViewHolder;
import com.elletor.android.ui.holder.OneLineViewHolder;

import java.util.ArrayList;

public class ProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Chooses the holder for every product row: ITEM_IMAGE gives image-only rows, any other value
     * gives rows with price.
     */
    public static final int ITEM_IMAGE = 1;
    public static final int ITEM_WITH_PRICE = 2;

    public interface OnProductClickedListener {

        public void onProductClicked(Product product, int mosaicViewPosition, View itemView);
    }

    private ArrayList<Product> products;

    private OnProductClickedListener onProductClickedListener;
    private int itemType;
    private EmptyLabelViewHolder emptyViewHolder;
    private int placeHolderHeight;
    /**
     * One integer code per visible row, indexed by adapter position; getItemCount and
     * getItemViewType read it directly.
     */
    private ArrayList<Integer> viewTypes;
    private int totalCount;
    private OneLineViewHolder totalCountViewHolder;

    /**
     * -1 marks "no placeholder" and "no total count"; the codes list starts empty, so the list
     * shows no rows until a setter or add call rebuilds it.
     */
    public ProductsAdapter(int itemType) {
        this.itemType = itemType;
        emptyViewHolder = null;
        placeHolderHeight = -1;
        totalCount = -1;
        viewTypes = new ArrayList<>();
        products = new ArrayList<>();
        totalCountViewHolder = new OneLineViewHolder();
        totalCountViewHolder.setStyle(R.style.grey_large);
        totalCountViewHolder.setTypeface(2);
    }

    public boolean isEmpty() {
        return products == null || products.isEmpty();
    }

    /**
     * Any value other than -1 adds the spacer row; passing -1 removes it on this rebuild.
     */
    public void setPlaceholder(int height) {
        placeHolderHeight = height;

        createViewTypes();
    }

    public boolean hasPlaceholder() {
        return placeHolderHeight != -1;
    }

    public boolean hasTotalCount() {
        // Counts of 0 or less, including the initial -1, mean no header row.
        return totalCount > 0;
    }

    public void setTotalCount(int count) {
        totalCount = count;

        createViewTypes();
    }

    /**
     * Keeps the placeholder and total count, but also drops the empty-state holder, so no empty
     * row appears until setEmptyViewHolder is called again.
     */
    public void clear() {
        products = new ArrayList<>();
        emptyViewHolder = null;
        notifyTypeChanged();
    }

    public ArrayList<Product> getProducts() {
        return products;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Fixed codes come first; every other code, in practice 4855, becomes a product row of the
        // kind chosen by itemType.
        if (viewType == 9876) {
            return emptyViewHolder.onCreateViewHolder(parent, viewType);
        } else if (viewType == 9875) {
            return totalCountViewHolder.onCreateViewHolder(parent, viewType);
        } else if (viewType == 1785) {
            return new LoadingViewHolder(parent);
        } else if (viewType == 4758) {
            return new EmptyViewHolder().onCreateViewHolder(parent, viewType);
        } else {
            if (itemType == ITEM_IMAGE) {
                return new ProductImageViewHolder(parent);
            } else {
                return new ProductViewHolder(parent);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Product holders index into products through calculatePosition, which skips the spacer
        // and header rows before them.
        if (holder instanceof ProductViewHolder) {
            // Products
            Product product = products.get(calculatePosition(position));
            ((ProductViewHolder) holder).onBindViewHolder(product, calculatePosition(position), onProductClickedListener);
        } else if (holder instanceof ProductImageViewHolder) {
            Product product = products.get(calculatePosition(position));

            ((ProductImageViewHolder) holder).onBindViewHolder(product, calculatePosition(position), onProductClickedListener);
        } else if (holder instanceof OneLineViewHolder.ViewHolder) {
            Context context = holder.itemView.getContext();
            // totalCount is both the plural quantity and the format argument, so a count of 1
            // picks the singular string.
            totalCountViewHolder.setText(context.getResources().getQuantityString(R.plurals.label_product_count, totalCount, totalCount));
            totalCountViewHolder.onBindViewHolder(holder, position);
        } else if (holder instanceof EmptyLabelViewHolder.ViewHolder) {
            // Empty
            emptyViewHolder.onBindViewHolder(holder, calculatePosition(position));
        } else if (holder instanceof LeftRightViewHolder.ViewHolder) {
            // Placeholder
            // Set the size we need to accommodate elements before products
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

    @Override
    public int getItemCount() {
        return viewTypes.size();
    }

    // Position relative to the first product row; the number of rows if there is none
    private int calculatePosition(int position) {
        int newPosition = 0;
        for (int i = 0; i < viewTypes.size(); i++) {
            // With codes [4758, 9875, 4855, 4855, 4855], the first product code is at i = 2, so
            // position 3 maps to product index 1.
            if (viewTypes.get(i).equals(4855)) {
                newPosition = position - i;
                break;
            }
            newPosition++;
        }
        return newPosition;
    }

    @Override
    public int getItemViewType(int position) {
        return viewTypes.get(position);
    }

    public void notifyTypeChanged() {
        createViewTypes();
    }

    /**
     * Order is spacer, count header, then product rows or the empty row, never both.
     */
    private void createViewTypes() {
        viewTypes = new ArrayList<>();

        if (placeHolderHeight != -1) {
            viewTypes.add(4758);
        }

        if (totalCount > 0) {
            viewTypes.add(9875);
        }

        if (products != null && !products.isEmpty()) {
            for (Product product : products) {
                viewTypes.add(4855);
            }
        } else if (emptyViewHolder != null) {
            viewTypes.add(9876);
        }

        // Every rebuild ends in a full refresh, so the callers do not notify on their own.
        notifyDataSetChanged();
    }

    public void setOnProductClickedListener(OnProductClickedListener onProductClickedListener) {
        this.onProductClickedListener = onProductClickedListener;
    }

    /**
     * The empty row only shows while there are no products; it is bound with calculatePosition,
     * which here yields the row count.
     */
    public void setEmptyViewHolder(EmptyLabelViewHolder emptyViewHolder) {
        this.emptyViewHolder = emptyViewHolder;

        notifyTypeChanged();
    }

    /**
     * Products already present by equals are skipped; a null list changes nothing and triggers no
     * refresh.
     */
    public void addProducts(ArrayList<Product> products) {
        if (products != null) {
            for (Product product : products) {
                if (!this.products.contains(product)) {
                    this.products.add(product);
                }
            }

            notifyTypeChanged();
        }
    }

    /**
     * Each new product is inserted at index 0 in turn, so adding [A, B] to [X] gives [B, A, X].
     */
    public void addProductsToTop(ArrayList<Product> products) {
        if (products != null) {
            for (Product product : products) {
                if (!this.products.contains(product)) {
                    this.products.add(0, product);
                }
            }

            notifyTypeChanged();
        }
    }
}
