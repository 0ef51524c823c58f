/*
 * Horizontal strip of store category names inflated from a layout. setup hands the module's main
 * categories to the adapter, which shows each one as a styled text view. Tapping an item posts
 * OpenStoreCategoryRequestEvent on the shared bus with that category and its position.
 */
package com.elletor.android.storefronts.ui.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.model.StoreCategory;
import com.elletor.android.storefronts.event.OpenStoreCategoryRequestEvent;
import com.elletor.android.storefronts.model.StoreCategoriesModule;
import com.elletor.android.ui.widget.ElletorTextView;

import java.util.ArrayList;

public class CategoriesMenuView extends FrameLayout {

    private RecyclerView recyclerView;
    private CategoriesAdapter adapter;

    public CategoriesMenuView(Context context) {
        super(context);
        init();
    }

    public CategoriesMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CategoriesMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_storefront_categories, this, true);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The strip does not take part in nested scrolling with an enclosing scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new CategoriesAdapter();
        recyclerView.setAdapter(adapter);
    }

    public void setup(StoreCategoriesModule module) {
        // Each call replaces the whole list shown.
        adapter.setCategories(module.getMainCategories());
    }

    private class CategoriesAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

        /**
         * The given list is kept as is rather than copied, and it is null until setup.
         */
        private ArrayList<StoreCategory> categories;

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The item view is a bare text view; its styling is applied once in the holder's
            // constructor rather than on every bind.
            return new CategoryViewHolder(new ElletorTextView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, final int position) {
            final StoreCategory storeCategory = categories.get(position);
            holder.name.setText(storeCategory.getTitle());
            // The listener is set again on every bind, so a recycled view opens the category it
            // currently shows; the position is the one at bind time.
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    BusProvider.getInstance().post(new OpenStoreCategoryRequestEvent(storeCategory, position));
                }
            });
        }

        @Override
        public int getItemCount() {
            // Before setup there is no list, so the strip is empty.
            return categories == null ? 0 : categories.size();
        }

        public void setCategories(ArrayList<StoreCategory> categories) {
            this.categories = categories;
            notifyDataSetChanged();
        }
    }

    private class CategoryViewHolder extends RecyclerView.ViewHolder {
        ElletorTextView name;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            name = (ElletorTextView) itemView;
            name.setBackgroundResource(R.drawable.storefront_menu_item_bg);
            name.setTextColor(getResources().getColor(R.color.txt_grey));
            name.setGravity(Gravity.CENTER);
            name.setMinHeight(getResources().getDimensionPixelSize(R.dimen.category_min_height));
            int pmd = getResources().getDimensionPixelSize(R.dimen.margin_default);
            name.setPadding(pmd, 0, pmd, 0);
            // Elevation is zeroed so the items draw flat.
            ViewCompat.setElevation(name, 0);
        }
    }
}
