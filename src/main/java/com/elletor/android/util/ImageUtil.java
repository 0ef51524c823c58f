/*
 * Builds sized image URLs and blends or fades ARGB colour ints. URLs containing imgix get width,
 * quality, compression and format parameters. Other URLs get a size parameter and are reported to
 * Crashlytics as a non-fatal DeprecatedImageUsed.
 */
package com.elletor.android.util;

import android.graphics.Color;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class ImageUtil {

    public final static int SIZE_DEFAULT = 435;
    public final static int SIZE_LARGE = 584;
    public final static int SIZE_THUMBNAIL = 142;
    public final static int SIZE_WALLPAPER = 640;

    public final static String IMGIX = "imgix";

    /**
     * Appends a query that starts with '?', so baseUrl is expected to have none. For an imgix URL
     * and size 142 the suffix is "?w=142&q=50&auto=compress&fm=webp". Empty input gives null.
     */
    public static String buildUrlWithSize(String baseUrl, int size) {

        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        } else {
            final StringBuilder stringBuilder = new StringBuilder(baseUrl);

            // deprecated: report those images we haven't migrated to imgix
            if (baseUrl.contains(IMGIX)) {
                stringBuilder.append(getImgixSizeParam(size));
                stringBuilder.append(addOtherImgixParam(baseUrl));
            } else {
                // Skipped when Fabric is not initialized, so Crashlytics is used only after it is
                // set up.
                if (Fabric.isInitialized()) {
                    Crashlytics.getInstance().core.logException(new DeprecatedImageUsed(baseUrl));
                }
                stringBuilder.append(ImageUtil.getSizeParam(size));
            }
            return stringBuilder.toString();
        }
    }

    private static String addOtherImgixParam(String baseUrl) {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("&q=50");
        stringBuilder.append("&auto=compress");
        // Any URL containing "gif" is requested as JPEG, all others as WebP.
        final String format = baseUrl.contains("gif") ? "jpeg" : "webp";
        stringBuilder.append("&fm=")
                .append(format);
        return stringBuilder.toString();
    }

    private static String getImgixSizeParam(int imageWidthPixels) {
        return "?w=" + String.valueOf(imageWidthPixels);
    }

    @Deprecated
    //TODO remove me once all images are migrated to imgix
    private static String getSizeParam(int imageWidthPixelsForSessions) {
        return "?size=" + imageWidthPixelsForSessions;
    }

    /**
     * Weights each channel of color1 by ratio and color2 by 1 - ratio, truncating. Red 200 and 100
     * at ratio 0.25 gives 50 + 75 = 125. Alpha is dropped, so the result is opaque.
     */
    public static int blendColors(int color1 , int color2 , float ratio) {
        final float inverseRatio = 1f - ratio;
        final float r = Color.red(color1) * ratio + Color.red(color2) * inverseRatio;
        final float g = Color.green(color1) * ratio + Color.green(color2) * inverseRatio;
        final float b = Color.blue(color1) * ratio + Color.blue(color2) * inverseRatio;
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Keeps the RGB channels and sets alpha to 255 × ratio, truncated: ratio 0.5 gives 127.
     */
    public static int getColorWithAlpha(int color, float ratio) {
        final int newColor = (int) (255f * ratio);
        final int r = Color.red(color);
        final int g = Color.green(color);
        final int b = Color.blue(color);
        return Color.argb(newColor, r, g, b);
    }

    /**
     * Created only to carry the URL into a Crashlytics report; nothing here throws it.
     */
    private static class DeprecatedImageUsed extends Exception {

        public DeprecatedImageUsed(String baseUrl) {
            super("DeprecatedImageUsed - url: " + baseUrl);
        }
    }
}
