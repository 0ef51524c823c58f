/*
 * Shows one step of a category wizard: a list of categories in which the user taps one to record
 * it on the step's CategoryStep. On each resume it gets the step's subcategories, with an
 * unspecified option, from CategoryManager. At the top level (empty step ID) it also gets the
 * recent categories. It builds a flat list of MerchantViewHolder items in this order: a "recent"
 * title, the recent rows, an "all" title, then every category. The adapter reads that list. A tap
 * stores the selected ID, redraws the affected rows, notifies the wizard, and moves to the next
 * step after 200 ms.
 */
package com.elletor.android.merchant.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.elletor.android.R;
import com.elletor.android.merchant.manager.CategoryManager;
import com.elletor.android.merchant.model.Category;
import com.elletor.android.merchant.model.CategoryStep;
import com.elletor.android.merchant.ui.adapter.MerchantViewHolderAdapter;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.ui.widget.ElletorTextView;
import com.elletor.android.ui.wizard.AbstractWizardFragment;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryCategoryWizardFragment extends AbstractWizardFragment<CategoryStep> implements View.OnClickListener {

    private RecyclerView recyclerView;
    private MerchantViewHolderAdapter adapter;
    /**
     * Replaced on each load by createViews; the adapter reads this field directly, and it is null
     * until the first load.
     */
    private ArrayList<MerchantViewHolder> viewHolders;
    /**
     * Starts empty and is only replaced at the top level, so a step with an ID has no recent
     * section unless an earlier load filled it.
     */
    private List<Category> recentCategories = new ArrayList<>();

    private List<Category> categories;

    /**
     * Factory that stores the CategoryStep in the arguments under "STEP".
     */
    public static DiscoveryCategoryWizardFragment newInstance(CategoryStep categoryStep) {
        DiscoveryCategoryWizardFragment fragment = new DiscoveryCategoryWizardFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("STEP", categoryStep);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onResume() {
        // Reloading on each resume rebuilds the rows from the current CategoryManager data.
        super.onResume();
        loadCategories();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_product_category, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));

        // The adapter returns the field at call time, so a list that createViews assigns later is
        // picked up after notifyDataSetChanged.
        adapter = new MerchantViewHolderAdapter() {
            @Override
            public List<MerchantViewHolder> getViewHolders() {
                return viewHolders;
            }
        };

        recyclerView.setAdapter(adapter);
        return rootView;
    }

    private void scrollToSelected() {
        // Returns without scrolling before the first load, or when the view has not been created.
        if (categories == null || recyclerView == null) {
            return;
        }

        // Recent categories and their two titles come before the full list
        int offset = recentCategories.isEmpty() ? 0 : recentCategories.size() + 2;
        // With 3 recent categories the offset is 3 + 2 = 5, so category i = 2 scrolls to adapter
        // position 7; with no recent categories it scrolls to position 2.
        int size = categories.size();
        for (int i = 0; i < size; i++) {
            Category category = getCategory(i);
            // If no category matches the selected ID, the list is not scrolled.
            if (TextUtils.equals(category.getId(), getStep().getSelectedCategoryId())) {
                recyclerView.scrollToPosition(offset + i);
                return;
            }
        }
    }

    private Category getCategory(int position) {
        return categories.get(position);
    }

    private void loadCategories() {
        if (getActivity() != null) {
            categories = CategoryManager.getInstance().getSubcategoriesWithUnspecified(getActivity(), getStep().getId());
            // Recent categories are only fetched for the top-level step, whose ID is empty.
            if (TextUtils.isEmpty(getStep().getId())) {
                recentCategories = CategoryManager.getInstance().getRecentCategories();
            }
            // The rows must exist before scrolling, because the scroll positions refer to them.
            createViews();
            scrollToSelected();
        }
    }

    private void createViews() {
        viewHolders = new ArrayList<>();

        // The recent section and its two titles are added together, which matches the offset of 2
        // used in scrollToSelected.
        if (!recentCategories.isEmpty()) {
            viewHolders.add(new TitleViewHolder(getString(R.string.product_category_title_recent)));
            for (Category category : recentCategories) {
                viewHolders.add(new RecentCategoryViewHolder(category));
            }
            viewHolders.add(new TitleViewHolder(getString(R.string.product_category_title_all)));
        }

        for (Category category : categories) {
            viewHolders.add(new CategoryViewHolder(category));
        }

        // Needs the adapter from onCreateView, which runs before onResume triggers this.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof Category) {
            Category category = (Category) tag;

            // The previous ID is read before it is overwritten so that its row can be redrawn
            // unchecked.
            String previousSelectedCategory = getStep().getSelectedCategoryId();
            getStep().setSelectedCategoryId(category.getId());

            // Refresh the rows of the newly and the previously selected category
            for (int i = 0; i < viewHolders.size(); i++) {
                // Only full-list rows show a radio button, so recent and title rows are skipped.
                if (viewHolders.get(i) instanceof CategoryViewHolder) {
                    String categoryId = ((CategoryViewHolder) viewHolders.get(i)).getCategory().getId();
                    if (categoryId.equals(category.getId()) || categoryId.equals(previousSelectedCategory)) {
                        adapter.notifyItemChanged(i);
                    }
                }
            }

            // Tells the wizard that the step's data changed before the delayed move to the next
            // step.
            notifyStepDataChanged();

            // Move on to the next step after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The Handler posts to the looper of the thread that created it, which is the
                    // click's UI thread, so the step advances 200 ms later on that thread.
                    requestGoNext();
                }
            }, 200);
        }
    }


    /**
     * Row in the full list that shows a category name with a radio button marking the step's
     * current selection.
     */
    public class CategoryViewHolder extends MerchantViewHolder {

        /**
         * Differs from the VIEW_ID of the recent and title rows, so the bind code can tell the
         * three row kinds apart by view type.
         */
        public static final int VIEW_ID = 4587;
        private Category category;

        public CategoryViewHolder(Category category) {
            super("CategoryViewHolder" + category.getId());
            this.category =category;
        }

        public Category getCategory() {
            return category;
        }

        @Override
        public int getViewType() {
            return VIEW_ID;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ViewHolder) {
                CategoryViewHolder.ViewHolder viewHolder = (CategoryViewHolder.ViewHolder) holder;
                final CategoryStep step = getStep();

                // The row is checked only when the step has a selection and its ID equals this
                // category's ID.
                boolean checked =
                        step.hasSelectedCategory() && TextUtils.equals(category.getId(), step.getSelectedCategoryId());
                viewHolder.title.setText(category.getName());
                viewHolder.btnRadio.setChecked(checked);
                viewHolder.layoutWrapper.setTag(category);
                // The category is stored as a tag so the fragment's onClick can read it back from
                // the tapped view.
                viewHolder.layoutWrapper.setOnClickListener(DiscoveryCategoryWizardFragment.this);

                // A divider is drawn only when the next item is also a full-list row, so the last
                // row has none.
                viewHolder.divider.setVisibility(position < adapter.getItemCount() - 1 && adapter.getItemViewType(position + 1) == CategoryViewHolder.VIEW_ID ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CategoryViewHolder.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_row_product_category, parent, false));
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ElletorTextView title;
            public RadioButton btnRadio;
            public View layoutWrapper;
            public View divider;

            public ViewHolder(View itemView) {
                super(itemView);

                title = (ElletorTextView) itemView.findViewById(R.id.txtTitle);
                btnRadio = (RadioButton) itemView.findViewById(R.id.btnRadio);
                layoutWrapper = itemView.findViewById(R.id.layoutWrapper);
                divider = itemView.findViewById(R.id.divider);
            }
        }
    }

    /**
     * Row in the recent section that shows the category name, with a subtitle listing its parent
     * categories.
     */
    public class RecentCategoryViewHolder extends MerchantViewHolder {

        public static final int VIEW_ID = 4588;
        private Category category;

        public RecentCategoryViewHolder(Category category) {
            super("RecentCategoryViewHolder" + category.getId());
            this.category = category;
        }

        @Override
        public int getViewType() {
            return VIEW_ID;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ViewHolder) {
                RecentCategoryViewHolder.ViewHolder viewHolder = (RecentCategoryViewHolder.ViewHolder) holder;
                CharSequence categoryHierachy =
                        CategoryManager.getInstance().getParentCategoriesHierarchy(holder.itemView.getContext(), category.getId(), viewHolder.txtSubtitle.getCurrentTextColor());
                viewHolder.txtSubtitle.setText(categoryHierachy);
                viewHolder.title.setText(category.getName());
                viewHolder.layoutWrapper.setTag(category);
                viewHolder.layoutWrapper.setOnClickListener(DiscoveryCategoryWizardFragment.this);

                // A divider appears only between consecutive recent rows, so the last one, which
                // sits just before the "all" title, has none.
                viewHolder.divider.setVisibility(position < adapter.getItemCount() - 1 && adapter.getItemViewType(position + 1) == RecentCategoryViewHolder.VIEW_ID ? View.VISIBLE : View.GONE);

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecentCategoryViewHolder.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_row_product_recent_category, parent, false));
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ElletorTextView title;
            public ElletorTextView txtSubtitle;

            public View layoutWrapper;
            public View divider;

            public ViewHolder(View itemView) {
                super(itemView);


                title = (ElletorTextView) itemView.findViewById(R.id.txtTitle);
                txtSubtitle = (ElletorTextView) itemView.findViewById(R.id.txtSubtitle);

                layoutWrapper = itemView.findViewById(R.id.layoutWrapper);
                divider = itemView.findViewById(R.id.divider);
            }
        }
    }

    /**
     * Section header that shows the text passed to it, such as the "recent" or "all" title.
     */
    public class TitleViewHolder extends MerchantViewHolder {

        public static final int VIEW_ID = 4589;
        String title;

        public TitleViewHolder(String title) {
            super("TitleViewHolder" + title);
            this.title = title;
        }

        @Override
        public int getViewType() {
            return VIEW_ID;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast is unchecked; it relies on this item's distinct VIEW_ID, so the holder it
            // receives is the one its own onCreateViewHolder made.
            ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.title.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TitleViewHolder.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_row_product_category_title, parent, false));
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ElletorTextView title;

            public View cardBottom;
            public View cardTop;



            public ViewHolder(View itemView) {
                super(itemView);

                title = (ElletorTextView) itemView.findViewById(R.id.txtTitle);
                cardBottom = itemView.findViewById(R.id.cardBottom);
                cardTop = itemView.findViewById(R.id.cardTop);
            }
        }
    }
}
