/*
 * Shows marketplace categories as a horizontally scrolling strip of centred names in one home-feed
 * row, and each name opens its category through the home listener. Every bind attaches a fresh
 * horizontal LinearLayoutManager and a new Adapter. The adapter reads the list held by the outer
 * object, so changes to that list show after the next bind. No preview is tracked for this row.
 */
package com.elletor.android.consumer.ui.holder.home;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.consumer.ui.adapter.HomeRecyclerAdapter;
import com.elletor.android.discover.model.MarketplaceCategory;

import java.util.ArrayList;

public class MarketplaceCategoriesViewHolder extends HomeViewHolder {
  public static final int ID = 4762;
  private ArrayList<MarketplaceCategory> marketplaceCategories;

  public MarketplaceCategoriesViewHolder(ArrayList<MarketplaceCategory> marketplaceCategories,
                                         HomeRecyclerAdapter.Listener listener) {
    // The row identity is a fixed string rather than one taken from the data.
    super("MarketplaceCategoriesViewHolder", listener);
    this.marketplaceCategories = marketplaceCategories;
  }

  @Override
  public void trackPreview(Context context, int position) {

  }

  @Override
  public int getViewType() {
    return ID;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
    ViewHolder holder = (ViewHolder) vh;

    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(holder.itemView.getContext());
    linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

    holder.recyclerView.setLayoutManager(linearLayoutManager);
    holder.recyclerView.setAdapter(new Adapter());
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
    return new ViewHolder(parent);
  }

  public class Adapter extends RecyclerView.Adapter<ItemViewHolder> {
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int type) {
      return new ItemViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
      // The category is stored on the row view and read back on click, so a recycled row opens the
      // category it currently shows.
      final MarketplaceCategory category = marketplaceCategories.get(position);

      holder.txtTitle.setGravity(Gravity.CENTER_HORIZONTAL);
      holder.txtTitle.setText(category.getName());
      holder.itemView.setTag(category);
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          homeListener.onOpenCategory((MarketplaceCategory) v.getTag());
        }
      });
    }

    @Override
    public int getItemCount() {
      // A null list yields an empty strip.
      return marketplaceCategories == null ? 0 : marketplaceCategories.size();
    }
  }

  class ItemViewHolder extends RecyclerView.ViewHolder {
    /**
     * Field initializers run after super(), so itemView is already inflated when this lookup
     * happens.
     */
    private final TextView txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);

    ItemViewHolder(ViewGroup parent) {
      super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_marketplace_category, parent, false));
    }
  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    private final RecyclerView recyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerView);

    public ViewHolder(ViewGroup parent) {
      super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_marketplace_categories, parent, false));
      // Nested scrolling is off so the strip does not take part in the feed's nested scrolling.
      recyclerView.setNestedScrollingEnabled(false);
    }
  }
}
