/*
 * Shows a captioned grid of product photos inside one form row: an add tile always sits in the
 * first cell, followed by one tile per existing or uploading image. Callers feed images through
 * supplyImageProgress or supplyImageProducts, which rebuild the shared gridDatas list that the
 * inner Adapter reads on every bind, while the removal calls edit that list in place. An
 * ItemTouchHelper lets the user drag image tiles to reorder them, and when a drag ends the whole
 * order goes to the Listener as a fresh list of ImageProgress. The gridDataIds map keeps each
 * image's grid id stable across rebuilds, keyed by its url or path.
 */
package com.elletor.android.merchant.ui.holder.product;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elletor.android.R;
import com.elletor.android.merchant.model.ImageProgress;
import com.elletor.android.merchant.model.UploadImage;
import com.elletor.android.merchant.ui.holder.MerchantViewHolder;
import com.elletor.android.model.ProductImage;
import com.elletor.android.ui.widget.ElletorTextView;
import com.elletor.android.util.PicassoInstance;
import com.elletor.android.util.aFileChooser.FileUtils;

import java.util.ArrayList;
import java.util.Hashtable;

public class ProductPhotosViewHolder extends MerchantViewHolder {

    private Listener listener;
    private String caption;
    /**
     * Created anew on each bind, and the remove calls below notify it, so they expect the row to
     * have been bound once.
     */
    private Adapter adapter;

    /**
     * Next id to hand out. It starts at 1 because the add tile uses id 0, so no image id equals
     * the add tile's.
     */
    private int gridDataIdCounter = 1;
    private Hashtable<String /* image url or path */, Integer /* grid data id */> gridDataIds = new Hashtable<>();
    /**
     * Null until the first bind or supply. Once set, index 0 is the add tile and later indices
     * hold the images in display order.
     */
    private ArrayList<GridData> gridDatas;

    public ProductPhotosViewHolder(String caption, ProductPhotosViewHolder.Listener listener) {
        // Uses the class's simple name as the id, so two instances built this way share one id.
        this(ProductPhotosViewHolder.class.getSimpleName(), caption, listener);
    }

    public ProductPhotosViewHolder(String id, String caption, ProductPhotosViewHolder.Listener listener) {
        super(id);
        this.caption = caption;
        this.listener = listener;
    }

    @Override public int getViewType() {
        // Differs from the 100 and 106 returned by the other holders in this document.
        return 102;
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder) holder;
        Context context = vh.itemView.getContext();
        vh.caption.setText(caption);

        // Keeps any data already supplied and only seeds the add tile when nothing is present.
        setupGridData();
        // The column count is recomputed on each bind, so a rebind after rotation picks up the new
        // orientation.
        vh.recyclerView.setLayoutManager(new GridLayoutManager(context, getSpanCount(context)));
        // A fresh adapter per bind reads the shared gridDatas, so data supplied before the first
        // bind appears here.
        adapter = new Adapter();
        vh.recyclerView.setAdapter(adapter);
        // Nested scrolling is off so that scrolling is left to the enclosing list.
        vh.recyclerView.setNestedScrollingEnabled(false);

        // Runs after the adapter is set because the drag callback uses both it and gridDatas.
        setupItemTouchHelper(vh);
    }

    private int getSpanCount(Context context) {
        // Six columns in landscape, four otherwise, including when no context is given.
        return context == null
               || Configuration.ORIENTATION_LANDSCAPE != context.getResources().getConfiguration().orientation
               ? 4
               : 6;
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_edit_photos, parent, false);
        return new ViewHolder(v);
    }

    private void setupItemTouchHelper(ViewHolder vh) {
        // Dragging is allowed in all four directions, and the swipe directions are 0, so tiles
        // cannot be swiped away.
        ItemTouchHelper.Callback c = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {

            // Tile captured when a drag starts. It is null outside a drag, which makes onMove
            // leave the list alone.
            private GridData object;
            // Drives the translucent look in onChildDraw.
            private boolean isDragging;

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // The add tile and the image tiles have different view types, so dropping onto the
                // add tile is refused here.
                if (viewHolder.getItemViewType() != target.getItemViewType()) {
                    return false;
                }

                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();

                // do not allow a swap if position is out of range
                if (object != null && fromPosition > -1 && toPosition > -1 && fromPosition < gridDatas.size() && toPosition < gridDatas.size()) {
                    // only sortable grid data objects can be moved
                    if (gridDatas.get(fromPosition).sortable && gridDatas.get(toPosition).sortable) {

                        // move immediately
                        gridDatas.remove(fromPosition);
                        // The captured tile is the one at fromPosition, since each step moves it
                        // along. For example, dragging from 3 to 1 turns [add,A,B,C] into
                        // [add,C,A,B].
                        gridDatas.add(toPosition, object);
                        adapter.notifyItemMoved(fromPosition, toPosition);
                    }
                }

                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // nothing to do here
            }

            @Override
            public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Returning 0 for the add tile means it can never be picked up.
                return viewHolder instanceof AddViewHolder ? 0 : super.getDragDirs(recyclerView, viewHolder);
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    // Starting a drag records the tile under the finger. An out-of-range position
                    // leaves object null, so onMove changes nothing.
                    int position = viewHolder.getAdapterPosition();
                    if (position > -1 && gridDatas.size() > position) {
                        isDragging = true;
                        object = gridDatas.get(position);
                    }

                } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                    // Reached when the drag ends, so the listener gets the final order once per
                    // gesture rather than once per step.
                    notifyListenerImagesHasNewOrder();
                    isDragging = false;
                    object = null;
                }

                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // The dragged tile is drawn at 70% opacity and returns to full once the drag flag
                // is cleared.
                viewHolder.itemView.setAlpha(isDragging ? 0.7f : 1);
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        // The grid is the row view's, which a new holder object for the same row may bind again,
        // so the view keeps its helper and the old one is detached.
        if (vh.touchHelper != null) {
            vh.touchHelper.attachToRecyclerView(null);
        }
        vh.touchHelper = new ItemTouchHelper(c);
        vh.touchHelper.attachToRecyclerView(vh.recyclerView);
    }

    /**
     * Builds the list in display order and skips the add tile, which has neither image. A tile
     * holding both images counts as its product image.
     */
    private void notifyListenerImagesHasNewOrder() {
        // update the order of all elements
        ArrayList<ImageProgress> imageProgresses = new ArrayList<>();
        for (GridData gridData : gridDatas) {
            if (gridData.productImage != null) {
                imageProgresses.add(new ImageProgress(null, gridData.productImage));
            } else if (gridData.uploadImage != null) {
                imageProgresses.add(new ImageProgress(gridData.uploadImage, null));
            }
        }

        // notify listener
        listener.onDidReorderImages(imageProgresses);
    }

    private void setupGridData() {
        // do not override existing grid data
        if (gridDatas == null) {
            // data for the grid starts with the 'add' button
            gridDatas = new ArrayList<>();
            gridDatas.add(new GridData(true, 0));
        }
    }

    /**
     * get an id for a given grid element, which is unique within this holder
     */
    private Integer getGridId(ProductImage image) {
        // Keyed by getRowUrl(), so the same image keeps its id across supplies.
        return getGridDataId(image.getRowUrl());
    }

    private Integer getGridId(UploadImage uploadImage) {
        // Keyed by the path of the upload's uri.
        return getGridDataId(uploadImage.getUri().getPath());
    }

    /**
     * Hands out ids in order of first sight: keys a, b, a give 1, 2, 1. Entries are never removed,
     * so an image that is removed and supplied again gets its old id.
     */
    private Integer getGridDataId(String id) {
        if (!gridDataIds.containsKey(id)) {
            gridDataIds.put(id, gridDataIdCounter++);
        }

        return gridDataIds.get(id);
    }

    /**
     * Replaces the whole grid with the add tile first, then one tile per entry that has a product
     * or upload image, in the given order. Entries with neither image are dropped, and a product
     * image wins when both are set.
     */
    public void supplyImageProgress(ArrayList<ImageProgress> imageProgresses) {
        // copy previous grid data
        ArrayList<GridData> prevGridData = new ArrayList<>();
        if (gridDatas != null) {
            prevGridData.addAll(gridDatas);
        }

        // setup a new grid data element
        ArrayList<GridData> gridData = new ArrayList<>();

        // add extra button data
        gridData.add(new GridData(true, 0));

        // convert model data to grid data objects
        for (ImageProgress imageProgress : imageProgresses) {
            if (imageProgress.getProductImage() != null) {
                gridData.add(new GridData(getGridId(imageProgress.getProductImage()), imageProgress.getProductImage()));

            } else if (imageProgress.getUploadImage() != null) {
                gridData.add(new GridData(getGridId(imageProgress.getUploadImage()), imageProgress.getUploadImage()));

            }
        }

        // notify
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        gridDatas = gridData;
    }

    /**
     * Returns null before any data exists, otherwise the images in display order without the add
     * tile. Here the upload image is checked first when a tile holds both.
     */
    public ArrayList<ImageProgress> getImageProgress() {
        ArrayList<ImageProgress> imageProgresses = null;
        if (gridDatas != null) {
            imageProgresses = new ArrayList<>();

            for (GridData data : gridDatas) {
                if (data.uploadImage != null) {
                    imageProgresses.add(new ImageProgress(data.uploadImage, null));
                } else if (data.productImage != null) {
                    imageProgresses.add(new ImageProgress(null, data.productImage));
                }
            }
        }
        return imageProgresses;
    }

    /**
     * Removes the first tile whose product image equals the argument, then reports the new order,
     * and does nothing when no tile matches. It uses the adapter, so it expects a prior bind.
     */
    public void notifyProductImageRemoved(ProductImage productImage) {
        for (int i = 0; i < gridDatas.size(); i++) {
            GridData data = gridDatas.get(i);
            if (data.productImage != null && data.productImage.equals(productImage)) {
                gridDatas.remove(i);
                adapter.notifyItemRemoved(i);

                notifyListenerImagesHasNewOrder();
                return;
            }
        }
    }

    /**
     * Works like the product image case, matching by equals on the upload image.
     */
    public void notifyUploadImageRemoved(UploadImage uploadImage) {
        for (int i = 0; i < gridDatas.size(); i++) {
            GridData data = gridDatas.get(i);
            if (data.uploadImage != null && data.uploadImage.equals(uploadImage)) {
                gridDatas.remove(i);
                adapter.notifyItemRemoved(i);

                notifyListenerImagesHasNewOrder();
                return;
            }
        }
    }

    /**
     * Wraps each product image as an ImageProgress with no upload and rebuilds the grid from them.
     */
    public void supplyImageProducts(ArrayList<ProductImage> items) {
        ArrayList<ImageProgress> imageProgresses = new ArrayList<>();
        for (ProductImage image : items) {
            imageProgresses.add(new ImageProgress(null, image));
        }

        supplyImageProgress(imageProgresses);
    }

    /**
     * Reads gridDatas directly, so any change to that list needs a matching notify call for the
     * grid to show it.
     */
    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public Adapter() {
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == ImageViewHolder.VIEW_TYPE) {
                return new ImageViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_product_edit_photos_photo, parent, false));

            } else {
                return new AddViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_product_edit_photos_add, parent, false));

            }
        }

        @Override public int getItemViewType(int position) {
            // Only index 0 is the add tile, which relies on gridDatas always starting with it.
            return position == 0 ? AddViewHolder.VIEW_TYPE : ImageViewHolder.VIEW_TYPE;
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final GridData data = gridDatas.get(position);

            if (holder instanceof ImageViewHolder) {
                final ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
                // Holders are reused, so the spinner and error views are reset before this tile's
                // state is applied.
                imageViewHolder.spinner.setVisibility(View.GONE);
                imageViewHolder.error.setVisibility(View.GONE);
                imageViewHolder.imageView.setVisibility(View.VISIBLE);

                if (data.productImage != null) {
                    // create image url
                    String url = data.productImage.getUrl();

                    // load image
                    PicassoInstance.with(holder.itemView.getContext())
                            .load(url)
                            .placeholder(R.color.grey_bg)
                            .into(imageViewHolder.imageView);

                    // tag the image view with the url
                    imageViewHolder.imageView.setTag(url);

                    // register listener
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // Passes the image view along with the model, so the listener can use
                            // the tapped tile's view.
                            listener.onDidSelectExistingImage(imageViewHolder.imageView, data.productImage);
                        }
                    });

                } else if (data.uploadImage != null) {
                    // check, if the upload has failed
                    if (data.uploadImage.hasError()) {
                        // A failed upload shows the error view; otherwise the spinner is shown.
                        imageViewHolder.error.setVisibility(View.VISIBLE);

                    } else {
                        imageViewHolder.spinner.setVisibility(View.VISIBLE);
                    }

                    // get a path for the file
                    String path = FileUtils.getPath(holder.itemView.getContext(), data.uploadImage.getUri());

                    // load image
                    PicassoInstance.with(imageViewHolder.imageView.getContext())
                            .load(data.uploadImage.getUri())
                            .into(imageViewHolder.imageView);

                    // tag the image view with the path
                    imageViewHolder.imageView.setTag(path);

                    // register listener
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            listener.onDidSelectUploadImage(imageViewHolder.imageView, data.uploadImage);
                        }
                    });
                }
            } else if (holder instanceof AddViewHolder) {
                final AddViewHolder addViewHolder = (AddViewHolder) holder;
                addViewHolder.add.setVisibility(View.VISIBLE);
                addViewHolder.add.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Only the inner add view reacts to taps, not the whole tile.
                        listener.onAddNewImage();
                    }
                });

                holder.itemView.setOnLongClickListener(null); // don't allow long clicks on this button
            }
        }

        @Override public int getItemCount() {
            return gridDatas.size();
        }

        @Override public long getItemId(int position) {
            // Returns 0 for the add tile and each image's grid id otherwise; positions past the
            // end give -1.
            return position < gridDatas.size() ? gridDatas.get(position).id : -1;
        }
    }

    /**
     * One grid cell. The add tile, made through the first constructor, is not sortable, while
     * tiles built from an image are sortable and carry just that image.
     */
    private class GridData {
        public GridData(boolean addButton, long id) {
            this.addButton = addButton;
            this.id = id;
            this.sortable = false;
        }

        public GridData(long id, UploadImage uploadImage) {
            this.id = id;
            this.uploadImage = uploadImage;
            this.sortable = true;
        }

        public GridData(long id, ProductImage image) {
            this.id = id;
            this.productImage = image;
            this.sortable = true;
        }

        long id;
        boolean addButton;
        boolean sortable;
        UploadImage uploadImage;
        ProductImage productImage;
    }

    private static class AddViewHolder extends RecyclerView.ViewHolder {

        /**
         * Differs from ImageViewHolder.VIEW_TYPE, which is how getItemViewType tells the add tile
         * apart.
         */
        public static int VIEW_TYPE = 3929;

        View add;

        public AddViewHolder(View itemView) {
            super(itemView);
            add = itemView.findViewById(R.id.viewAdd);
        }
    }

    private static class ImageViewHolder extends RecyclerView.ViewHolder {

        public static int VIEW_TYPE = 3928;

        ImageView imageView;
        View spinner;
        View error;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            spinner = itemView.findViewById(R.id.spinner);
            error = itemView.findViewById(R.id.viewError);
        }
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {

        ElletorTextView caption;
        RecyclerView recyclerView;
        ItemTouchHelper touchHelper;

        public ViewHolder(View v) {
            super(v);
            caption = (ElletorTextView) v.findViewById(R.id.txtCaption);
            recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        }
    }

    /**
     * Callbacks for taps on the add tile, a new order after a drag or removal, and taps on
     * existing or uploading images.
     */
    public interface Listener {
        void onAddNewImage();

        void onDidReorderImages(ArrayList<ImageProgress> imageProgress);

        void onDidSelectExistingImage(View view, ProductImage image);

        void onDidSelectUploadImage(View view, UploadImage image);
    }
}
