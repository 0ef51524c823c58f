/*
 * Rotates an image file off the main thread: rotateImage starts an AsyncTask that decodes the file
 * behind the Uri and rotates it by the given degrees into a temp file. The task then reports the
 * new Uri, or an error, to the listener on the main thread.
 */
package com.elletor.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;

import com.elletor.android.util.aFileChooser.FileUtils;

import java.io.File;

/**
 * Helper class to rotate images
 */
public class Rotate {
    /**
     * Must be called on the main thread, as AsyncTask.execute requires.
     */
    public static void rotateImage(Context context, Uri fileUri, float degree, RotateListener listener) {
        new AsyncRotateTask(context, fileUri, degree, listener).execute();
    }

    private static class AsyncRotateTask extends AsyncTask<Void, Void, Uri> {
        private Context context;
        private Uri uri;
        private float rotation;
        private RotateListener listener;

        private AsyncRotateTask(Context context, Uri uri, float rotation, RotateListener listener) {
            this.context = context;
            this.uri = uri;
            this.rotation = rotation;
            this.listener = listener;
        }

        @Override
        protected Uri doInBackground(Void... voids) {
            // Rotate
            String filePath = FileUtils.getPath(context, uri);
            Bitmap originalBitmap = BitmapFactory.decodeFile(filePath);
            if (originalBitmap == null) {
                return null;
            }
            File output = BitmapUtil.createTempFile(context);

            if (output != null) {
                String outputPath = output.getAbsolutePath();
                Matrix rotate = new Matrix();
                rotate.postRotate(rotation);
                // The bitmap's bounds follow the rotation, so a 400x300 image rotated by 90
                // degrees comes out 300x400. The final true asks for filtered sampling.
                Bitmap rotated = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), rotate, true);
                if (BitmapUtil.saveBitmapToDisk(rotated, outputPath)) {
                    return FileUtils.getUri(new File(outputPath));
                }
            }

            // Reached when no temp file could be created or saving failed; onPostExecute turns
            // null into onError.
            return null;
        }

        @Override
        public void onPostExecute(Uri uri) {
            if (uri != null) {
                listener.onFinished(uri);
            } else {
                listener.onError();
            }
        }
    }

    public interface RotateListener {
        void onError();
        void onFinished(Uri output);
    }
}
