/*
 * Lists the device's external images from MediaStore and turns a picked Uri into a Uri that points
 * at local data. loadImages runs getImages in an AsyncTask and reports the result through Callback
 * once the task finishes. A null list there means the query returned no cursor. handlePickedUri
 * tries four sources in turn: a direct file path, a file resolved by FileUtils, a remote download
 * shown with a progress dialog, and a content-provider lookup. It reports the outcome through
 * UriCallback. MediaItem wraps one Uri so it can travel in a Parcel.
 */
package com.elletor.android.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.elletor.android.R;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.util.aFileChooser.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class MediaUtil {

    public interface Callback {
        void onImagesLoaded(ArrayList<MediaItem> arrayList);

        void onImagesLoadError();
    }

    public interface UriCallback {
        void onNeedToLoadRemoteUri(Uri remoteUri);

        void onErrorLoadingUri(Uri uri);

        void onUriReady(Uri fileUri);
    }

    public static class MediaItem implements Parcelable {

        private Uri uri;

        public MediaItem(Uri uri) {
            this.uri = uri;
        }

        /**
         * Reads the single Uri that writeToParcel writes, so the two must stay in step.
         */
        public MediaItem(Parcel in) {
            uri = in.readParcelable(Uri.class.getClassLoader());
        }

        public Uri getUri() {
            return uri;
        }

        public void setUri(Uri uri) {

            this.uri = uri;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MediaItem mediaItem = (MediaItem) o;

            // Two items are equal when both Uris are null or both are equal.
            if (uri != null ? !uri.equals(mediaItem.uri) : mediaItem.uri != null) return false;

            return true;
        }

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public MediaItem createFromParcel(Parcel parcel) {
                return new MediaItem(parcel);
            }

            @Override
            public MediaItem[] newArray(int i) {
                return new MediaItem[i];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeParcelable(uri, 0);
        }
    }

    /**
     * With a null callback the query still runs, but its result is dropped.
     */
    public static void loadImages(final Context context, final Callback callback) {
        AsyncTask<Context, Void, ArrayList<MediaItem>> t = new AsyncTask<Context, Void, ArrayList<MediaItem>>() {

            @Override
            protected ArrayList<MediaItem> doInBackground(Context... contexts) {
                return getImages(contexts[0]);
            }

            @Override
            protected void onPostExecute(ArrayList<MediaItem> mediaItems) {
                if (callback != null) {
                    if (mediaItems != null) {
                        callback.onImagesLoaded(mediaItems);
                    } else {
                        callback.onImagesLoadError();
                    }
                }
            }
        };
        t.execute(context);
    }

    /**
     * Rows are sorted by descending _ID, so newer entries usually come first. Returns null when
     * the query yields no cursor and an empty list when there are no rows. Rows with a null DATA
     * path are skipped, so the list can be shorter than the row count.
     */
    public static ArrayList<MediaItem> getImages(Context context) {
        ArrayList<MediaItem> mediaItems = null;
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.MediaColumns.DATA,
                MediaStore.Images.Media._ID };

        Cursor cursor = context.getContentResolver().query(uri, projection, null,
                null, MediaStore.Images.Media._ID + " DESC");

        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            // The row count is an upper bound on the size, since null paths are dropped.
            mediaItems = new ArrayList<>(cursor.getCount());
            if (cursor.moveToFirst()) {
                String image;
                while (!cursor.isAfterLast()) {
                    image = cursor.getString(columnIndex);
                    if (image != null) {
                        // DATA holds a file path, so the parsed Uri has no scheme and its getPath
                        // is that path.
                        MediaItem mediaItem = new MediaItem(Uri.parse(image));
                        mediaItems.add(mediaItem);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return mediaItems;
    }

    public static void handlePickedUri(final Context context, final Uri uri, final UriCallback callback) {
        File fileFromFileUri = new File(uri.getPath());
        // A Uri whose path names an existing file, such as one built by getImages, returns a file
        // Uri at once, and none of the later steps run.
        if (fileFromFileUri.exists()) {
            if (callback != null) {
                callback.onUriReady(FileUtils.getUri(fileFromFileUri));
            }
            return;
        }

        // FileUtils maps the Uri to a file. If that file exists, the caller gets the original Uri
        // unchanged rather than a file Uri.
        File f = FileUtils.getFile(context, uri);
        if (f != null && f.exists()) {

            if (callback != null) {
                callback.onUriReady(uri);
            }

        } else {

            // For a remote image the caller is told before the download starts. The dialog is
            // dismissed on both success and error before the callback fires.
            if (BitmapUtil.uriContainsRemoteImage(context, uri)) {

                if (callback != null) {
                    callback.onNeedToLoadRemoteUri(uri);
                }
                final ElletorProgressDialog dialog = ElletorProgressDialog.showLoading(context, context.getString(R.string.loading_remote_image));

                // It's a download URI
                BitmapUtil.cacheRemoteImage(context, uri, new BitmapUtil.CacheRemoteBitmapListener() {
                    @Override
                    public void onSuccess(Uri uri) {
                        ElletorProgressDialog.safeDismissDialog(dialog);
                        if (callback != null) {
                            // This uri is the cached copy passed to onSuccess and shadows the
                            // picked uri.
                            callback.onUriReady(uri);
                        }
                    }

                    @Override
                    public void onError() {
                        ElletorProgressDialog.safeDismissDialog(dialog);
                        if (callback != null) {
                            callback.onErrorLoadingUri(uri);
                        }
                    }
                });

            } else {

                // Then it's a content-provider uri
                final Uri fromDocumentUri = BitmapUtil.getCachedBitmapResolvedByContentProviderClient(context, uri);

                if (fromDocumentUri != null) {
                    if (callback != null) {
                        callback.onUriReady(fromDocumentUri);
                    }
                } else {
                    if (callback != null) {
                        callback.onErrorLoadingUri(uri);
                    }
                }
            }
        }
    }
}
