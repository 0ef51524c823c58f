/*
 * Shows a grid from which the user picks device images. The grid starts with two fixed cells: one
 * opens the camera and one opens an external image chooser. Gallery rows come from MediaUtil once
 * storage permission is granted, and they reload whenever the content observer reports a media
 * change. Photos returned by the camera or the chooser stay at the front of the list and survive
 * those reloads. Selections sit in a map keyed by URI, each item keeps its pick order, and every
 * change goes to the hosting activity through Listener. Camera photos and selections are saved
 * with the instance state and rebuilt with the view.
 */
package com.elletor.android.ui.picker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.elletor.android.R;
import com.elletor.android.merchant.CameraActivity;
import com.elletor.android.ui.widget.SquareImageView;
import com.elletor.android.util.MediaUtil;
import com.elletor.android.util.PermissionUtil;
import com.elletor.android.util.aFileChooser.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

public class ImagePickerFragment extends Fragment implements MediaUtil.Callback {

    private static final String SINGLE_CHOICE = "single_choice";
    private static final String OPTIONS_MENU = "options_menu";
    private static final String KEY_PHOTOS = "image_picker_photos";
    private static final String KEY_CHECKED = "image_picker_checked";
    /**
     * Request codes for the two activities started here; onActivityResult tells the results apart
     * by them.
     */
    private static final int REQUEST_CAMERA = 100;
    private static final int REQUEST_IMAGE = 101;
    /**
     * The first two adapter positions are the camera and external cells, so the items index is
     * always the adapter position minus GRID_BUTTONS.
     */
    private static final int GRID_BUTTONS = 2;
    private static final int GRID_BUTTON_CAMERA_INDEX = 0;
    private static final int GRID_BUTTON_EXTERNAL_INDEX = 1;
    /**
     * Pixel size Glide uses until a button cell has reported its measured size.
     */
    private static final int FALLBACK_SQUARE_SIZE = 100;

    private RecyclerView recyclerView;
    private Adapter adapter;

    /**
     * Camera and chooser photos (isNewPhoto) come first, followed by the current gallery rows.
     */
    private ArrayList<Item> items = new ArrayList<>();
    /**
     * Checked items keyed by URI; each value's number is its position in pick order, starting at
     * 1.
     */
    private Hashtable<Uri, Item> checked = new Hashtable<>();

    private Listener listener;
    private boolean singleChoice;
    private boolean optionsMenu;
    private int topPadding;
    private int spanCount;
    /**
     * Stays 0 until setSquareSize receives a positive measurement; getSquareSize substitutes the
     * fallback meanwhile.
     */
    private int squareSize;

    /**
     * The Handler is bound to the looper of the thread that builds the fragment, so onChange runs
     * there.
     */
    private ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        // This variant does nothing; reloads come only from the Uri variant below.
        @Override
        public void onChange(boolean selfChange) {
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            contentObserverChanged();
        }
    };

    /**
     * Each callback receives the checked items sorted by their pick number.
     */
    public static interface Listener {
        public void onCheckedChanged(ArrayList<Item> checked);

        public void onCheckedCancel();

        public void onCheckedDone(ArrayList<Item> checked);
    }

    /**
     * Same as the two-argument form with the options menu enabled.
     */
    public static ImagePickerFragment newInstance(boolean singleChoice) {
        return newInstance(singleChoice, true);
    }

    public static ImagePickerFragment newInstance(boolean singleChoice, boolean optionsMenu) {
        ImagePickerFragment fragment = new ImagePickerFragment();
        Bundle args = new Bundle();
        args.putBoolean(SINGLE_CHOICE, singleChoice);
        args.putBoolean(OPTIONS_MENU, optionsMenu);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // optionsMenu is read from the arguments in onAttach, which runs before this.
        setHasOptionsMenu(optionsMenu);

        View view = inflater.inflate(R.layout.fragment_image_picker, container, false);

        // Restore selected images items from temp storage
        if (savedInstanceState != null) {
            // Photos are restored before selections, and checked is still empty here, so every
            // restored photo gets number 1 until its selection is put back from KEY_CHECKED.
            if (savedInstanceState.containsKey(KEY_PHOTOS)) {
                ArrayList<Uri> photos = savedInstanceState.getParcelableArrayList(KEY_PHOTOS);
                restoreNewPhotos(photos);
            }
            if (savedInstanceState.containsKey(KEY_CHECKED)) {
                ArrayList<Item> checked = savedInstanceState.getParcelableArrayList(KEY_CHECKED);
                restoreCheckedItems(checked);
            }
        }

        // Read before the adapter is bound, because onBindViewHolder compares positions with
        // spanCount to pad the first row.
        spanCount = getSpanCount();

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(inflater.getContext(), spanCount));
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);

        // Converts 6dp to pixels for the first row's top padding; at a density of 2 that is 12
        // pixels.
        topPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());

        loadImages();

        return view;
    }

    /**
     * Loads right away when the storage permission is already held. Otherwise a request with code
     * 121 goes out, and onRequestPermissionsResult starts the load once it is granted.
     */
    private void loadImages(){
        // Request permissions to handle external images
        if (PermissionUtil.checkAndRequestPermissions(getFragmentToRequest(),
                new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 121)) {
            MediaUtil.loadImages(getActivity(), this);
        }
    }

    /**
     * Permission requests go through the parent fragment when this one is nested.
     */
    private Fragment getFragmentToRequest() {
        return getParentFragment() != null ? getParentFragment() : this;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 121 and 122 match the codes passed in loadImages and handleSpecialGridButton; a
        // denial shows a snackbar anchored on the grid.
        switch (requestCode) {
            case 121:
                if (PermissionUtil.checkResult(grantResults)) {
                    MediaUtil.loadImages(getActivity(), this);
                } else {
                    Snackbar.make(recyclerView, R.string.error_permission_required_images, Snackbar.LENGTH_LONG).show();
                }
                break;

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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The arguments are read here so they are set before onCreateView uses them.
        singleChoice = getArguments().getBoolean(SINGLE_CHOICE);
        optionsMenu = getArguments().getBoolean(OPTIONS_MENU);

        // The listener is taken only from an activity that implements it; if not, every callback
        // is skipped.
        if (activity instanceof Listener) {
            listener = (Listener)activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    /**
     * Reloads only while attached, because MediaUtil needs the activity. Results go to the merge
     * path instead of onImagesLoaded so that inserted rows can be animated.
     */
    private void contentObserverChanged() {
        if (getActivity() != null) {
            MediaUtil.loadImages(getActivity(), new MediaUtil.Callback() {
                @Override
                public void onImagesLoaded(ArrayList<MediaUtil.MediaItem> loadedItems) {
                    mergeNewLoadedImages(loadedItems);
                }

                @Override
                public void onImagesLoadError() {

                }
            });
        }
    }

    /**
     * Camera photos are kept in their order, and every gallery row is replaced with an unnumbered
     * item.
     */
    private void mergeNewLoadedImages(ArrayList<MediaUtil.MediaItem> loadedItems) {
        ArrayList<Item> photos = new ArrayList<>();
        ArrayList<Item> oldItems = new ArrayList<>();

        for (Item item : items) {
            if (item.isNewPhoto) {
                photos.add(item);
            } else {
                oldItems.add(item);
            }
        }

        // Net rows added since the last load: new loaded rows minus old gallery rows. Camera rows
        // are not counted. For example, 10 loaded and 8 old gallery rows gives 10 - 8 = 2 rows
        // inserted.
        int numberOfChanged = loadedItems.size() - oldItems.size();
        // A new list replaces the old one, so the adapter sees the merged list on its next bind.
        items = new ArrayList<>();
        items.addAll(photos);
        // Reset to no select
        for (MediaUtil.MediaItem mediaItem : loadedItems) {
            items.add(new Item(mediaItem, 0));
        }

        // Insertion starts at the first gallery position. With 3 camera photos it notifies from
        // position 3 + 2 = 5; shrinking or unchanged loads rebind everything.
        if (numberOfChanged > 0) {
            adapter.notifyItemRangeInserted(photos.size()+GRID_BUTTONS, numberOfChanged);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Done passes the selections in pick order; the home button only reports a cancel.
        if (item.getItemId() == R.id.action_done) {
            if (listener != null) {
                listener.onCheckedDone(getSortedCheckedItems());
            }
        } else if (item.getItemId() == android.R.id.home) {
            if (listener != null) {
                listener.onCheckedCancel();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Used for the first load. It runs back to front so removing one index does not shift the ones
     * still to visit.
     */
    @Override
    public void onImagesLoaded(ArrayList<MediaUtil.MediaItem> loadedItems) {
        // Gallery rows from an earlier load are dropped. The load appends after any camera photos
        // already in items.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (!items.get(i).isNewPhoto) {
                items.remove(i);
            }
        }
        for (MediaUtil.MediaItem item : loadedItems) {
            items.add(new Item(item, 0));
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onImagesLoadError() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Selections are saved sorted, so restoring keeps their pick order and numbers.
        ArrayList<Item> checkedItems = getSortedCheckedItems();
        outState.putParcelableArrayList(KEY_CHECKED, checkedItems);

        // Only camera and chooser URIs are saved; gallery rows come back from the next load.
        ArrayList<Uri> photos = getPhotos();
        outState.putParcelableArrayList(KEY_PHOTOS, photos);
    }

    private ArrayList<Uri> getPhotos() {
        ArrayList<Uri> photos = new ArrayList<>();

        for (Item item : items) {
            if (item.isNewPhoto) {
                photos.add(item.getUri());
            }
        }

        return photos;
    }

    /**
     * Puts each item back under its URI and tells the listener at once if one is attached.
     */
    private void restoreCheckedItems(ArrayList<Item> checkedItems) {
        for (Item item : checkedItems) {
            checked.put(item.getUri(), item);
        }

        if (listener != null) {
            listener.onCheckedChanged(checkedItems);
        }
    }

    /**
     * Walks backwards while inserting at index 0, so the saved order comes out unchanged at the
     * front of items.
     */
    private void restoreNewPhotos(ArrayList<Uri> photos) {
        for (int i = photos.size() - 1; i >= 0; i--) {
            Uri uri = photos.get(i);
            Item item = new Item(uri, true, checked.size()+1);
            item.setUri(uri);
            items.add(0, item);
        }
    }

    /**
     * position is the adapter position used to rebind the tapped cell; it is not an index into
     * items.
     */
    private void imageToggleSelect(Item item, int position) {
        Uri uri = item.getUri();

        // Removing a selection renumbers the rest so the numbers stay 1..n with no gaps.
        if (checked.containsKey(uri)) {
            checked.remove(uri);

            // Reset selected numbers
            resetCheckedNumbers();
        } else {
            // In single-choice mode a new pick replaces the old one. The old rows are rebound so
            // their overlay is cleared.
            if (singleChoice && checked.size() > 0) {
                // Copy the old checked items before clearing the map
                ArrayList<Item> oldChecked = new ArrayList<>();
                for (Uri key : checked.keySet()) {
                    oldChecked.add(checked.get(key));
                }
                checked.clear();

                // Extra notify by old checked
                for (Item oldItem : oldChecked) {
                    final int index = items.indexOf(oldItem);
                    adapter.notifyItemChanged(index + GRID_BUTTONS);
                }
            }

            // A new pick is numbered one past the current count, for example 3 when two are
            // already checked.
            item.number = checked.size() + 1;
            checked.put(uri, item);
        }

        // Rebind the current item.
        adapter.notifyItemChanged(position);

        // Notify listener
        if (listener != null) {
            listener.onCheckedChanged(getSortedCheckedItems());
        }
    }

    // Reset numbers for each item
    private void resetCheckedNumbers() {
        // Sorts by the old numbers and then assigns 1..n. For example, numbers 1, 2 and 3 with 2
        // removed become 1 and 2. Every renumbered row is rebound.
        ArrayList<Item> items = getSortedCheckedItems();

        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            item.number = i + 1;

            // Update on map
            checked.put(item.getUri(), item);

            // Notify change
            final int index = this.items.indexOf(item);
            adapter.notifyItemChanged(index + GRID_BUTTONS);
        }
    }

    /**
     * Orders the checked values by pick number; Hashtable iteration order is unrelated to pick
     * order.
     */
    private ArrayList<Item> getSortedCheckedItems() {
        ArrayList<Item> items = new ArrayList<>(checked.values());

        Collections.sort(items, new Comparator<Item>() {
            @Override
            public int compare(Item i1, Item i2) {
                return i1.number - i2.number;
            }
        });

        return items;
    }

    /**
     * Looks up by URI, so any item with the same URI counts as checked.
     */
    private Item getChecked(MediaUtil.MediaItem item) {
        return checked.get(item.getUri());
    }

    private void launchCamera() {
        Intent intent = new Intent(getActivity(), CameraActivity.class);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * When nested, the parent fragment starts the activity, so results with these request codes
     * arrive through the parent.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (getParentFragment() != null) {
            getParentFragment().startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Asks any app that supports ACTION_GET_CONTENT for one image; the result comes back under
     * REQUEST_IMAGE.
     */
    private void launchImageIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    /**
     * Item numbers are left as they are; with the map empty, no cell shows a number or overlay.
     */
    public void clearChecked() {
        // Reset to uncheck all
        checked.clear();
        adapter.notifyDataSetChanged();

        // Notify listener
        if (listener != null) {
            listener.onCheckedChanged(new ArrayList<Item>());
        }
    }

    /**
     * Registered in onResume and removed in onPause, so reloads from media changes happen only
     * while the fragment is resumed. Passing false limits notices to the collection URI itself.
     */
    @Override
    public void onResume() {
        super.onResume();

        getActivity().getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, contentObserver);
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A camera result needs only data; its URI is inserted as is.
        if (requestCode == REQUEST_CAMERA && data != null) {
            Uri uri = data.getData();
            insertNewUri(uri);
        } else if (requestCode == REQUEST_IMAGE && data != null && data.getData() != null) {
            // Chooser results are turned into a local URI first; remote URIs are not handled here.
            MediaUtil.handlePickedUri(getActivity(), data.getData(), new MediaUtil.UriCallback() {
                @Override
                public void onUriReady(Uri localUri) {
                    resolveExternalUri(localUri);
                }

                @Override
                public void onNeedToLoadRemoteUri(Uri uri) {
                    // Cannot handle in this fragment
                }

                @Override
                public void onErrorLoadingUri(Uri uri) {
                    informUnableToLoadImage();
                }
            });
        }
    }

    /**
     * The URI is rebuilt from a file path, so getPath later yields the file that Glide loads in
     * onBindViewHolder.
     */
    private void resolveExternalUri(Uri localUri) {
        String absolutePath = FileUtils.getFile(getActivity(), localUri).getPath();
        insertNewUri(Uri.parse(absolutePath));
    }

    private void insertNewUri(final Uri uri) {
        // The insertion is posted to this thread's looper, so it runs after the current callback
        // returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The new item is matched against existing rows by indexOf. Any matching row moves
                // to the front, so the photo appears only once.
                Item item = new Item(uri, true, checked.size()+1);
                // - remove old position (if exist)
                // - select new position
                int index = items.indexOf(item);
                if (index != -1) {
                    items.remove(index);
                }

                items.add(0, item);
                // Index 0 of items is adapter position GRID_BUTTONS, the first image cell, which
                // the toggle selects there.
                imageToggleSelect(item, GRID_BUTTONS);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void handleSpecialGridButton(int position) {
        if (position == GRID_BUTTON_CAMERA_INDEX) {
            // The camera needs its permission first. On denial, onRequestPermissionsResult gets
            // code 122 instead.
            if (PermissionUtil.checkAndRequestPermissions(getFragmentToRequest(),
                    PermissionUtil.PERMISSIONS_CAMERA, 122)) {
                launchCamera();
            }
        } else if (position == GRID_BUTTON_EXTERNAL_INDEX) {
            launchImageIntent();
        }
    }

    private void informUnableToLoadImage() {
        if (getActivity() != null) {
            Snackbar.make(recyclerView, R.string.loading_image_error, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Falls back to the constant until a positive size has been recorded.
     */
    private int getSquareSize() {
        return squareSize > 0 ? squareSize : FALLBACK_SQUARE_SIZE;
    }

    private void setSquareSize(int size) {
        if (size > 0) {
            this.squareSize = size;
        }
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {

        SquareImageView imageView;
        Button button;
        View overlaySelected;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = (SquareImageView) itemView.findViewById(R.id.squareImageView);
            button = (Button) itemView.findViewById(R.id.btnSelect);
            overlaySelected = itemView.findViewById(R.id.viewOverlaySelected);
        }
    }

    private class Adapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every position uses the same layout, whatever its view type; binding decides between
            // a button and an image.
            View itemView = View.inflate(parent.getContext(), R.layout.view_image_pick, null);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            int localPosition = position - GRID_BUTTONS;
            holder.overlaySelected.setVisibility(View.GONE);

            // Only cells in the first row, positions below spanCount, get the top padding. Others
            // are reset to 0 because holders are reused.
            int padding = position < spanCount ? topPadding : 0;
            holder.itemView.setPadding(0, padding, 0, 0);

            if (position < GRID_BUTTONS) { // Special 'view'
                if (position == GRID_BUTTON_CAMERA_INDEX) {
                    holder.imageView.setImageResource(R.drawable.ic_camera_alt_white_36dp);
                } else if (position == GRID_BUTTON_EXTERNAL_INDEX) {
                    holder.imageView.setImageResource(R.drawable.ic_perm_media_white_36dp);
                }
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER);

                // Save to reuse when binding other images
                setSquareSize(holder.imageView.getMeasuredSquare());

                holder.button.setText(null);
                holder.imageView.setBackgroundResource(R.drawable.selector_blue_grey_button);
            } else {
                Item item = items.get(localPosition);
                // Rows whose URI has an empty path are not loaded. The reset image goes first so a
                // reused holder does not show its previous picture.
                if (!TextUtils.isEmpty(item.getUri().getPath())) {
                    File file = new File(item.getUri().getPath());
                    holder.imageView.setImageResource(R.drawable.none);
                    int size = getSquareSize();
                    Glide.with(ImagePickerFragment.this).load(file).placeholder(R.drawable.none).override(size, size).crossFade().into(holder.imageView);
                }

                // Set button visibility
                Item checkedItem = getChecked(item);
                // The overlay marks selection in both modes; the number is shown only in
                // multi-choice.
                if (checkedItem != null) {
                    if (!singleChoice) {
                        // Only use numbers for multi choice
                        holder.button.setText(checkedItem.number + "");
                    }
                    holder.overlaySelected.setVisibility(View.VISIBLE);
                } else {
                    holder.button.setText(null);
                }

                holder.imageView.setBackgroundColor(getResources().getColor(R.color.divider_on_grey));
            }

            // The tag holds the view holder, whose current adapter position onClick reads back.
            holder.button.setTag(holder);
            holder.button.setOnClickListener(this);
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 marks the two button cells and 1 marks image cells.
            return position < GRID_BUTTONS ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            // There are always two more positions than items, so the buttons show even with no
            // images.
            return (items != null ? items.size() : 0) + GRID_BUTTONS;
        }

        @Override
        public void onClick(View v) {
            // The tag holds the view holder. Its adapter position is not an items index. Positions
            // below GRID_BUTTONS are the camera and external buttons.
            int position = ((ViewHolder) v.getTag()).getAdapterPosition();
            if (position < GRID_BUTTONS) { // Special views
                handleSpecialGridButton(position);
            } else {
                // Subtracting GRID_BUTTONS turns the adapter position into an items index, for
                // example position 5 into index 3.
                int localPosition = position - GRID_BUTTONS;

                Item item = items.get(localPosition);

                // Select image (can have be multi-select)
                imageToggleSelect(item, position);
            }
        }
    }

    /**
     * isNewPhoto marks camera or chooser photos that survive gallery reloads. number holds the
     * pick order, and 0 means never picked.
     */
    public static class Item extends MediaUtil.MediaItem implements Parcelable {

        private boolean isNewPhoto;
        private int number;

        public Item(Uri uri, boolean isNewPhoto, int number) {
            super(uri);

            this.isNewPhoto = isNewPhoto;
            this.number = number;
        }

        public Item(MediaUtil.MediaItem item, int number) {
            super(item.getUri());

            this.isNewPhoto = false;
            this.number = number;
        }

        /**
         * Fields are read in the order writeToParcel writes them: the base fields first, then
         * number.
         */
        public Item(Parcel p) {
            super(p);

            number = p.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeInt(number);
        }

        /**
         * Lets Bundle.getParcelableArrayList rebuild Item instances from the saved state.
         */
        public static final Parcelable.Creator CREATOR = new Creator() {

            @Override
            public Item createFromParcel(Parcel source) {
                return new Item(source);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }
}
