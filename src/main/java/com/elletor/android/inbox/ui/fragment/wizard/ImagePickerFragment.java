/*
 * Shows a grid for choosing one image for a wizard step, with a full-width header followed by
 * camera and library buttons and then the device's images. Adapter position 0 is the header,
 * positions 1 and 2 are the buttons, and image list index i sits at position i + GRID_BUTTONS.
 * Images come from MediaUtil once storage permission is granted and are reloaded by a content
 * observer that is registered in onResume and removed in onPause. Photos taken with the camera or
 * picked from another app are put at the front, flagged as new, and selected. The selection lives
 * only as a Uri on the ImageSelectStep, and the items list is saved with the instance state.
 */
package com.elletor.android.inbox.ui.fragment.wizard;

import android.Manifest;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.elletor.android.R;
import com.elletor.android.inbox.model.wizard.ImageSelectStep;
import com.elletor.android.inbox.ui.holder.HeaderViewHolder;
import com.elletor.android.merchant.CameraActivity;
import com.elletor.android.ui.widget.SquareImageView;
import com.elletor.android.ui.wizard.AbstractWizardFragment;
import com.elletor.android.util.MediaUtil;
import com.elletor.android.util.PermissionUtil;
import com.elletor.android.util.aFileChooser.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class ImagePickerFragment extends AbstractWizardFragment<ImageSelectStep> implements
        View.OnClickListener,
        MediaUtil.Callback {

    /**
     * Bundle key under which the items list is saved and restored across recreation.
     */
    private static final String KEY_ITEMS = "items";

    /**
     * GRID_BUTTONS counts all three leading cells, the header included, so it is also the offset
     * from list index to adapter position.
     */
    private static final int GRID_BUTTONS = 3;
    private static final int GRID_BUTTON_CAMERA_INDEX = 1;
    private static final int GRID_BUTTON_EXTERNAL_INDEX = 2;

    /**
     * Request codes for the camera screen and for the ACTION_GET_CONTENT picker, checked in
     * onActivityResult.
     */
    private static final int REQUEST_CAMERA = 100;
    private static final int REQUEST_IMAGE = 101;

    private RecyclerView recyclerView;
    private Adapter adapter;
    private ArrayList<Item> items;
    /**
     * Pixel size measured from a button cell and used to size image loads; it stays 0 until a
     * button has been measured.
     */
    private int squareSize;
    /**
     * Replaced in onCreateView by a dimension resource; it is used whenever squareSize is still 0.
     */
    private int fallbackSquareSize = 100;

    public static ImagePickerFragment newInstance(final ImageSelectStep step) {
        ImagePickerFragment fragment = new ImagePickerFragment();
        Bundle args = new Bundle();
        args.putParcelable("STEP", step);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_picker, container, false);

        // After recreation the saved items, including new photos, come back before the images are
        // reloaded.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ITEMS)) {
            items = savedInstanceState.getParcelableArrayList(KEY_ITEMS);
        }

        // getDimension returns pixels as a float, and the cast drops the fraction.
        fallbackSquareSize = (int) getResources().getDimension(R.dimen.inbox_message_image_height);

        if (items == null) {
            items = new ArrayList<>();
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // On every scroll the header cell receives the list's current vertical offset.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateOffset(recyclerView);
            }
        });

        GridLayoutManager gridLayoutManager = new GridLayoutManager(inflater.getContext(), getSpanCount());
        // The header at position 0 spans the whole row, while each button and image takes one
        // span.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == 0 ? getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
        loadImages();
        return view;
    }

    private void updateOffset(final RecyclerView recyclerView) {
        // The header holder is null when it is not laid out, for example after it has scrolled
        // away, so the update is skipped.
        final HeaderViewHolder viewHolder = (HeaderViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
        if (viewHolder != null) {
            int offset = recyclerView.computeVerticalScrollOffset();
            viewHolder.updateOffset(offset);
        }
    }

    private void loadImages() {
        // Images load at once only when the check passes; otherwise loading is left to the 121
        // branch of onRequestPermissionsResult.
        if (PermissionUtil.checkAndRequestPermissions(this, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
        }, 121)) {
            MediaUtil.loadImages(getActivity(), this);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // These codes must match the ones passed in loadImages (121) and handleSpecialGridButton
        // (122).
        switch (requestCode) {
            // storage permission for the image list
            case 121:
                // With storage permission granted the images load; when it is denied a snackbar
                // explains why nothing is shown.
                if (PermissionUtil.checkResult(grantResults)) {
                    MediaUtil.loadImages(getActivity(), this);

                } else {
                    Snackbar.make(recyclerView, R.string.error_permission_required_images, Snackbar.LENGTH_LONG).show();
                }
                break;

            // camera permission
            case 122:
                if (PermissionUtil.checkResult(grantResults)) {
                    launchCamera();

                } else {
                    Snackbar.make(recyclerView, R.string.error_permission_required_camera, Snackbar.LENGTH_LONG).show();
                }
                break;
        }
    }

    private int getSpanCount() {
        return getResources().getInteger(R.integer.image_picker_span_count);
    }

    /**
     * The observer's Handler is created when the fragment is constructed, so callbacks run on that
     * thread's looper.
     */
    private final ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        // The one-argument callback does nothing, so reloads happen only through the two-argument
        // onChange below.
        @Override
        public void onChange(boolean selfChange) {
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            contentObserverChanged();
        }
    };

    private void contentObserverChanged() {
        // Media changes can arrive after the fragment has left its activity; in that case no
        // reload is started.
        if (getActivity() != null) {
            MediaUtil.loadImages(getActivity(), this);
        }
    }

    @Override
    public void onImagesLoaded(final ArrayList<MediaUtil.MediaItem> newItems) {
        // Photos flagged isNewPhoto are kept in their current order at the front, and every
        // earlier loaded entry is replaced by the fresh list.
        ArrayList<Item> photos = new ArrayList<>();
        ArrayList<Item> oldItems = new ArrayList<>();

        for (Item item : items) {
            if (item.isNewPhoto) {
                photos.add(item);
            } else {
                oldItems.add(item);
            }
        }
        // Example: 10 old items, 2 of them new photos and 8 loaded images, then 12 loaded images
        // gives 12 - 8 = 4 inserted cells. When the count is not positive, the whole list
        // is refreshed.
        int numberOfChanged = newItems.size() - oldItems.size();
        items = new ArrayList<>();
        items.addAll(photos);
        for (MediaUtil.MediaItem mediaItem : newItems) {
            items.add(new Item(mediaItem));
        }
        if (numberOfChanged > 0) {
            // The inserted range starts after the three leading cells and the kept photos; with 2
            // photos and 4 new cells the insert covers positions 5 to 8.
            adapter.notifyItemRangeInserted(photos.size() + GRID_BUTTONS, numberOfChanged);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onImagesLoadError() {
        informUnableToLoadImage();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Item is Parcelable, so each entry's isNewPhoto flag survives along with its Uri.
        outState.putParcelableArrayList(KEY_ITEMS, items);
    }

    /**
     * Sets the tapped item as the selection; tapping the already selected item clears it instead.
     * Otherwise the cells showing the previous Uri are refreshed so their overlay goes away, then
     * the tapped cell is refreshed and the step is told its data changed.
     */
    private void imageToggleSelect(final Item item, int globalPosition) {
        Uri currentUri = getStep().getUri();
        getStep().setUri(item.getUri());
        if (currentUri != null) {
            if (currentUri.equals(item.getUri())) {
                getStep().setUri(null);
            } else {
                for (int i = 0; i < items.size(); i++) {
                    if (currentUri.equals(items.get(i).getUri())) {
                        // Adds GRID_BUTTONS to turn a list index into an adapter position.
                        adapter.notifyItemChanged(i + GRID_BUTTONS);
                    }
                }
            }
        }
        adapter.notifyItemChanged(globalPosition);
        notifyStepDataChanged();
    }

    private void launchCamera() {
        Intent intent = new Intent(getActivity(), CameraActivity.class);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    private void launchImageIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The observer is registered only while the fragment is attached; onPause removes it
        // again.
        if (isAdded()) {
            getActivity().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, contentObserver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any camera result that carries data is inserted using its data Uri.
        if (requestCode == REQUEST_CAMERA && data != null) {
            final Uri uri = data.getData();
            insertNewUri(uri);

        } else if (requestCode == REQUEST_IMAGE && data != null && data.getData() != null) {
            // MediaUtil turns the picked Uri into a usable local Uri; a ready Uri is converted to
            // a file path, an error shows a snackbar, and the remote-Uri callback does nothing.
            MediaUtil.handlePickedUri(getActivity(), data.getData(), new MediaUtil.UriCallback() {
                @Override
                public void onUriReady(final Uri uri) {
                    resolveExternalUri(uri);
                }

                @Override
                public void onErrorLoadingUri(final Uri uri) {
                    informUnableToLoadImage();
                }

                @Override
                public void onNeedToLoadRemoteUri(final Uri uri) {

                }
            });
        }
    }

    private void resolveExternalUri(final Uri uri) {
        // The picked Uri is turned into a File, and its path is parsed back into a Uri so
        // onBindGrid can build a File from getPath.
        File newFile = FileUtils.getFile(getActivity(), uri);
        insertNewUri(Uri.parse(newFile.getPath()));
    }

    private void insertNewUri(final Uri uri) {
        // The insertion is posted to the Handler, so it runs after onActivityResult has returned.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Item item = new Item(uri, true);
                // An existing entry equal to the new one is removed first, so the photo appears
                // only once, at the front.
                final int index = items.indexOf(item);
                if (index != -1) {
                    items.remove(index);
                }
                items.add(0, item);
                // The new front item sits at adapter position GRID_BUTTONS (3) and becomes the
                // selection.
                imageToggleSelect(item, GRID_BUTTONS);
                // A full refresh is used because every existing item shifted by one position.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(final View view) {
        // The tag is the adapter position set in onBindGrid; the header never gets a click
        // listener, so only 1, 2 or image positions reach this point.
        int globalPosition = (int) view.getTag();
        if (globalPosition < GRID_BUTTONS) {
            // buttons
            handleSpecialGridButton(globalPosition);

        } else {
            // images
            Item item = items.get(globalPosition - GRID_BUTTONS);
            imageToggleSelect(item, globalPosition);
        }
    }

    private void handleSpecialGridButton(final int globalPosition) {
        // The camera needs its permission first; when the check fails, the 122 branch of
        // onRequestPermissionsResult launches it later.
        if (globalPosition == GRID_BUTTON_CAMERA_INDEX) {
            // trigger camera
            if (PermissionUtil.checkAndRequestPermissions(this, PermissionUtil.PERMISSIONS_CAMERA, 122)) {
                launchCamera();
            }

        } else if (globalPosition == GRID_BUTTON_EXTERNAL_INDEX) {
            // trigger library
            launchImageIntent();
        }
    }

    private void informUnableToLoadImage() {
        if (getActivity() != null) {
            // The snackbar is shown only while attached, anchored to the grid.
            Snackbar.make(recyclerView, R.string.loading_image_error, Snackbar.LENGTH_SHORT).show();
        }
    }

    private int getSquareSize() {
        // Falls back to the dimension size until a button cell has reported a positive
        // measurement.
        return squareSize > 0 ? squareSize : fallbackSquareSize;
    }

    private void setSquareSize(final int squareSize) {
        // Non-positive sizes, such as 0 before layout, are ignored so an earlier measurement is
        // kept.
        if (squareSize > 0) {
            this.squareSize = squareSize;
        }
    }

    /**
     * A media item with a flag marking photos added from the camera or another app; onImagesLoaded
     * keeps flagged items when the list reloads.
     */
    public static class Item extends MediaUtil.MediaItem implements Parcelable {
        private boolean isNewPhoto;
        private int number;

        public Item(final Uri uri, final boolean isNewImage) {
            super(uri);
            isNewPhoto = isNewImage;
        }

        /**
         * Items built from loaded media are never flagged as new.
         */
        public Item(MediaUtil.MediaItem mediaItem) {
            super(mediaItem.getUri());
            isNewPhoto = false;
        }

        /**
         * The superclass fields, number and isNewPhoto are parcelled, so isNewPhoto is kept after
         * restoring from a parcel.
         */
        public Item(final Parcel in) {
            super(in);
            number = in.readInt();
            isNewPhoto = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel parcel, final int i) {
            // The write order (superclass fields, int, byte) must match the read order in the
            // Parcel constructor.
            super.writeToParcel(parcel, i);
            parcel.writeInt(number);
            parcel.writeByte((byte) (isNewPhoto ? 1 : 0));
        }

        /**
         * getParcelableArrayList in onCreateView rebuilds saved items through this Creator.
         */
        public static final Creator CREATOR = new Creator() {
            public Item createFromParcel(final Parcel in) {
                return new Item(in);
            }

            public Item[] newArray(final int size) {
                return new Item[size];
            }
        };
    }

    /**
     * Used by both button and image cells, which share the view_image_pick layout.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {

        SquareImageView imageView;
        Button button;
        View overlaySelected;

        public ViewHolder(final View itemView) {
            super(itemView);
            imageView = (SquareImageView) itemView.findViewById(R.id.squareImageView);
            button = (Button) itemView.findViewById(R.id.btnSelect);
            overlaySelected = itemView.findViewById(R.id.viewOverlaySelected);
        }
    }

    /**
     * View types: position 0 is the header, positions 1 and 2 are buttons, and the rest are
     * images.
     */
    private static final int GRID_BUTTON_VIEW_TYPE = 0;
    private static final int IMAGE_VIEW_TYPE = 1;
    private static final int HEADER_VIEW_TYPE = 2;

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // The header has its own holder; every other type inflates the shared cell layout.
            return viewType == HEADER_VIEW_TYPE ? HeaderViewHolder.fromParent(parent) :
                    new ViewHolder(View.inflate(parent.getContext(), R.layout.view_image_pick, null));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int globalPosition) {
            if (globalPosition == 0) {
                bindHeader((HeaderViewHolder) holder);

            } else {
                onBindGrid((ViewHolder) holder, globalPosition);
            }
        }

        private void bindHeader(final HeaderViewHolder holder) {
            holder.setText(getString(R.string.inbox_segment_select_image));
        }

        private void onBindGrid(final ViewHolder holder, final int globalPosition) {
            // position is negative for the buttons and is used only in the image branch.
            final int position = globalPosition - GRID_BUTTONS;
            // Recycled holders may still show the overlay, so it is hidden before any selected
            // image shows it again.
            holder.overlaySelected.setVisibility(View.GONE);
            if (globalPosition < GRID_BUTTONS) {
                // grid buttons
                if (globalPosition == GRID_BUTTON_CAMERA_INDEX) {
                    holder.imageView.setImageResource(R.drawable.ic_camera_alt_white_36dp);

                } else if (globalPosition == GRID_BUTTON_EXTERNAL_INDEX) {
                    holder.imageView.setImageResource(R.drawable.ic_perm_media_white_36dp);
                }
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER);
                // A button's measured square becomes the target size for image loads; a 0 before
                // layout is ignored.
                setSquareSize(holder.imageView.getMeasuredSquare());
                holder.button.setText(null);
                holder.imageView.setBackgroundResource(R.drawable.selector_blue_grey_button);

            } else {
                // actual images
                Item item = items.get(position);
                // Only items whose Uri has a path are loaded, read as a File and scaled to the
                // square size.
                if (!TextUtils.isEmpty(item.getUri().getPath())) {
                    File file = new File(item.getUri().getPath());
                    // Clears the recycled cell's old picture before Glide loads the new one.
                    holder.imageView.setImageResource(R.drawable.none);
                    final int size = getSquareSize();
                    Glide.with(ImagePickerFragment.this)
                            .load(file)
                            .placeholder(R.drawable.none)
                            .override(size, size)
                            .crossFade()
                            .into(holder.imageView);
                }

                final Uri selectedUri = getStep().getUri();
                // A cell counts as selected only when its Uri equals the step's current Uri.
                boolean imageSelected = selectedUri != null && item.getUri() != null && item.getUri().equals(selectedUri);
                if (imageSelected) {
                    holder.overlaySelected.setVisibility(View.VISIBLE);

                } else {
                    holder.button.setText(null);
                }
                holder.imageView.setBackgroundColor(getResources().getColor(R.color.divider_on_grey));
            }

            // The button carries its adapter position so onClick can find the cell.
            holder.button.setTag(globalPosition);
            holder.button.setOnClickListener(ImagePickerFragment.this);
        }

        @Override
        public int getItemViewType(final int position) {
            if (position == 0) {
                return HEADER_VIEW_TYPE;
            }
            return position < GRID_BUTTONS ? GRID_BUTTON_VIEW_TYPE : IMAGE_VIEW_TYPE;
        }

        @Override
        public int getItemCount() {
            // With an empty list there are still three cells: the header and the two buttons.
            return GRID_BUTTONS + (items != null ? items.size() : 0);
        }
    }
}
