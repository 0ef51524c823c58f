/*
 * Builds the home feed as a list of row holders, one per row, where each holder supplies its own
 * view type, id, view creation, binding and preview tracking. Row order is a placeholder first,
 * then marketplace categories, then recently viewed products, then one row per collection. Calling
 * setCollections or setupMarketplaceCategories rebuilds the whole holder list and refreshes every
 * row, while setPlaceholderHeight and notifyCollectionChanged refresh a single row. The adapter
 * delegates per-position work to the holder at that index in viewTypes.
 */
package com.elletor.android.consumer.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.elletor.android.consumer.manager.CollectionManager;
import com.elletor.android.consumer.ui.holder.home.BannerCollectionViewHolder;
import com.elletor.android.consumer.ui.holder.home.CarouselCollectionViewHolder;
import com.elletor.android.consumer.ui.holder.home.HomeViewHolder;
import com.elletor.android.consumer.ui.holder.home.InlineCollectionViewHolder;
import com.elletor.android.consumer.ui.holder.home.MarketplaceCategoriesViewHolder;
import com.elletor.android.consumer.ui.holder.home.PlaceholderViewHolder;
import com.elletor.android.consumer.ui.holder.home.RecentlyViewedProductsViewHolder;
import com.elletor.android.discover.model.Collection;
import com.elletor.android.discover.model.MarketplaceCategory;
import com.elletor.android.manager.ConfigManager;
import com.elletor.android.manager.RecentlyViewedManager;
import com.elletor.android.model.Config;
import com.elletor.android.model.Product;
import com.elletor.android.model.Store;
import com.elletor.android.model.User;
import com.elletor.android.ui.adapter.StableIdAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class HomeRecyclerAdapter extends StableIdAdapter<RecyclerView.ViewHolder> {

    /**
     * Callbacks passed to every row holder built in createViewTypes, so taps in any section reach
     * the one host that created the adapter.
     */
    public interface Listener {
        void onOpenCollection(Collection collection);

        void onOpenCategory(MarketplaceCategory category);

        void onOpenProduct(Product product);

        void onOpenStore(Store store);

        void onOpenProfile(User user);

        void onLoginForFollow(Store store);

        void onLoginForFollow(User user);
    }

    /**
     * Holders get listener.get() at build time, so a rebuild after the listener has been garbage
     * collected hands them null.
     */
    private WeakReference<Listener> weakListener;
    private ArrayList<Collection> collections;
    private ArrayList<MarketplaceCategory> discoverCategories;
    /**
     * Index in this list equals adapter position; getItemViewType, getId, onBindViewHolder and
     * preview tracking all read the same entry, so it must only be replaced as a whole by
     * createViewTypes.
     */
    private ArrayList<HomeViewHolder> viewTypes;
    /**
     * Kept so that every rebuild creates the placeholder with the latest height; it is 0 until
     * setPlaceholderHeight is called.
     */
    private int height;

    /**
     * Updates the existing placeholder holder in place and redraws only row 0, instead of
     * rebuilding every row.
     */
    public void setPlaceholderHeight(int height) {
        this.height = height;

        if (viewTypes != null && viewTypes.size() > 0) {
            // createViewTypes always puts the placeholder at index 0, so this check only fails
            // before the list has been built.
            if (viewTypes.get(0) instanceof PlaceholderViewHolder) {
                PlaceholderViewHolder viewHolder = (PlaceholderViewHolder) viewTypes.get(0);
                viewHolder.setHeight(height);

                notifyItemChanged(0);
            }
        }
    }

    /**
     * The listener is wrapped before createViewTypes runs because holders receive it while they
     * are built; collections and categories are still null here, so the first list is the
     * placeholder (height 0) plus, at most, the recently viewed row.
     */
    public HomeRecyclerAdapter(Context context, Listener listener) {
        viewTypes = new ArrayList<>();
        weakListener = new WeakReference<>(listener);

        createViewTypes();
    }

    /**
     * Replaces the list rather than copying it, then rebuilds every row and does a full refresh.
     */
    public void setCollections(ArrayList<Collection> collections) {
        this.collections = collections;
        notifyViewTypesChanged();
    }

    /**
     * Turns the configured category ids into MarketplaceCategory objects; when the config has no
     * mapping, nothing is rebuilt and the previous categories stay.
     */
    public void setupMarketplaceCategories() {
        ArrayList<Config.CollectionCategoryMapping> mapping = ConfigManager.getInstance().getMapping();

        if (mapping != null) {
            discoverCategories = new ArrayList<>();

            // Mapping order is kept and ids that CollectionManager cannot resolve are dropped; an
            // empty result leaves out the categories row on rebuild.
            for (Config.CollectionCategoryMapping map : mapping) {
                MarketplaceCategory marketplaceCategory = CollectionManager.getInstance().getMarketplaceCategory(map.getCategoryId());
                if (marketplaceCategory != null) {
                    discoverCategories.add(marketplaceCategory);
                }
            }

            notifyViewTypesChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // Picks the first holder whose view type matches; if none matches, null is returned.
        for (HomeViewHolder viewTypeHolder : viewTypes) {
            if (viewType == viewTypeHolder.getViewType()) {
                viewHolder = viewTypeHolder.onCreateViewHolder(parent, viewType);
                break;
            }
        }
        return viewHolder;
    }

    @Override
    public String getId(int position) {
        // Stable ids come from the row holder, so they follow the row's content rather than its
        // position.
        return viewTypes.get(position).getId();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Works because the view type used to create this holder came from the same index in
        // viewTypes.
        viewTypes.get(position).onBindViewHolder(holder, position);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Track as preview
        int position = holder.getAdapterPosition();
        // The adapter position is NO_POSITION while a data-set change is pending layout, and there
        // is then no holder entry to track against.
        if (position != RecyclerView.NO_POSITION) {
            HomeViewHolder viewTypeHolder = viewTypes.get(position);
            // The application context is passed so the tracker does not hold on to the activity
            // behind the view.
            viewTypeHolder.trackPreview(holder.itemView.getContext().getApplicationContext(), position);
        }
    }

    private void createViewTypes() {
        viewTypes = new ArrayList<>();
        // Always first, which is what setPlaceholderHeight relies on when it looks at index 0.
        viewTypes.add(new PlaceholderViewHolder(height));
        if (discoverCategories != null && !discoverCategories.isEmpty()) {
            viewTypes.add(new MarketplaceCategoriesViewHolder(discoverCategories, weakListener.get()));
        }

        if (RecentlyViewedManager.get().hasEnoughProducts()) {
            viewTypes.add(new RecentlyViewedProductsViewHolder(RecentlyViewedManager.get().getProducts(), weakListener.get()));
        }
        if (collections != null) {
            for (int i = 0; i < collections.size(); i++) {
                Collection collection = collections.get(i);
                // Only non-mixed collections get the carousel or inline row; e.g. layout
                // "carousel" with isMixed true, or any other layout string, falls through to a
                // banner row.
                if (collection.getLayout().equals("carousel") && !collection.isMixed()) {
                    viewTypes.add(new CarouselCollectionViewHolder(collection, weakListener.get()));
                } else if (collection.getLayout().equals("inline") && !collection.isMixed()) {
                    viewTypes.add(new InlineCollectionViewHolder(collection, weakListener.get()));
                } else {
                    viewTypes.add(new BannerCollectionViewHolder(collection, weakListener.get()));
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return viewTypes.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return viewTypes == null ? 0 : viewTypes.size();
    }

    /**
     * Needed after any input change, because the positions of every later row shift when a section
     * appears or disappears.
     */
    private void notifyViewTypesChanged() {
        createViewTypes();
        this.notifyDataSetChanged();
    }

    /**
     * Redraws one collection's row; -1 from the lookup means the id is not currently shown and
     * nothing is redrawn.
     */
    public void notifyCollectionChanged(String collectionId) {
        int index = getCollectionIndex(collectionId);
        if (index <= getItemCount() && index != -1) {
            notifyItemChanged(index);
        }
    }

    /**
     * Only banner, inline and carousel holders carry collections, so other rows are skipped; the
     * first holder with an equal id wins.
     */
    private int getCollectionIndex(String collectionId) {
        for (int i = 0; i < viewTypes.size(); i++) {
            HomeViewHolder concreteHolder = viewTypes.get(i);
            if (concreteHolder instanceof BannerCollectionViewHolder) {
                Collection collection = ((BannerCollectionViewHolder) concreteHolder).getCollection();
                if (collection.getId().equals(collectionId)) {
                    return i;
                }
            } else if (concreteHolder instanceof InlineCollectionViewHolder) {
                Collection collection = ((InlineCollectionViewHolder) concreteHolder).getCollection();
                if (collection.getId().equals(collectionId)) {
                    return i;
                }
            } else if (concreteHolder instanceof CarouselCollectionViewHolder) {
                Collection collection = ((CarouselCollectionViewHolder) concreteHolder).getCollection();
                if (collection.getId().equals(collectionId)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
