/*
 * Renders one discover collection as a home-feed card with a title, a nested grid of its products,
 * stores or users, and a footer that first expands the grid and then opens the full collection.
 * The outer onBindViewHolder loads the items through CollectionManager and configures one shared
 * GridLayoutManager, GridItemDecoration and RecyclerAdapter. It then passes a size-limited slice
 * of the items to the adapter. The inner row holders read the layout manager's span count and the
 * decoration's spacing when they are built, so both must be set before rows are created. The
 * isExpanded flag survives rebinds and raises the item limit.
 */
package com.elletor.android.consumer.ui.holder.home;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.consumer.manager.CollectionManager;
import com.elletor.android.consumer.ui.adapter.HomeRecyclerAdapter;
import com.elletor.android.consumer.ui.view.MinimalStoreView;
import com.elletor.android.consumer.ui.view.MinimalUserView;
import com.elletor.android.discover.model.Collection;
import com.elletor.android.discover.model.CollectionItem;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.MyProfileManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Product;
import com.elletor.android.model.Store;
import com.elletor.android.model.User;
import com.elletor.android.ui.adapter.StableIdAdapter;
import com.elletor.android.ui.view.GridItemDecoration;
import com.elletor.android.util.PicassoInstance;
import com.elletor.android.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

public class InlineCollectionViewHolder extends HomeViewHolder {
  /**
   * Column counts in portrait; landscape doubles each one during bind, so products use 4 columns
   * and stores or users use 2.
   */
  public static final int SPAN_COUNT_PRODUCTS = 2;
  public static final int SPAN_COUNT_STORES = 1;
  public static final int SPAN_COUNT_USERS = 1;

  /**
   * Rows shown before expanding; expanding or landscape doubles the limit, e.g. 6 products become
   * 12 and 3 stores become 6.
   */
  public static final int PRODUCTS_COUNT = 6;
  public static final int STORES_COUNT = 3;
  public static final int USERS_COUNT = 3;

  /**
   * Rebuilt on every bind and read by the ProductViewHolder, StoreViewHolder and UserViewHolder
   * constructors for their span count, so those rows can only be created after a bind has set it.
   */
  private GridLayoutManager layoutManager;
  private final Collection collection;
  /**
   * One decoration shared by every nested list this object builds; its spacing is reset on each
   * bind and subtracted from the product cell width.
   */
  private final GridItemDecoration itemDecoration;

  /**
   * Set by the first footer tap and never cleared here, so the card stays expanded on later
   * rebinds of this object.
   */
  private boolean isExpanded;
  /**
   * Latest list from CollectionManager for this collection's id; trackPreview also checks it to
   * tell whether items have arrived.
   */
  private ArrayList<CollectionItem> collectionItems;

  /**
   * A single adapter is reused for every bind, so every card holder bound by this object shows the
   * same item list.
   */
  private RecyclerAdapter adapter;

  public InlineCollectionViewHolder(Collection collection, HomeRecyclerAdapter.Listener homeListener) {
    // The collection id is passed up as this row's identity.
    super(collection.getId(), homeListener);
    this.collection = collection;

    this.itemDecoration = new GridItemDecoration(0);
    this.adapter = new RecyclerAdapter();
  }

  @Override
  public int getViewType() {
    return ViewHolder.VIEW_ID;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder itemHolder, final int position) {
    ViewHolder holder = (ViewHolder) itemHolder;
    Context context = itemHolder.itemView.getContext();

    // Asks the manager to load items if it has not already, then reads whatever it currently holds
    // for this id.
    CollectionManager.getInstance().fetchCollectionItemsIfNeeded(holder.itemView.getContext(), collection);
    collectionItems = CollectionManager.getInstance().getCollectionItems(collection.getId());

    // SPAN_COUNT_PRODUCTS / 2 evaluates to 1; each branch below sets the real span count before
    // items reach the adapter.
    layoutManager = new GridLayoutManager(context, SPAN_COUNT_PRODUCTS / 2);

    holder.recyclerView.setLayoutManager(layoutManager);
    holder.recyclerView.setAdapter(adapter);

    // The first row gets no top padding; every later card is separated from the one above by
    // card_padding.
    final int bottomPadding = holder.itemView.getResources().getDimensionPixelSize(R.dimen.card_padding);
    holder.itemView.setPadding(holder.itemView.getPaddingLeft(),
        (position == 0) ? 0 : bottomPadding,
        holder.itemView.getPaddingRight(),
        holder.itemView.getPaddingBottom());

    // Landscape shows the larger item limit at once, so the footer there behaves as if the card
    // were already expanded.
    final boolean landscape = holder.itemView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    holder.txtTitle.setText(collection.getName());

    holder.btnViewAll.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MixpanelHelper.track(v.getContext(),
            "Discover: View All",
            MixpanelHelper.createDiscover(collection, "Header"));
        homeListener.onOpenCollection(collection);
      }
    });

    // Once no further expansion is possible, the footer reads as a view-all link; otherwise it
    // shows only a down arrow.
    if (isExpanded || landscape) {
      holder.txtLoadMore.setText(holder.itemView.getResources().getString(R.string.action_view_all));
      holder.txtLoadMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    } else {
      holder.txtLoadMore.setText("");
      holder.txtLoadMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_down_arrow_black, 0);
    }

    // The holder is stored on the footer view so the click handler can rebind that same holder.
    holder.layoutLoadMore.setTag(itemHolder);
    holder.layoutLoadMore.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isExpanded || landscape) {
          MixpanelHelper.track(v.getContext(),
              "Discover: View All",
              MixpanelHelper.createDiscover(collection, "Footer"));

          homeListener.onOpenCollection(collection);
        } else {
          MixpanelHelper.track(v.getContext(), "Discover: Show More", MixpanelHelper.createDiscover(collection));

          // Expand in place and rebind with the larger item limit
          isExpanded = true;
          // The recursive bind recomputes maxItems with isExpanded true, e.g. 6 products become
          // 12, and turns the footer into view-all.
          onBindViewHolder((RecyclerView.ViewHolder) v.getTag(), position);
        }
      }
    });

    // Reset so store and user grids get no spacing after the decoration was last set up for
    // products.
    itemDecoration.setSpacing(0);

    // Product grids get inset margins; ProductViewHolder subtracts these margins from the screen
    // width, so they must be set before rows are created.
    if (collection.isProductOnly()) {
      final int inlineStorePadding = holder.itemView.getResources().getDimensionPixelSize(R.dimen.inline_product_padding);

      LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) holder.recyclerView.getLayoutParams();
      linearLayoutParams.setMargins(inlineStorePadding,
          inlineStorePadding,
          inlineStorePadding,
          inlineStorePadding / 2);

      // Portrait: 2 columns
      // Landscape: 4 columns
      int spanCount = landscape
          ? SPAN_COUNT_PRODUCTS * 2
          : SPAN_COUNT_PRODUCTS;

      layoutManager.setSpanCount(spanCount);

      final int spacing = holder.itemView.getResources().getDimensionPixelOffset(R.dimen.padding_default);
      itemDecoration.setSpacing(spacing);

      // The slice is capped by what is loaded, e.g. 4 loaded products with a limit of 6 shows all
      // 4.
      int maxItems = isExpanded || landscape ? PRODUCTS_COUNT * 2 : PRODUCTS_COUNT;
      adapter.setItems(collectionItems.subList(0, Math.min(collectionItems.size(), maxItems)));
    } else if (collection.isUser()) {
      LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) holder.recyclerView.getLayoutParams();
      linearLayoutParams.setMargins(0, 0, 0, 0);

      layoutManager.setSpanCount(landscape ? SPAN_COUNT_USERS * 2 : SPAN_COUNT_USERS);

      int maxItems = isExpanded || landscape ? USERS_COUNT * 2 : USERS_COUNT;
      adapter.setItems(collectionItems.subList(0, Math.min(collectionItems.size(), maxItems)));
    } else {
      LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) holder.recyclerView.getLayoutParams();
      linearLayoutParams.setMargins(0, 0, 0, 0);

      layoutManager.setSpanCount(landscape ? SPAN_COUNT_STORES * 2 : SPAN_COUNT_STORES);
      int maxItems = isExpanded || landscape ? STORES_COUNT * 2 : STORES_COUNT;
      adapter.setItems(collectionItems.subList(0, Math.min(collectionItems.size(), maxItems)));
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
    return new ViewHolder(parent);
  }

  @Override
  public void trackPreview(Context context, int position) {
    // A preview is logged only when items have loaded or the collection does not need them.
    if ((collection != null) && (collectionItems != null || !collection.requiresItems())) {
      MixpanelHelper.track(context, "Discover: Preview", MixpanelHelper.createDiscover(collection, position));
    }
  }

  public Collection getCollection() {
    return collection;
  }

  /**
   * Outer card view; its constructor attaches the shared decoration to the nested list, so each
   * card holder created adds that same instance.
   */
  public class ViewHolder extends RecyclerView.ViewHolder {
    public static final int VIEW_ID = 4876;

    TextView txtTitle, txtLoadMore;
    View layoutLoadMore;
    Button btnViewAll;
    RecyclerView recyclerView;

    public ViewHolder(ViewGroup parent) {
      super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_inline_collection, parent, false));

      this.txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
      this.txtLoadMore = (TextView) itemView.findViewById(R.id.txtLoadMore);
      this.btnViewAll = (Button) itemView.findViewById(R.id.btnViewAll);
      this.layoutLoadMore = itemView.findViewById(R.id.layoutLoadMore);
      this.recyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerViewItems);
      // Nested scrolling is turned off so the inner grid does not take part in the feed's nested
      // scrolling.
      this.recyclerView.setNestedScrollingEnabled(false);
      this.recyclerView.addItemDecoration(itemDecoration);
    }

    /**
     * Replaces the matching item in the adapter's copy by id and redraws that row; changes for
     * another collection's id are ignored.
     */
    public void notifyCollectionContentChanged(String collectionId, CollectionItem item) {
      if (collection.getId().equals(collectionId)) {
        int pos = adapter.updateItem(item);
        adapter.notifyItemChanged(pos);
      }
    }
  }

  /**
   * Maps each CollectionItem to one of three row holders by view type and hands it the store,
   * product or user it wraps.
   */
  private class RecyclerAdapter extends StableIdAdapter<RecyclerView.ViewHolder> {
    private ArrayList<CollectionItem> items;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // View types come from getItemViewType; any other type produces no holder.
      return viewType == StoreViewHolder.VIEW_ID
          ? new StoreViewHolder(parent)
          : viewType == ProductViewHolder.VIEW_ID
          ? new ProductViewHolder(parent)
          : viewType == UserViewHolder.VIEW_ID
          ? new UserViewHolder(parent)
          : null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      final CollectionItem item = items.get(position);

      // Each branch also checks the holder's class, so an item is bound only when its holder kind
      // matches.
      if (item.isStore()) {
        if (holder instanceof StoreViewHolder) {
          ((StoreViewHolder) holder).onBindViewHolder(position, item.getStore());
        }
      }

      if (item.isProduct()) {
        if (holder instanceof ProductViewHolder) {
          ((ProductViewHolder) holder).onBindViewHolder(position, item.getProduct());
        }
      }

      if (item.isUser()) {
        if (holder instanceof UserViewHolder) {
          ((UserViewHolder) holder).onBindViewHolder(position, item.getUser());
        }
      }
    }

    public void setItems(List<CollectionItem> items) {
      // Copies the slice into a new list, so updateItem edits this copy and not the manager's list
      // the slice was cut from.
      this.items = new ArrayList<>(items);
      notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
      CollectionItem item = items.get(position);
      // Null items and items of none of the three kinds get type 0.
      return item != null
          ? item.isStore()
          ? StoreViewHolder.VIEW_ID
          : item.isProduct()
          ? ProductViewHolder.VIEW_ID
          : item.isUser()
          ? UserViewHolder.VIEW_ID
          : 0
          : 0;
    }

    @Override
    public int getItemCount() {
      return items == null ? 0 : items.size();
    }

    /**
     * Linear search by id; the first match is replaced in place and its index returned, or -1 when
     * nothing matches or no items are set.
     */
    public int updateItem(CollectionItem collectionItem) {
      if (items != null) {
        for (int i = 0; i < items.size(); i++) {
          if (items.get(i).getId().equals(collectionItem.getId())) {
            items.remove(i);
            items.add(i, collectionItem);
            return i;
          }
        }
      }

      return -1;
    }

    public ArrayList<CollectionItem> getItems() {
      return this.items;
    }

    /**
     * Row ids come from item ids.
     */
    @Override
    public String getId(int position) {
      return items.get(position).getId();
    }
  }

  private class ProductViewHolder extends RecyclerView.ViewHolder {
    public static final int VIEW_ID = 4759;

    ImageView imageView;
    private final int width;

    public ProductViewHolder(ViewGroup parent) {
      super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_product_inline, parent, false));
      imageView = (ImageView) itemView.findViewById(R.id.image);

      // parent is the nested list whose margins the product branch of the outer bind set. Example:
      // screen 1080, margins 32 each, spacing 16, span 2 gives (1016 - 16) / 2 = 500.
      LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) parent.getLayoutParams();
      int screenWidth = UiUtil.getScreenWidth(itemView.getContext())
          - linearLayoutParams.rightMargin
          - linearLayoutParams.leftMargin;

      width = (screenWidth - itemDecoration.getSpacing()) / layoutManager.getSpanCount();

      // Height equals width, making each product cell square.
      itemView.getLayoutParams().height = width;
    }

    public void onBindViewHolder(final int position, final Product product) {
      // Cancels any pending load on a recycled image view so an older product's image cannot land
      // on it.
      PicassoInstance.with(itemView.getContext()).cancelRequest(imageView);

      // Loads into a square of the cell width with a center crop; onlyScaleDown leaves smaller
      // images at their own size.
      if (product.hasImages()) {
        PicassoInstance.with(itemView.getContext())
            .load(product.getFirstImageUrl(584))
            .resize(width, width)
            .centerCrop()
            .onlyScaleDown()
            .placeholder(R.color.grey_bg)
            .into(imageView);
      } else {
        imageView.setImageResource(R.color.grey_bg);
      }

      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          MixpanelHelper.track(itemView.getContext(),
              "Discover: Open Item",
              MixpanelHelper.createDiscover(collection, position, product));
          homeListener.onOpenProduct(product);
        }
      });
    }
  }

  /**
   * Store row: MinimalStoreView wrapped in a FrameLayout so the theme's itemForeground can be
   * drawn over it.
   */
  private class StoreViewHolder extends RecyclerView.ViewHolder implements MinimalStoreView.Listener {
    public static final int VIEW_ID = 4758;
    private MinimalStoreView storeView;

    public StoreViewHolder(ViewGroup parent) {
      super(new FrameLayout(parent.getContext()));

      storeView = new MinimalStoreView(parent.getContext());
      ((FrameLayout) itemView).addView(storeView);

      final int[] attrs = new int[]{R.attr.itemForeground};
      // The drawable is taken before the styled attributes are recycled.
      TypedArray ta = itemView.getContext().obtainStyledAttributes(attrs);
      ((FrameLayout) itemView).setForeground(ta.getDrawable(0));
      ta.recycle();

      final int padding = itemView.getResources().getDimensionPixelSize(R.dimen.inline_store_padding);
      itemView.setPadding(padding, padding, padding, padding);

      // Column width after paddings divided by span count, with the image strip a third of it.
      // Example: screen 1080, parent padding 0, own padding 24 each, span 1 gives 1032, so the
      // strip is 344 tall.
      int itemHeight = (UiUtil.getScreenWidth(itemView.getContext())
          - parent.getPaddingRight() - parent.getPaddingLeft()
          - itemView.getPaddingRight() - itemView.getPaddingLeft()) / layoutManager.getSpanCount();

      storeView.getLayoutImages().getLayoutParams().height = itemHeight / 3;
    }

    public void onBindViewHolder(final int position, final Store store) {
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          MixpanelHelper.track(itemView.getContext(),
              "Discover: Open Item",
              MixpanelHelper.createDiscover(collection, position, store));
          homeListener.onOpenStore(store);
        }
      });

      storeView.populate(store, this);
    }

    @Override
    public void followClicked(Store store, MinimalStoreView storeViewHolder) {
      // Signed-in users toggle the follow and the icon shows the returned state; anyone else is
      // handed to the listener to log in.
      if (UserManager.getInstance().hasUser()) {
        boolean followed = MyProfileManager.get().toggleFollowStore(itemView.getContext(), store.getId(), "Discover");
        storeViewHolder.updateFollowIcon(followed);
      } else {
        homeListener.onLoginForFollow(store);
      }
    }
  }

  /**
   * User row framed like the store row; its two product strips share one computed height.
   */
  private class UserViewHolder extends RecyclerView.ViewHolder implements MinimalUserView.Listener {
    public static final int VIEW_ID = 4760;
    private final MinimalUserView userView;
    private final int height;

    public UserViewHolder(ViewGroup parent) {
      super(new FrameLayout(parent.getContext()));

      userView = new MinimalUserView(parent.getContext());
      ((FrameLayout) itemView).addView(userView);

      final int[] attrs = new int[]{R.attr.itemForeground};
      TypedArray ta = itemView.getContext().obtainStyledAttributes(attrs);
      ((FrameLayout) itemView).setForeground(ta.getDrawable(0));
      ta.recycle();

      final int padding = itemView.getResources().getDimensionPixelSize(R.dimen.inline_store_padding);
      userView.setPadding(padding, padding, padding, padding);

      // Example: screen 1080, no parent padding, padding 24, span 1 gives 1032; with a divider of
      // 6 the strip height is (1032 - 12) / 3 = 340.
      int itemWidth = (UiUtil.getScreenWidth(itemView.getContext())
          - parent.getPaddingRight() - parent.getPaddingLeft()
          - padding * 2) / layoutManager.getSpanCount();

      height = (itemWidth - itemView.getResources().getDimensionPixelSize(R.dimen.user_minimal_divider) * 2) / 3;
      userView.getLayoutProducts().getLayoutParams().height = height;
      userView.getLayoutProducts2().getLayoutParams().height = height;

      userView.getLayoutUser().setPadding(0, 0, 0, 0);
    }

    public void onBindViewHolder(final int position, final User user) {
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          MixpanelHelper.track(itemView.getContext(),
              "Discover: Open Item",
              MixpanelHelper.createDiscover(collection, position, user));
          homeListener.onOpenProfile(user);
        }
      });

      // Passes along the strip height computed in the constructor with the user.
      userView.populate(user, this, 4358, height);
    }

    @Override
    public void followClicked(User targetUser) {
      // Same login gate as the store row: toggle and show the returned state, or ask the listener
      // to log in.
      if (UserManager.getInstance().hasUser()) {
        boolean followed = MyProfileManager.get().toggleFollowUser(itemView.getContext(), targetUser.getId(), "Discover");
        userView.updateFollowIcon(followed);
      } else {
        homeListener.onLoginForFollow(targetUser);
      }
    }
  }
}
