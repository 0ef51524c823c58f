/*
 * Shows a collection in the home feed as a titled row: a "view all" button above a horizontal
 * nested list of the collection's stores, products or users. The outer class holds the Collection
 * and one RecyclerAdapter. Each bind reloads collectionItems from CollectionManager, attaches the
 * adapter to the row's inner RecyclerView and sets the list's height by content type. The adapter
 * reads the same collectionItems list for its count, types and binding, and adds one trailing
 * show-more cell. Each item click logs an analytics event and then calls the matching homeListener
 * method.
 */
package com.elletor.android.consumer.ui.holder.home;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.consumer.manager.CollectionManager;
import com.elletor.android.consumer.ui.adapter.HomeRecyclerAdapter;
import com.elletor.android.consumer.ui.view.SplitStoreView;
import com.elletor.android.discover.model.Collection;
import com.elletor.android.discover.model.CollectionItem;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.model.Product;
import com.elletor.android.model.Store;
import com.elletor.android.model.User;
import com.elletor.android.ui.listener.SnappyScrollListener;
import com.elletor.android.ui.transform.CircleTransform;
import com.elletor.android.util.PicassoInstance;

import java.util.ArrayList;

public class CarouselCollectionViewHolder extends HomeViewHolder {

    private final Collection collection;
    /**
     * The adapter is created once per row and reused on every bind, so a recycled row view gets
     * this same adapter attached again.
     */
    private RecyclerAdapter adapter;
    /**
     * Null until the first bind, and replaced on each bind. While it is null or empty, the adapter
     * reports zero items.
     */
    private ArrayList<CollectionItem> collectionItems;

    public CarouselCollectionViewHolder(Collection collection, HomeRecyclerAdapter.Listener listener) {
        super(collection.getId(), listener);

        this.collection = collection;
        this.adapter = new RecyclerAdapter();
    }

    @Override
    public int getViewType() {
        return ViewHolder.VIEW_ID;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;

        // The fetch is requested first, and the current list is then read. The size check further
        // down dereferences that list, so getCollectionItems is expected to return a list here,
        // even if it is empty.
        CollectionManager.getInstance().fetchCollectionItemsIfNeeded(holder.itemView.getContext(), collection);
        collectionItems = CollectionManager.getInstance().getCollectionItems(collection.getId());

        // A new horizontal, non-reversed layout manager is set on every bind.
        LinearLayoutManager layoutManager = new LinearLayoutManager(viewHolder.itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        holder.recyclerViewItems.setLayoutManager(layoutManager);
        // Setting the adapter again on each bind makes the inner list re-read the item count from
        // the freshly loaded collectionItems.
        holder.recyclerViewItems.setAdapter(adapter);

        int card_padding = holder.itemView.getResources().getDimensionPixelSize(R.dimen.card_padding);
        // Only the top padding changes. The first row gets 0 and every later row gets
        // card_padding. For example, position 0 gives top 0, and position 3 gives card_padding.
        holder.itemView.setPadding(holder.itemView.getPaddingLeft(), position == 0 ? 0 : card_padding, holder.itemView.getPaddingRight(), holder.itemView.getPaddingBottom());

        holder.txtTitle.setText(collection.getName());
        holder.btnViewAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixpanelHelper.track(v.getContext(), "Discover: View All", MixpanelHelper.createDiscover(collection, "Header"));
                homeListener.onOpenCollection(collection);
            }
        });

        // Scrolling back to the start keeps a recycled row from showing the previous collection's
        // scroll offset.
        holder.recyclerViewItems.scrollToPosition(0);

        // The height is changed only when the first item exists and the content type is one of the
        // three handled. Otherwise the list keeps its current layout height.
        if (collectionItems.size() > 0 && collectionItems.get(0) != null) {
            // Setting correct height for recycler view depending on the contents shown in recyclerview
            if (collection.getContentType().equals("stores")) {
                holder.recyclerViewItems.getLayoutParams().height = holder.itemView.getContext().getResources().getDimensionPixelSize(R.dimen.collection_carousel_store_height);
            } else if (collection.getContentType().equals("products")) {
                holder.recyclerViewItems.getLayoutParams().height = holder.itemView.getContext().getResources().getDimensionPixelSize(R.dimen.collection_carousel_product_height);
            } else if (collection.getContentType().equals("users")) {
                holder.recyclerViewItems.getLayoutParams().height = holder.itemView.getContext().getResources().getDimensionPixelSize(R.dimen.collection_carousel_user_height);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent);
    }

    @Override
    public void trackPreview(final Context context, int adapterPosition) {
        // The preview is logged only once items have been loaded into this row, or when the
        // collection does not require items.
        if (collection != null && (collectionItems != null || !collection.requiresItems())) {
            MixpanelHelper.track(context, "Discover: Preview", MixpanelHelper.createDiscover(collection, adapterPosition));
        }
    }

    public Collection getCollection() {
        return collection;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * This id must differ from the view types of the other rows that share the outer adapter.
         */
        public static final int VIEW_ID = 4875;

        TextView txtTitle;
        Button btnViewAll;
        RecyclerView recyclerViewItems;

        public ViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_carousel_collection, parent, false));

            this.txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            this.btnViewAll = (Button) itemView.findViewById(R.id.btnViewAll);
            this.recyclerViewItems = (RecyclerView) itemView.findViewById(R.id.recyclerViewItems);

            // The scroll listener is attached once, at creation, so rebinding the row never adds a
            // second one.
            recyclerViewItems.setNestedScrollingEnabled(false);
            recyclerViewItems.addOnScrollListener(new SnappyScrollListener());
        }

        /**
         * Acts only when the change belongs to this row's collection. It finds the item's position
         * by id through the adapter and refreshes just that cell.
         */
        public void notifyCollectionContentChanged(String collectionId, CollectionItem collectionItem) {
            if (CarouselCollectionViewHolder.this.collection.getId().equals(collectionId)) {
                int itemIndex = adapter.getItemIndex(collectionItem);
                adapter.notifyItemChanged(itemIndex);
            }
        }
    }

    private class StoreViewHolder extends RecyclerView.ViewHolder {
        /**
         * The item view-type ids 4757 to 4760 are what getItemViewType returns, and
         * onCreateViewHolder matches them to pick a holder. None of them is 0.
         */
        public static final int VIEW_ID = 4758;

        private final SplitStoreView storeView;

        public StoreViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_store_carousel, parent, false));

            this.storeView = (SplitStoreView) itemView.findViewById(R.id.splitStoreView);
        }

        /**
         * The position is captured for the analytics event. The store is stored as the item tag
         * and read back on click, so the click uses the last bound store.
         */
        public void onBindViewHolder(final int position, Store store) {
            this.storeView.populate(store);

            itemView.setTag(store);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Store store = (Store) itemView.getTag();

                    // The event carries the collection, the item's position and the store, and is
                    // logged before the store is opened.
                    MixpanelHelper.track(v.getContext(), "Discover: Open Item", MixpanelHelper.createDiscover(collection, position, store));

                    homeListener.onOpenStore(store);
                }
            });
        }
    }

    private class ProductViewHolder extends RecyclerView.ViewHolder {
        public static final int VIEW_ID = 4759;

        ImageView imageView;

        public ProductViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_product_carousel, parent, false));

            this.imageView = (ImageView) itemView.findViewById(R.id.image);
        }

        public void onBindViewHolder(final int position, Product product) {
            // With an image, the product's first image URL is loaded, square-resized to
            // carousel_product_image_size and centre-cropped. Without one, any pending load is
            // cancelled and the view is cleared so it shows no earlier product.
            if (product.hasImages()) {
                PicassoInstance
                        .with(itemView.getContext())
                        .load(product.getFirstImageUrl(584))
                        .resizeDimen(R.dimen.carousel_product_image_size, R.dimen.carousel_product_image_size)
                        .centerCrop()
                        .placeholder(R.color.white)
                        .into(imageView);
            } else {
                PicassoInstance.with(itemView.getContext()).cancelRequest(imageView);
                imageView.setImageDrawable(null);
            }

            itemView.setTag(product);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The product is read from the tag set during the latest bind, not from the
                    // bind parameter.
                    Product product = (Product) itemView.getTag();

                    MixpanelHelper.track(v.getContext(), "Discover: Open Item", MixpanelHelper.createDiscover(collection, position, product));

                    homeListener.onOpenProduct((Product) itemView.getTag());
                }
            });
        }
    }

    private class UserViewHolder extends RecyclerView.ViewHolder {
        public static final int VIEW_ID = 4760;

        ImageView imageMain;
        TextView txtName;
        TextView txtUsername;
        ImageView product1;
        ImageView product2;
        ImageView product3;
        ImageView product4;


        public UserViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_user_carousel, parent, false));

            imageMain = (ImageView) itemView.findViewById(R.id.imageMain);
            txtName = (TextView) itemView.findViewById(R.id.txtName);
            txtUsername = (TextView) itemView.findViewById(R.id.txtUsername);

            product1 = (ImageView) itemView.findViewById(R.id.imgProduct1);
            product2 = (ImageView) itemView.findViewById(R.id.imgProduct2);
            product3 = (ImageView) itemView.findViewById(R.id.imgProduct3);
            product4 = (ImageView) itemView.findViewById(R.id.imgProduct4);
        }

        public void onBindViewHolder(final int position, User user) {
            // The name is set to empty when it is missing, so a recycled view does not keep the
            // previous user's name.
            if (user.hasName()) {
                txtName.setText(user.getName());
            } else {
                txtName.setText("");
            }

            txtUsername.setText(user.getUsername());

            // The avatar is cropped to a circle by CircleTransform and has no placeholder. Without
            // an avatar, any pending load is cancelled and the image is cleared.
            if (user.hasAvatar()) {
                PicassoInstance
                        .with(itemView.getContext())
                        .load(user.getAvatar().getUrl(142))
                        .resizeDimen(R.dimen.carousel_user_avatar_size, R.dimen.carousel_user_avatar_size)
                        .centerCrop()
                        .transform(new CircleTransform())
                        .into(imageMain);
            } else {
                PicassoInstance.with(itemView.getContext()).cancelRequest(imageMain);
                imageMain.setImageDrawable(null);
            }

            itemView.setTag(user);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    User user = (User) itemView.getTag();

                    MixpanelHelper.track(v.getContext(), "Discover: Open Item", MixpanelHelper.createDiscover(collection, position, user));
                    homeListener.onOpenProfile(user);
                }
            });

            // The four thumbnail slots take liked products at indexes 0 to 3 in order.
            setProduct(user, 0, product1);
            setProduct(user, 1, product2);
            setProduct(user, 2, product3);
            setProduct(user, 3, product4);
        }

        /**
         * The slot is skipped if its view is absent. If the user has no liked product at this
         * index, or the product has no images, any pending load is cancelled and the slot is
         * filled with grey_bg. For example, a user with two liked products gets images in slots 0
         * and 1 and grey in slots 2 and 3. The product id is set as the tag only when an image is
         * loaded.
         */
        private void setProduct(User user, int index, ImageView imgView) {
            if (imgView != null) {
                if (user.getLikedProducts() != null && user.getLikedProducts().size() > index) {
                    Product product = user.getLikedProducts().get(index);

                    if (product.getImages() != null && !product.getImages().isEmpty()) {
                        PicassoInstance
                                .with(imgView.getContext())
                                .load(product.getImages().get(0).getUrl())
                                .resizeDimen(R.dimen.carousel_user_product_size, R.dimen.carousel_user_product_size)
                                .centerCrop()
                                .placeholder(R.color.grey_bg)
                                .into(imgView);

                        imgView.setTag(product.getId());
                    } else {
                        PicassoInstance.with(imgView.getContext()).cancelRequest(imgView);
                        imgView.setImageDrawable(new ColorDrawable(imgView.getResources().getColor(R.color.grey_bg)));
                    }
                } else {
                    PicassoInstance.with(imgView.getContext()).cancelRequest(imgView);
                    imgView.setImageDrawable(new ColorDrawable(imgView.getResources().getColor(R.color.grey_bg)));
                }
            }
        }
    }

    private class ShowMoreViewHolder extends RecyclerView.ViewHolder {
        public static final int VIEW_ID = 4757;

        private Button btnViewAll;

        public ShowMoreViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_show_more_carousel, parent, false));

            btnViewAll = (Button) itemView.findViewById(R.id.btnViewAll);
        }

        /**
         * The collection is stored as the button's tag, and the click opens the collection read
         * from that tag after logging a "View All" event with source "Content".
         */
        public void onBindViewHolder() {
            btnViewAll.setTag(collection);
            btnViewAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MixpanelHelper.track(v.getContext(), "Discover: View All", MixpanelHelper.createDiscover(collection, "Content"));
                    homeListener.onOpenCollection((Collection) v.getTag());
                }
            });
        }
    }

    private class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each known view-type id maps to its holder class. Any other id, including 0, yields
            // null.
            return viewType == StoreViewHolder.VIEW_ID ? new StoreViewHolder(parent) :
                    viewType == ProductViewHolder.VIEW_ID ? new ProductViewHolder(parent) :
                            viewType == UserViewHolder.VIEW_ID ? new UserViewHolder(parent) :
                                    viewType == ShowMoreViewHolder.VIEW_ID ? new ShowMoreViewHolder(parent) : null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The show-more cell needs no data. For every other position, the item at that index
            // is bound by whichever of the three independent kind checks matches, and the holder
            // is cast to the matching class.
            if (holder instanceof ShowMoreViewHolder) {
                ShowMoreViewHolder smViewHolder = (ShowMoreViewHolder) holder;
                smViewHolder.onBindViewHolder();
            } else {
                CollectionItem collectionItem = collectionItems.get(position);

                if (collectionItem.isStore()) {
                    StoreViewHolder storeViewHolder = (StoreViewHolder) holder;
                    storeViewHolder.onBindViewHolder(position, collectionItem.getStore());
                }

                if (collectionItem.isProduct()) {
                    ProductViewHolder productViewHolder = (ProductViewHolder) holder;
                    productViewHolder.onBindViewHolder(position, collectionItem.getProduct());
                }

                if (collectionItem.isUser()) {
                    UserViewHolder userViewHolder = (UserViewHolder) holder;
                    userViewHolder.onBindViewHolder(position, collectionItem.getUser());
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Stays 0 when the item is null or is not a store, product or user.
            int viewId = 0;

            // Every position from the list size onward is the show-more cell. For example, with 5
            // items, positions 0 to 4 are items and position 5 is show-more, which gives a count
            // of 6.
            if (position >= collectionItems.size()) {
                viewId = ShowMoreViewHolder.VIEW_ID;
            } else {
                CollectionItem collectionItem = collectionItems.get(position);

                if (collectionItem != null) {
                    if (collectionItem.isStore()) {
                        viewId = StoreViewHolder.VIEW_ID;
                    } else if (collectionItem.isProduct()) {
                        viewId = ProductViewHolder.VIEW_ID;
                    } else if (collectionItem.isUser()) {
                        viewId = UserViewHolder.VIEW_ID;
                    }
                }
            }

            return viewId;
        }

        @Override
        public int getItemCount() {
            return (collectionItems == null || collectionItems.isEmpty()) ? 0 :
                    collectionItems.size() + 1;   // +1 for the show more, view all item
        }

        /**
         * Does a linear search that compares ids. It returns -1 when the list is null or no item
         * has the same id.
         */
        public int getItemIndex(CollectionItem collectionItem) {
            if (collectionItems != null) {
                for (int i = 0; i < collectionItems.size(); i++) {
                    if (collectionItems.get(i).getId().equals(collectionItem.getId())) {
                        return i;
                    }
                }
            } else {
                return -1;
            }

            return -1;
        }
    }
}
