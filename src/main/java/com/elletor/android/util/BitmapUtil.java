/*
 * Decodes images from byte arrays, files, app resources and content providers into bitmaps scaled
 * down toward a target size, and writes bitmaps as JPEG files into the app's cache directory. Each
 * decode takes two passes: a bounds-only pass reads the source size, getSampleSize or
 * getLargeSampleSize turns that into a subsampling factor, and a second pass decodes with it. The
 * asynchronous overloads wrap the synchronous ones in an AsyncTask and deliver the result to a
 * listener interface from onPostExecute. Resource bitmaps are kept in one shared LruCache keyed by
 * resource id. Pending remote loads keep their Picasso Target in a static table until the load
 * ends. Disk writes go through createTempFile, getDiskCacheDir and saveBitmapToDisk.
 */
package com.elletor.android.util;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.LruCache;
import android.view.Display;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.util.aFileChooser.FileUtils;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

public class BitmapUtil {

    /**
     * Created lazily by getBitmapCache and shared by every caller in the process; keys are
     * resource ids turned into strings.
     */
    private static LruCache<String, Bitmap> bitmapCache;

    /**
     * Holds a strong reference to each pending Picasso Target, keyed by image URL, because Picasso
     * keeps only a weak reference to a Target; both the loaded and the failed callbacks remove the
     * entry, and a second load of the same URL replaces the first entry.
     */
    private static Hashtable<String, Target> targets = new Hashtable();

    /**
     * JPEG quality on the 0 to 100 scale that Bitmap.compress takes.
     */
    public static final int DEFAULT_QUALITY = 90;

    /**
     * Outcome of cacheRemoteImage: a file Uri on success, or onError for a non-http source, a
     * failed download, a failed write or a missing file.
     */
    public static interface CacheRemoteBitmapListener {
        void onSuccess(Uri uri);

        void onError();
    }

    /**
     * onFinished can receive null, because the bitmap comes straight from BitmapFactory, which
     * returns null for undecodable input.
     */
    public interface BitmapShrinkListener {
        void onFinished(Bitmap bitmap);
    }

    /**
     * Receives the file Uri from cropBitmap, or onError when nothing could be written.
     */
    public interface BitmapCropListener {
        void onFinished(Uri uri);
        void onError();
    }

    /**
     * Called from onPostExecute of resizeBitmapFile with the new temp JPEG, or onFailure for any
     * decode, scale, write or EXIF error.
     */
    public interface ResizeBitmapFileCallback {
        void onSuccess(File resizedFile);
        void onFailure();
    }

    /**
     * The cap is maxMemory / 1024 / 8, so a 256 MB heap gives 32768. sizeOf is not overridden, so
     * LruCache counts each bitmap as 1 and the cap limits the number of entries.
     */
    public static LruCache<String, Bitmap> getBitmapCache() {
        if (bitmapCache == null) {

            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024L);
            final int cacheSize = memClass / 8;
            bitmapCache = new LruCache<>(cacheSize);

        }

        return bitmapCache;
    }

    /**
     * Uses the same string key as addBitmapToCache and returns null when the id was never cached
     * or has been evicted.
     */
    private static Bitmap getCachedBitmap(int resourceId) {
        String cacheId = String.valueOf(resourceId);

        return getBitmapCache().get(cacheId);
    }

    /**
     * Replaces any bitmap already stored for the id; the value must not be null, because
     * LruCache.put throws on null.
     */
    private static void addBitmapToCache(int resourceId, Bitmap bitmap) {
        String cacheId = String.valueOf(resourceId);

        getBitmapCache().put(cacheId, bitmap);
    }
    
    /**
     * Runs the synchronous path overload on a background thread and hands its result, possibly
     * null, to the listener on the main thread; AsyncTask requires execute to be called from the
     * main thread.
     */
    public static void shrinkFullscreenBitmapFromPath(final String path, final int targetWidth, final int targetHeight, final BitmapShrinkListener listener) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                return shrinkFullscreenBitmapFromPath(path, targetWidth, targetHeight);
            }
            
            @Override
            public void onPostExecute(Bitmap bitmap) {
                listener.onFinished(bitmap);
            }
        }.execute();
    }

    /**
     * Background form of the byte-array overload, which uses getSampleSize; the listener gets null
     * if the bytes cannot be decoded.
     */
    public static void shrinkBitmap(final byte[] data, final int targetWidth, final int targetHeight, final BitmapShrinkListener listener) {

        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap result = shrinkBitmap(data, targetWidth, targetHeight);
                return result;
            }

            @Override
            public void onPostExecute(Bitmap bitmap) {
                listener.onFinished(bitmap);
            }
        };

        task.execute();
    }

    /**
     * Takes the larger of the two side ratios, so the side that overshoots most decides the
     * factor. For example, 3000x2000 into 1000x1000 gives max(3, 2) = 3, which rounds to 3 and
     * drops to 2, so the decode yields about 1500x1000.
     */
    public static int getSampleSize(int originalWidth, int originalHeight, int destinationWidth, int destinationHeight) {
        // Get sample size for width and height
        float sampleWidth = (float) originalWidth / destinationWidth;
        float sampleHeight = (float) originalHeight / destinationHeight;

        // Scale using largest one
        float sampleSize = Math.max(sampleWidth, sampleHeight);

        // Rounds the ratio, then drops any odd remainder, so the result is always even. A
        // 4000x3000 source into 1000x1000 gives max(4, 3) = 4, rounded 4.
        int sampleSizeRounded = Math.round(sampleSize);

        // This subtraction drops an odd remainder; a ratio below 1.5 yields sample size 0, which
        // BitmapFactory treats as 1.
        return sampleSizeRounded - (sampleSizeRounded % 2);
    }

    /**
     * Counts halvings until both sides fit, starting at 1 and doubling per halving. A 4000x3000
     * source into 1080x1920 halves twice (2000x1500, 1000x750) and returns 4.
     */
    public static int getLargeSampleSize(int originalWidth, int originalHeight, int destinationWidth, int destinationHeight) {
        int sampleSize = 1;
        // Only powers of two come out. A source already inside the bounds skips the loop and
        // returns 1.
        while (originalWidth > destinationWidth || originalHeight > destinationHeight) {
            originalWidth /= 2;
            originalHeight /= 2;
            sampleSize *= 2;
        }

        return sampleSize;
    }

    /**
     * Synchronous decode of image bytes, subsampled by getSampleSize; returns null if the bytes
     * are not a decodable image.
     */
    public static Bitmap shrinkBitmap(byte[] data, int targetWidth, int targetHeight) {
        BitmapFactory.Options optionsBounds = new BitmapFactory.Options();
        optionsBounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call allocates no pixels and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeByteArray(data, 0, data.length, optionsBounds);

        // A fresh Options object leaves inJustDecodeBounds false, so this decode returns real
        // pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = getSampleSize(optionsBounds.outWidth, optionsBounds.outHeight, targetWidth, targetHeight);

        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * The target is the default display's size in pixels, and getLargeSampleSize keeps both
     * decoded sides within it. The Context is passed as the task parameter and read back as
     * params[0].
     */
    public static void shrinkFullscreenBitmap(Context context, final byte[] data, final BitmapShrinkListener listener) {

        AsyncTask<Context, Void, Bitmap> task = new AsyncTask<Context, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Context... params) {

                WindowManager wm = (WindowManager) params[0].getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;

                BitmapFactory.Options optionsBounds = new BitmapFactory.Options();
                optionsBounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, optionsBounds);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = getLargeSampleSize(optionsBounds.outWidth, optionsBounds.outHeight, width, height);

                Bitmap result = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                return result;

            }

            @Override
            public void onPostExecute(Bitmap bitmap) {
                listener.onFinished(bitmap);
            }
        };

        task.execute(context);

    }

    /**
     * Passing a null config leaves the decoder's default pixel format in place.
     */
    public static Bitmap getThumbnailBitmap(String path, int targetWidth, int targetHeight) {
        return shrinkBitmapWithConfig(path, targetWidth, targetHeight, null);
    }

    /**
     * Two-pass file decode using getSampleSize; a non-null config sets inPreferredConfig, which
     * the decoder treats as a preference, not a guarantee.
     */
    public static Bitmap shrinkBitmapWithConfig(String path, int targetWidth, int targetHeight, Bitmap.Config config) {
        BitmapFactory.Options optionsBounds = new BitmapFactory.Options();
        optionsBounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, optionsBounds);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = getSampleSize(optionsBounds.outWidth, optionsBounds.outHeight, targetWidth, targetHeight);

        if (config != null) {
            options.inPreferredConfig = config;
        }

        Bitmap result = BitmapFactory.decodeFile(path, options);
        return result;
    }

    /**
     * The target is the screen size from UiUtil. Because shrinkBitmapFromResource caches by
     * resource id, a later call for the same id returns the first decoded bitmap.
     */
    public static Bitmap shrinkFullscreenBitmapFromResource(Context context, int resourceId) {
        Point size = UiUtil.getScreenSize(context);
        int width = size.x;
        int height = size.y;


        return shrinkBitmapFromResource(context.getResources(), resourceId, width, height);
    }

    /**
     * A cache hit returns at once, whatever target size was asked this time. A miss decodes the
     * resource with getLargeSampleSize and caches the result.
     */
    public static Bitmap shrinkBitmapFromResource(Resources res, int resourceId, int targetWidth, int targetHeight) {
        Bitmap bitmap = getCachedBitmap(resourceId);

        if (bitmap == null) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resourceId, options);

            int sampleSize = getLargeSampleSize(options.outWidth, options.outHeight, targetWidth, targetHeight);

            options.inSampleSize = sampleSize;
            // The bounds Options object is reused, so inJustDecodeBounds must be cleared;
            // otherwise the second decode would also return null.
            options.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeResource(res, resourceId, options);

            // A failed decode is not cached; LruCache.put rejects a null value with an
            // exception.
            if (bitmap != null) {
                addBitmapToCache(resourceId, bitmap);
            }
        }

        return bitmap;
    }

    /**
     * Synchronous full-screen file decode with a power-of-two factor from getLargeSampleSize;
     * unlike the resource version, the result is not cached.
     */
    public static Bitmap shrinkFullscreenBitmapFromPath(String path, int targetWidth, int targetHeight) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sampleSize = getLargeSampleSize(options.outWidth, options.outHeight, targetWidth, targetHeight);

        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;

        Bitmap result = BitmapFactory.decodeFile(path, options);

        return result;

    }

    /**
     * Reads the Uri's data column through FileUtils.getDataColumn; any value starting with "http"
     * counts as remote, which also covers "https".
     */
    public static boolean uriContainsRemoteImage(Context context, Uri uri) {
        String url = FileUtils.getDataColumn(context, uri, null, null);

        return url != null && url.startsWith("http");
    }

    /**
     * Downloads the URL from the Uri's data column with Picasso, writes the bitmap as a JPEG temp
     * file, and reports that file's Uri. A missing or non-http URL reports onError at once.
     */
    public static void cacheRemoteImage(final Context context, final Uri uri, final CacheRemoteBitmapListener listener) {
        // The callbacks and the task keep only the application context, so the caller's Context is
        // not held while the download runs.
        final Context applicationContext = context.getApplicationContext();
        final String imageUrl = FileUtils.getDataColumn(context, uri, null, null);

        if (imageUrl != null && imageUrl.startsWith("http")) {
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Picasso calls Target methods on the main thread, so the JPEG write is moved
                    // to a background task.
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            // With recycle set to true, the downloaded bitmap is recycled after
                            // the write, whether or not the write succeeded.
                            return cacheBitmapOnDisk(applicationContext, bitmap, true);
                        }

                        @Override
                        protected void onPostExecute(String localPath) {
                            if (localPath != null) {
                                File file = new File(localPath);

                                // The file is checked for existence before its Uri is reported as
                                // a success.
                                if (file.exists()) {
                                    Uri localUri = FileUtils.getUri(new File(localPath));

                                    if (listener != null) {
                                        listener.onSuccess(localUri);
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onError();
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    listener.onError();
                                }
                            }
                        }
                    }.execute();

                    // The entry can go once the write task has started, because the task itself
                    // holds the bitmap and the listener.
                    targets.remove(imageUrl);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    if (listener != null) {
                        listener.onError();
                    }

                    targets.remove(imageUrl);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };

            // The entry is stored before into(): on a memory-cache hit Picasso calls
            // onBitmapLoaded from inside into(), and the remove there must find the entry.
            targets.put(imageUrl, target);

            PicassoInstance.with(context).load(imageUrl).into(target);
        } else {
            if (listener != null) {
                listener.onError();
            }
        }
    }

    /**
     * Builds a cache-directory path named "tt_" plus the current time in milliseconds. Nothing is
     * created on disk until saveBitmapToDisk writes to it.
     */
    public static File createTempFile(Context context) {
        String tmpfilename = "tt_" + System.currentTimeMillis();
        return getDiskCacheDir(context, tmpfilename);
    }

    /**
     * Returns the absolute path of the new JPEG, or null if the write fails; a null bitmap makes
     * saveBitmapToDisk fail, so it also yields null. When recycle is true, the bitmap is recycled
     * in both branches.
     */
    public static String cacheBitmapOnDisk(Context context, Bitmap bitmap, boolean recycle) {
        File file = createTempFile(context);
        if (file != null && saveBitmapToDisk(bitmap, file.getAbsolutePath(), DEFAULT_QUALITY)) {
            if (recycle) bitmap.recycle();
            return file.getAbsolutePath();
        } else {
            if (bitmap != null && recycle) bitmap.recycle();
            return null;
        }
    }

    public static boolean saveBitmapToDisk(Bitmap sourceBitmap, String destPath) {
        return saveBitmapToDisk(sourceBitmap, destPath, DEFAULT_QUALITY);
    }

    /**
     * Compresses to JPEG in memory, then writes the bytes to destPath through a buffered stream.
     * The format is JPEG whatever the path's extension. Any exception is logged and turned into
     * false.
     */
    public static boolean saveBitmapToDisk(Bitmap sourceBitmap, String destPath, int quality) {
        try {
            FileOutputStream fos = new FileOutputStream(destPath);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            sourceBitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);

            BufferedOutputStream outputStream = new BufferedOutputStream(fos);
            outputStream.write(bos.toByteArray());
            bos.flush();

            fos.getFD().sync();

            outputStream.close();
            bos.close();

            return true;
        } catch (Exception ex) {
            LogHelper.logError("Bitmap Util Save", ex.getMessage());
            return false;
        }
    }

    /**
     * Picks the internal cache directory when external storage is removable and not mounted, or
     * when the app has no external cache directory; otherwise it picks the external one. Only a
     * File object is built; nothing is created.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        // Use the internal cache dir if external media is unmounted and removable or no external
        // cache dir is available, otherwise use the external cache dir
        String cachePath = !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()
                || context.getExternalCacheDir() == null
                ? context.getCacheDir().getPath()
                : context.getExternalCacheDir().getPath();

        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Writes the given bitmap as a JPEG temp file on a background thread and reports the file's
     * Uri. The bitmap itself is not altered or recycled here.
     */
    public static void cropBitmap(final Context context, final Bitmap croppedBitmap, final BitmapCropListener listener) {
        final Context applicationContext = context.getApplicationContext();

        AsyncTask<Void, Void, Uri> saveTask = new AsyncTask<Void, Void, Uri>() {
            @Override
            protected Uri doInBackground(Void... params) {

                File file = BitmapUtil.createTempFile(applicationContext);

                if (file != null) {
                    String fileUrl = file.getAbsolutePath();

                    try {
                        if (BitmapUtil.saveBitmapToDisk(croppedBitmap, fileUrl)) {
                            return FileUtils.getUri(new File(fileUrl));
                        }
                    } catch (Exception ex) {
                        // Exceptions are reported to Crashlytics only when Fabric has been set up;
                        // otherwise they are dropped and the task returns null.
                        if (Fabric.isInitialized()) {
                            Crashlytics.getInstance().core.logException(ex);
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Uri uri) {
                if (uri != null) {
                    listener.onFinished(uri);
                } else {
                    listener.onError();
                }
            }
        };

        saveTask.execute();
    }

    /**
     * Runs the provider read and the disk write on the caller's thread. Returns null if decoding
     * fails, the write fails, or the written file is missing; the decoded bitmap is recycled after
     * the write.
     */
    public static Uri getCachedBitmapResolvedByContentProviderClient(final Context context, Uri uri) {
        Bitmap bitmap = resolveBitmapByContentProviderClient(context, uri);
        if (bitmap != null) {
            String localPath = cacheBitmapOnDisk(context, bitmap, true);
            if(localPath!= null){
                File file = new File(localPath);
                if (file.exists()) {
                    return FileUtils.getUri(new File(localPath));
                }
            }

        }
        return null;

    }

    /**
     * Opens the Uri read-only through a content provider client and decodes it at full size, with
     * no subsampling. Any exception, including the one raised when no provider matches and the
     * client is null, is logged and gives a null result.
     */
    public static Bitmap resolveBitmapByContentProviderClient(Context context, Uri uri) {
        Bitmap result = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentProviderClient providerClient = resolver.acquireContentProviderClient(uri);
            ParcelFileDescriptor descriptor = providerClient.openFile(uri, "r");
            result = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor());
            providerClient.release();

        } catch (Exception ex) {
            LogHelper.logError("ContentProviderClient", ex.getMessage());
            if (Fabric.isInitialized()) {
                Crashlytics.getInstance().core.logException(ex);
            }
        }

        return result;
    }

    /**
     * Keeps the aspect ratio and sets the longer side to maxSize. For example, 4000x3000 with
     * maxSize 1000 gives 1000x750. A square source takes the else branch and becomes maxSize on
     * both sides.
     */
    public static void resizeBitmapFile(Context context, File file, int originalWidth, int originalHeight, int maxSize, ResizeBitmapFileCallback callback) {
        int newWidth;
        int newHeight;

        if (originalWidth > originalHeight) {
            newWidth = maxSize;
            // Adding 0.0f forces float division; integer division would make the ratio 0 for the
            // shorter side. The cast then truncates the result.
            newHeight = (int)((originalHeight / (originalWidth + 0.0f)) * maxSize);
        } else {
            newHeight = maxSize;
            newWidth = (int)((originalWidth / (originalHeight + 0.0f)) * maxSize);
        }

        resizeBitmapFile(context, file, newWidth, newHeight, callback);
    }

    /**
     * Decodes the whole file, scales it to exactly newWidth by newHeight, writes it as a new temp
     * JPEG and copies the EXIF orientation across. The source file is left unchanged, and the
     * callback runs on the main thread.
     */
    public static void resizeBitmapFile(final Context context, final File file, final int newWidth, final int newHeight, final ResizeBitmapFileCallback callback) {
        final Context applicationContext = context.getApplicationContext();

        new AsyncTask<File, Void, File>() {
            @Override
            protected File doInBackground(File... files) {
                String filePath = files[0].getAbsolutePath();

                // decode the file and copy exif information
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Default options, so this is a full-size decode with no sampling; a null result
                // skips straight to onFailure.
                Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

                if (bitmap != null) {
                    try {
                        // The original EXIF is read first because Bitmap.compress writes no EXIF
                        // data. Without copying the orientation, viewers could show the resized
                        // image rotated.
                        ExifInterface oldExif = new ExifInterface(filePath);

                        // filter set to true applies bilinear filtering while scaling. The size is
                        // used as given, so a ratio that differs from the source stretches the
                        // image.
                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

                        if (resizedBitmap != null) {
                            File resizedFile = createTempFile(applicationContext);

                            if (resizedFile != null) {
                                boolean saveSuccessful = saveBitmapToDisk(resizedBitmap, resizedFile.getAbsolutePath(), DEFAULT_QUALITY);

                                if (saveSuccessful) {
                                    // copy the original exif orientation to the resized file
                                    ExifInterface newExif = new ExifInterface(resizedFile.getAbsolutePath());
                                    newExif.setAttribute(ExifInterface.TAG_ORIENTATION, oldExif.getAttribute(ExifInterface.TAG_ORIENTATION));

                                    // persist the exif orientation
                                    newExif.saveAttributes();

                                    // clear up memory
                                    resizedBitmap.recycle();

                                    return resizedFile;
                                }
                            }

                            // Reached when the temp file or the save fails; the scaled bitmap is
                            // freed and the method falls through to return null.
                            resizedBitmap.recycle();
                        }
                    } catch (Exception ex) {
                        if (Fabric.isInitialized()) {
                            CrashlyticsCore.getInstance().logException(ex);
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(File resizedFile) {
                if (resizedFile != null) {
                    callback.onSuccess(resizedFile);
                } else {
                    callback.onFailure();
                }
            }
        }.execute(file);

    }
}
