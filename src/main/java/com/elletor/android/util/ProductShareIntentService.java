/*
 * Shares a product from a background service: the worker thread posts an image load to the main
 * thread, then blocks on a latch until the share has been handed off. When the image loads, it is
 * shared through ShareUtil with the target package. When the load fails, or the product has no
 * images, a toast is shown and the plain URL chooser opens instead. The fields target and
 * shareLatch belong to the intent being handled; this holds because the worker waits on the latch
 * before it takes the next intent.
 */
package com.elletor.android.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.concurrent.CountDownLatch;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.elletor.android.R;
import com.elletor.android.model.Product;

public class ProductShareIntentService extends IntentService {

    private static final String PRODUCT = "PRODUCT";
    private static final String PACKAGE_NAME = "PACKAGE_NAME";

    /**
     * Strong reference to the pending Picasso target; null means no load is in flight.
     */
    private Target target;
    private CountDownLatch shareLatch;

    public ProductShareIntentService() {
        super("ProductShareIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Product product = intent.getParcelableExtra(PRODUCT);
        final String packageName = intent.getStringExtra(PACKAGE_NAME);

        // Load the image from the main thread
        shareLatch = new CountDownLatch(1);
        Handler handler = new Handler(Looper.getMainLooper());
        // Picasso holds its Target weakly and delivers callbacks on the main thread, so the
        // request is started there. The worker thread waits until the share has been handed off.
        handler.post(new Runnable() {
            @Override
            public void run() {
                fetchProductBitmap(product, packageName);
                // A null target means no load was started (null product or no images), so nothing
                // will call back, and the latch must be released here or the worker would wait
                // forever.
                if (target == null) {
                    finishShare();
                }
            }
        });
        try {
            shareLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs once per intent, from a Picasso callback or from the posted runnable; clearing target
     * drops the strong reference to the finished load.
     */
    private void finishShare() {
        target = null;
        shareLatch.countDown();
    }

    public void fetchProductBitmap(final Product product, final String packageName) {
        if (product != null) {
            if (product.hasImages()) {
                PicassoInstance
                        .with(this)
                        .load(product.getFirstImageUrl(584))
                        .into(target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        shareProductWithBitmap(product, bitmap, packageName);
                        finishShare();
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        shareProductUrl(product);
                        finishShare();
                    }

                    @Override public void onPrepareLoad(Drawable placeHolderDrawable) {}
                });
            } else {
                shareProductUrl(product);
            }
        }
    }

    private void shareProductUrl(Product product) {
        Toast.makeText(this, R.string.error_image_upload, Toast.LENGTH_SHORT).show();
        ShareUtil.showChooser(this, product);
    }

    private void shareProductWithBitmap(Product product, Bitmap bitmap, String packageName) {
        ShareUtil.shareProductWithImage(this, product, bitmap, packageName);
    }

    /**
     * Builds the start intent; the Product travels as a Parcelable extra that onHandleIntent reads
     * back.
     */
    public static Intent createIntent(Context context, Product product, String packageName) {
        final Intent intent = new Intent(context, ProductShareIntentService.class);
        intent.putExtra(PRODUCT, product);
        intent.putExtra(PACKAGE_NAME, packageName);
        return intent;
    }

}
