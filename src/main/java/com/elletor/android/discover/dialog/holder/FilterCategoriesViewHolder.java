/*
 * Supplies the category row of the filter dialog: an outer holder whose item view is itself a
 * RecyclerView, plus FilterCategoryAdapter, which fills that inner list with one indented row per
 * CategoryFilter. The fragment creates the adapter over its list and passes itself as Listener.
 * Tapping any row other than the current category hands that row's CategoryFilter to
 * onFilterCategoryClicked. The current category is drawn bold and ignores taps.
 */
package com.elletor.android.discover.dialog.holder;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elletor.android.R;
import com.elletor.android.discover.model.CategoryFilter;
import com.elletor.android.ui.widget.ElletorTextView;

import java.util.ArrayList;

public class FilterCategoriesViewHolder extends RecyclerView.ViewHolder {

    public final RecyclerView recyclerView;

    public FilterCategoriesViewHolder(ViewGroup parent) {
        // The item view is a bare RecyclerView created in code, so recyclerView is just itemView
        // cast back.
        super(new RecyclerView(parent.getContext()));
        this.recyclerView = (RecyclerView) itemView;
        recyclerView.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        recyclerView.setPadding(0,
                parent.getResources().getDimensionPixelSize(R.dimen.padding_default),
                0,
                parent.getResources().getDimensionPixelSize(R.dimen.padding_default));
        // With clipping off, items scroll through the top and bottom padding instead of being cut
        // at its edge.
        recyclerView.setClipToPadding(false);
    }

    private static class FilterCategoryViewHolder extends RecyclerView.ViewHolder {
        private final ElletorTextView title;
        private final ElletorTextView txtValue;

        FilterCategoryViewHolder(View itemView) {
            super(itemView);
            title = (ElletorTextView) itemView.findViewById(R.id.txtTitle);
            txtValue = (ElletorTextView) itemView.findViewById(R.id.txtValue);
        }
    }

    /**
     * Acts as the click listener for every row; the tapped row's CategoryFilter is read back from
     * the view's tag.
     */
    public static class FilterCategoryAdapter extends RecyclerView.Adapter<FilterCategoryViewHolder>
            implements View.OnClickListener {

        private ArrayList<CategoryFilter> categoryFilters;
        private Listener listener;

        public FilterCategoryAdapter(ArrayList<CategoryFilter> categoryFilters,
                                     Listener listener) {
            this.categoryFilters = categoryFilters;
            this.listener = listener;
        }

        @Override
        public FilterCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FilterCategoryViewHolder(LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_filter_category, parent, false));
        }

        @Override
        public void onBindViewHolder(FilterCategoryViewHolder holder, int position) {
            // Left padding grows with the filter's indent: indent 2 with a 24px indent dimension
            // gives 48px. Right padding is always reset to 0.
            int indentValue = holder.itemView.getResources().getDimensionPixelSize(R.dimen.indent);

            CategoryFilter categoryFilter = categoryFilters.get(position);
            holder.title.setText(categoryFilter.getCategory().getName());
            holder.title.setPadding(
                    categoryFilter.getIndent() * indentValue,
                    holder.title.getPaddingTop(),
                    0,
                    holder.title.getPaddingBottom());

            // A value of -1 means no count to show. Because views are recycled, the text is
            // cleared in that case so a reused row does not keep the previous row's count.
            if (categoryFilter.getValue() != -1) {
                holder.txtValue.setText(String.valueOf(categoryFilter.getValue()));
            } else {
                holder.txtValue.setText("");
            }

            // Rows are recycled, so both typeface and click listener are reset on every bind. The
            // current row gets no listener, which means any old tag it carries is never read.
            if (categoryFilter.isCurrent()) {
                holder.title.setTypeface(Typeface.BOLD);
                holder.txtValue.setTypeface(Typeface.BOLD);
                holder.itemView.setOnClickListener(null);
            } else {
                holder.title.setTypeface(Typeface.NORMAL);
                holder.txtValue.setTypeface(Typeface.NORMAL);
                holder.itemView.setTag(categoryFilter);
                holder.itemView.setOnClickListener(this);
            }
        }

        @Override
        public int getItemCount() {
            // A null list shows no rows instead of failing.
            return categoryFilters == null ? 0 : categoryFilters.size();
        }

        @Override
        public void onClick(View v) {
            // The tag holds the CategoryFilter set in onBindViewHolder; listener is called without
            // a null check, so it must be supplied.
            listener.onFilterCategoryClicked((CategoryFilter) v.getTag());
        }

        public interface Listener {
            void onFilterCategoryClicked(CategoryFilter categoryFilter);
        }
    }
}
