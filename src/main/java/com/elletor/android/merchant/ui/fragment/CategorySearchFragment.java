/*
 * A SearchFragment specialised for picking a Category: doQuery only asks CategoryManager to run
 * the query, and the results come back later through onCategoriesQuery, which shows them only if
 * they still match the current query. Before any query, fetchObjects fills the list with the
 * recently used categories. Tapping a row puts the chosen category's id into the host activity's
 * own intent, returns it as an OK result and finishes the activity.
 */
package com.elletor.android.merchant.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.merchant.MerchantSearchCategoryActivity;
import com.elletor.android.merchant.api.event.CategoriesQueryEvent;
import com.elletor.android.merchant.manager.CategoryManager;
import com.elletor.android.merchant.model.Category;
import com.elletor.android.ui.fragment.SearchFragment;

import java.util.ArrayList;

public class CategorySearchFragment extends SearchFragment<Category> {


  public static CategorySearchFragment newInstance(String initQuery) {
    CategorySearchFragment f = new CategorySearchFragment();
    Bundle args = new Bundle();
    // A null or empty query leaves INIT_QUERY out of the arguments entirely, rather than storing
    // an empty string.
    if (!TextUtils.isEmpty(initQuery)) {
      args.putString("INIT_QUERY", initQuery);
    }
    f.setArguments(args);
    return f;
  }


  @Override public void doQuery(String query, int limit, boolean freshSearch) {
    // The limit and freshSearch flag are ignored, and nothing is returned here; the matching
    // CategoriesQueryEvent delivers the results to onCategoriesQuery.
    CategoryManager.getInstance().queryCategories(query);
  }


  @Override public String getCollectionEmptyString() {
    return null;
  }


  @Override
  public void fetchObjects(Context context, String query, int limit, boolean progress) {
    // The query and limit are ignored; the recent categories are copied into a new list before
    // they are handed to the base class.
    onObjectsLoaded(new ArrayList<>(CategoryManager.getInstance().getRecentCategories()), true,
        false);
  }


  @Override public int getLimit() {
    return 100;
  }


  @Override public String getIdForObject(Category category) {
    return category.getId();
  }


  @Override public Intent getFullSearchActivity() {
    return MerchantSearchCategoryActivity.createInstance(getActivity(), getQuery());
  }


  @Override public boolean shouldHandleCheckedResult(ArrayList<Category> checked) {
    return false;
  }


  @Override public boolean shouldDisplayAddNew() {
    return false;
  }


  @Override
  public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
    return new CategoryViewHolder(parent);
  }


  @Override public void bindViewHolder(RecyclerView.ViewHolder holder, Category category,
      boolean isLast) {
    // A holder of another type or a null category leaves the row unbound.
    if (holder instanceof CategoryViewHolder && category != null) {
      CategoryViewHolder catHolder = (CategoryViewHolder) holder;
      catHolder.txtTitle.setText(category.getName());
      // The subtitle's current text colour is passed in, so the parent path is built in the same
      // colour as the subtitle text.
      CharSequence categoryPath = CategoryManager.getInstance()
          .getParentCategoriesHierarchy(catHolder.itemView.getContext(), category.getId(),
              catHolder.txtSubtitle.getCurrentTextColor());
      catHolder.txtSubtitle.setText(categoryPath);

      // The listener reads the category back from this tag, so a recycled row always reports the
      // category it was last bound to.
      catHolder.layoutWrapper.setTag(category);
      catHolder.layoutWrapper.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          Category category = (Category) view.getTag();

          // The launching activity's own intent is reused as the result intent, with only the
          // "category" id extra added before finishing.
          Intent categoryIntent = getActivity().getIntent();
          categoryIntent.putExtra("category", category.getId());
          getActivity().setResult(Activity.RESULT_OK, categoryIntent);
          getActivity().finish();
        }
      });
    }
  }


  @Override public int getViewType(int position) {
    // Every row shares one view type, which is why createViewHolder never looks at viewType.
    return 4755;
  }


  @Subscribe public void onCategoriesQuery(CategoriesQueryEvent event) {
    // Responses to an earlier query are dropped if the user has typed further since;
    // TextUtils.equals also treats two null queries as equal.
    if (TextUtils.equals(getQuery(), event.getQuery())) {
      onQueryLoaded(event.getQuery(), event.getResult(), true, true, false);
    }
  }


  /**
   * Row holder for the recent-category layout, exposing the clickable wrapper and the title and
   * subtitle views that bindViewHolder fills.
   */
  private class CategoryViewHolder extends RecyclerView.ViewHolder {
    View layoutWrapper;
    TextView txtTitle, txtSubtitle;


    public CategoryViewHolder(ViewGroup parent) {
      super(LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_row_product_recent_category, parent, false));

      layoutWrapper = itemView.findViewById(R.id.layoutWrapper);
      txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
      txtSubtitle = (TextView) itemView.findViewById(R.id.txtSubtitle);
    }
  }
}
