package com.elletor.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Blurs a bitmap off the main thread: the image is scaled down, then box blurred three times in
 * each direction, which comes close to a gaussian blur.
 */
public class Blur {

    /**
     * Example: a 1080x1920 source is blurred at 270x480, so radius 6 spans about 24 source pixels
     * on each side.
     */
    private static final int SCALE_DOWN = 4;
    private static final int RADIUS = 6;
    private static final int PASSES = 3;

    public interface OnBlurImageCreatedListener {
        /**
         * Runs on the main thread. The bitmap is null when the blur failed.
         */
        void onBlurImageCreated(Bitmap blurredImageBitmap);
    }

    public static void createdBlurredImg(Context context, final Bitmap source, final OnBlurImageCreatedListener listener) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    // An OutOfMemoryError gives the listener null instead of crashing the worker
                    // thread.
                    return blur(source);
                } catch (OutOfMemoryError e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // onPostExecute runs on the main thread.
                if (listener != null) {
                    listener.onBlurImageCreated(bitmap);
                }
            }
        }.execute();
    }

    private static Bitmap blur(Bitmap source) {
        // The floor of 1 keeps sources under 4 pixels from scaling to a zero size, which
        // createScaledBitmap rejects.
        int width = Math.max(1, source.getWidth() / SCALE_DOWN);
        int height = Math.max(1, source.getHeight() / SCALE_DOWN);
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        // setPixels needs a mutable bitmap, hence the copy.
        Bitmap bitmap = scaled.copy(Bitmap.Config.ARGB_8888, true);
        // createScaledBitmap may return the source itself when the size is unchanged. Recycling it
        // would destroy the caller's bitmap.
        if (scaled != source) {
            scaled.recycle();
        }

        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < PASSES; i++) {
            // First along rows (neighbours 1 apart), then along columns (neighbours width apart).
            // The second call writes back into pixels, so every pass ends there.
            boxBlur(pixels, buffer, width, height, 1, width);
            boxBlur(buffer, pixels, height, width, width, 1);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Averages each pixel with its RADIUS neighbours on both sides along one direction. Lines are
     * lineCount lines of length pixels; step is the distance between neighbours on a line and
     * lineStep the distance between line starts. Edges repeat the border pixel.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lineCount, int step, int lineStep) {
        // Window of 13 pixels. Division truncates, so each pass can darken a channel by up to 1.
        int size = RADIUS * 2 + 1;
        for (int line = 0; line < lineCount; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -RADIUS; i <= RADIUS; i++) {
                int pixel = in[start + clamp(i, length) * step];
                // An unsigned shift keeps alpha in 0..255. Sums reach at most 13 * 255 per
                // channel.
                a += pixel >>> 24;
                r += (pixel >> 16) & 0xFF;
                g += (pixel >> 8) & 0xFF;
                b += pixel & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = ((a / size) << 24) | ((r / size) << 16) | ((g / size) << 8) | (b / size);

                // Slides the window: drop the pixel leaving it and add the one entering, so the
                // sums fit pixel i + 1.
                int removed = in[start + clamp(i - RADIUS, length) * step];
                int added = in[start + clamp(i + RADIUS + 1, length) * step];
                a += (added >>> 24) - (removed >>> 24);
                r += ((added >> 16) & 0xFF) - ((removed >> 16) & 0xFF);
                g += ((added >> 8) & 0xFF) - ((removed >> 8) & 0xFF);
                b += (added & 0xFF) - (removed & 0xFF);
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : index >= length ? length - 1 : index;
    }
}
