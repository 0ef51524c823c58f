/*
 * Uploads product images one at a time, tracks each product's image list in progressMap, reports
 * that list on the Otto bus and shows an ongoing upload notification plus one error notification
 * per failed upload. An Event posted on the bus reaches onEvent, which adds an upload entry to the
 * product's ImageProgress list and appends the event to the events queue. handleNextEvent then
 * uploads the head of the queue. On success, uploadFinished replaces the entry with the returned
 * image and patches the product on the server; on failure the entry gets state 2 and the event
 * moves to errorEvents. The Retry and Delete actions on the error notification return through
 * ProductImageServiceReceiver as EventRetry and EventCancel, matched by the event id.
 */
package com.elletor.android.merchant.api.media;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.crashlytics.android.core.CrashlyticsCore;
import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.ImageApiHelper;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.merchant.MerchantProductActivity;
import com.elletor.android.merchant.api.MerchantApiHelper;
import com.elletor.android.merchant.api.media.event.Event;
import com.elletor.android.merchant.api.media.event.EventCancel;
import com.elletor.android.merchant.api.media.event.EventCancelNewProduct;
import com.elletor.android.merchant.api.media.event.EventDeleteUploadImage;
import com.elletor.android.merchant.api.media.event.EventNewProduct;
import com.elletor.android.merchant.api.media.event.EventRetry;
import com.elletor.android.merchant.api.media.event.EventUpdateImageProgress;
import com.elletor.android.merchant.model.ImageProgress;
import com.elletor.android.merchant.model.ProductImageProgress;
import com.elletor.android.merchant.model.UploadImage;
import com.elletor.android.model.Product;
import com.elletor.android.model.ProductImage;
import com.elletor.android.model.ElletorImage;
import com.elletor.android.util.BitmapUtil;
import com.elletor.android.util.aFileChooser.FileUtils;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProductImageService extends Service {

    /**
     * Notification id of the ongoing upload notification. Event ids start at 1002 because the
     * counter below starts at 1001 and is incremented before use, so error notifications never
     * reuse this id.
     */
    private static final int NOTIFICATION_ID_ONGOING = 1000;
    /**
     * Intent extra key that carries the event id in the retry and cancel broadcasts;
     * ProductImageServiceReceiver reads it back.
     */
    public static final String EVENT = "MEDIA_EVENT";
    public static final String NOTIFICATION_ACTION_RETRY = "com.elletor.android.upload.RETRY";
    public static final String NOTIFICATION_ACTION_CANCEL = "com.elletor.android.upload.CANCEL";

    /**
     * Queue of pending uploads. While isUploading is true, the head is the upload in flight, and
     * it stays in the list until the upload callback removes it.
     */
    private ArrayList<Event> events = new ArrayList<Event>();
    /**
     * Failed uploads whose error notification is showing; they are looked up by event id for retry
     * and cancel.
     */
    private ArrayList<Event> errorEvents = new ArrayList<Event>();
    /**
     * Image progress per product, keyed by the event's product id. A product that has not been
     * saved yet is keyed by its temp id, as onEventNewProduct and onEventCancelNewProduct show.
     */
    private Hashtable<String, ProductImageProgress> progressMap = new Hashtable<String, ProductImageProgress>();

    /**
     * Source of event ids, which double as notification ids and PendingIntent request codes.
     */
    private int eventNotificationIdCounter = 1001;
    /**
     * Makes sure only one upload runs at a time.
     */
    private boolean isUploading = false;
    /**
     * True from the first onStartCommand until onDestroy, which is exactly the time this service
     * is registered on the bus.
     */
    private static boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    public static void start(Context context) {
        context.startService(new Intent(context, ProductImageService.class));
    }

    /**
     * If the service is running, it is asked for the product's status and answers in
     * onRequestStatusEvent. Otherwise the service is started and an empty ProductImageProgress is
     * posted directly, because the new service is not yet registered to answer a request.
     */
    public static void requestPublishEvents(Context context, String storeId, Product product) {
        // Uses the server id when there is one and falls back to the temp id for a product that is
        // not saved yet.
        final String id = product.getId() != null ? product.getId() : product.getTempId();
        if (ProductImageService.isRunning()) {
            BusProvider.getInstance().post(new RequestStatusEvent(storeId, id));
        } else {
            ProductImageService.start(context);
            BusProvider.getInstance().post(new ProductImageProgress(id));
        }
    }

    public ProductImageService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Registers only on the first start, so repeated start commands don't register the same
        // instance twice.
        if (!running) {
            BusProvider.getInstance().register(this);
        }

        running = true;
        // The system won't recreate the service after killing it, so queued uploads, which exist
        // only in memory, are lost then.
        return START_NOT_STICKY;
    }

    /**
     * A null event is ignored; otherwise the event goes to the back of the queue and starts at
     * once if nothing is uploading.
     */
    private void handleEvent(Event event) {
        if (event != null) {
            events.add(event);

            handleNextEvent();
        }
    }

    /**
     * The ongoing notification is refreshed on every call, even when no upload starts, and is
     * cleared once the queue is empty.
     */
    private void handleNextEvent() {
        if (events.size() > 0 && !isUploading) {
            isUploading = true;

            final Event event = events.get(0);

            // A retried event still carries the id of its old error notification at this point,
            // because upload() assigns a new id only afterwards. Any error entry with that id is
            // dropped and its notification cancelled.
            Iterator<Event> iterator = errorEvents.iterator();
            while (iterator.hasNext()) {
                Event errorEvent = iterator.next();
                if (errorEvent.getId() == event.getId()) {
                    cancelNotification(errorEvent);
                    iterator.remove();
                }
            }

            // State 1 is set on the matching upload entry when its upload starts; onFailure sets
            // state 2.
            updateUploadingImageState(event, 1);

            upload(events.get(0), new Callback() {
                @Override
                public void onSuccess(Event event, List<ElletorImage> images) {
                    // The next upload starts before this result is applied. Only the first image
                    // returned by the server is used.
                    events.remove(event);
                    isUploading = false;
                    handleNextEvent();

                    uploadFinished(event, images.get(0));
                }

                @Override
                public void onFailure(Event event) {
                    events.remove(event);
                    isUploading = false;

                    // The bus is asked to republish only if the failed upload is still in the
                    // product's list, since it may have been deleted while it was in flight.
                    if (updateUploadingImageState(event, 2)) {
                        requestPublishEvents(ProductImageService.this, event.getStoreId(), event.getProduct());
                    }

                    // Products dropped from progressMap, for example by onEventCancelNewProduct,
                    // get no error notification and are not kept in errorEvents.
                    if (progressMap.containsKey(event.getProductId())) {
                        publishErrorNotification(event);
                    }

                    handleNextEvent();
                }
            });
        }

        updateNotification();
    }

    /**
     * Finds the upload entry by URI and replaces it with the uploaded image. It then rebuilds the
     * product's image list from the finished entries, patches the server and requests a republish.
     * Any exception, including a product that is no longer tracked, is caught and logged to
     * Crashlytics when Fabric is initialized.
     */
    private void uploadFinished(Event event, ElletorImage image) {

        ProductImageProgress imageProgress = progressMap.get(event.getProductId());
        try {
            for (int i = 0; i < imageProgress.getImageProgress().size(); i++) {
                ImageProgress currentImage = imageProgress.getImageProgress().get(i);

                if (currentImage.getUploadImage() != null && currentImage.getUploadImage().getUri().equals(event.getUri())) {
                    ProductImage productImage = new ProductImage(image);

                    // Replacing the entry at the same index keeps the image where the user placed
                    // it among the others.
                    imageProgress.getImageProgress().remove(i);
                    imageProgress.getImageProgress().add(i, new ImageProgress(null, productImage));

                    ArrayList<ProductImage> productImages = new ArrayList<ProductImage>();
                    // Only finished images go into the product; uploads that are still pending are
                    // left out until they complete.
                    for (ImageProgress p : imageProgress.getImageProgress()) {
                        if (p.getProductImage() != null) {
                            productImages.add(p.getProductImage());
                        }
                    }

                    imageProgress.getProduct().setImages(productImages);

                    patchProductImages(imageProgress);

                    requestPublishEvents(ProductImageService.this, event.getStoreId(), event.getProduct());

                    break;
                }
            }
        } catch (Exception e) {
            if (Fabric.isInitialized()) {
                CrashlyticsCore.getInstance().logException(e);
            }
        }
    }

    /**
     * Patches the server only when the product already has a server id; a product that still has
     * only a temp id is skipped. The product returned by the server replaces the stored one, and
     * then either the stored progress is posted or, if none is found, a status request is made
     * with the returned product.
     */
    private void patchProductImages(final ProductImageProgress imageProgress) {
        Product product = imageProgress.getProduct();

        if (product.getId() != null) {
            ArrayList<ProductImage> productImages = new ArrayList<ProductImage>();

            for (ImageProgress p : imageProgress.getImageProgress()) {
                if (p.getProductImage() != null) {
                    // Each finished image is passed through fixRequiredApiProperties before it is
                    // sent.
                    p.getProductImage().fixRequiredApiProperties();
                    productImages.add(p.getProductImage());
                }
            }

            MerchantApiHelper.updateProductImages(this, imageProgress.getStoreId(), product.getId(), productImages, new retrofit.Callback<Product>() {
                @Override
                public void success(Product fullProduct, Response response) {
                    updateImageProgressProduct(fullProduct);

                    ProductImageProgress updated = findImageProgress(fullProduct);
                    if (updated != null) {
                        BusProvider.getInstance().post(updated);
                    } else {
                        requestPublishEvents(ProductImageService.this, imageProgress.getStoreId(), fullProduct);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    LogHelper.logExceptionToFabric(error);
                }
            });
        }
    }

    /**
     * Puts the server's product into the stored progress and swaps in the server's ProductImage
     * objects, matched to finished entries by getRowUrl. Entries that are still uploading are not
     * touched.
     */
    private void updateImageProgressProduct(Product product) {
        ProductImageProgress p = findImageProgress(product);
        if (p != null) {
            p.setProduct(product);

            List<ImageProgress> imageProgress = p.getImageProgress();
            if (imageProgress != null) {
                for (ImageProgress image : imageProgress) {
                    for (ProductImage productImage : product.getImages()) {
                        if (image.getProductImage() != null && image.getProductImage().getRowUrl().equals(productImage.getRowUrl())) {
                            image.setProductImage(productImage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the map key first, then scans for stored progress whose product has the same id.
     * Example: progress kept under temp id "t1" whose product was later given id "42" by
     * onEventNewProduct is not found under key "42", but the scan finds it.
     */
    private ProductImageProgress findImageProgress(Product product) {
        ProductImageProgress p = progressMap.get(product.getId());
        if (p == null) {
            for (ProductImageProgress candidate : progressMap.values()) {
                if (candidate.getProduct() != null && TextUtils.equals(candidate.getProduct().getId(), product.getId())) {
                    return candidate;
                }
            }
        }
        return p;
    }

    /**
     * Sets the state on the first upload entry whose URI matches. It returns false when the
     * product or the entry is no longer tracked.
     */
    private boolean updateUploadingImageState(Event event, int state) {
        boolean containsUpload = false;

        ProductImageProgress p = progressMap.get(event.getProductId());
        if (p != null && p.getImageProgress() != null) {
            for (ImageProgress image : p.getImageProgress()) {
                if (image.getUploadImage() != null && image.getUploadImage().getUri().equals(event.getUri())) {
                    image.getUploadImage().setState(state);
                    containsUpload = true;
                    break;
                }
            }
        }

        return containsUpload;
    }

    /**
     * Every attempt, a retry included, gets a new id. For example, the first upload gets 1002, and
     * if it fails and is retried the retry gets the next free id.
     */
    private void upload(final Event event, final Callback callback) {
        eventNotificationIdCounter++;
        event.setId(eventNotificationIdCounter);

        // Turns the content URI into a file path so the image can be sent as a File.
        String path = FileUtils.getPath(this, event.getUri());
        ImageApiHelper.uploadProductImage(this, event.getStoreId(), new File(path), new retrofit.Callback<List<ElletorImage>>() {
            @Override
            public void success(List<ElletorImage> images, Response response) {
                callback.onSuccess(event, images);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.onFailure(event);
            }
        });
    }

    /**
     * Adds the event to errorEvents and shows a notification with the product title, when there is
     * one, and a thumbnail of the image. The event id serves as both the notification id and the
     * PendingIntent request code, so each failure has its own notification and its intents don't
     * replace another failure's.
     */
    private void publishErrorNotification(Event event) {
        errorEvents.add(event);

        final String errorMessage = getString(R.string.merchant_product_image_upload_error);

        String contentText = null;
        final ProductImageProgress imageProgress = progressMap.get(event.getProductId());
        if (imageProgress != null && imageProgress.getProduct() != null && imageProgress.getProduct().getTitle() != null) {
            contentText = imageProgress.getProduct().getTitle();
        }

        // The screen width in dp is used for both the thumbnail's width and its height.
        int notificationImageSize = getApplicationContext().getResources().getConfiguration().screenWidthDp;
        String path = FileUtils.getPath(this, event.getUri());
        Bitmap picture = BitmapUtil.getThumbnailBitmap(path, notificationImageSize, notificationImageSize);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(errorMessage);

        if (contentText != null) {
            mBuilder.setContentText(contentText);
        }

        mBuilder.setSmallIcon(R.drawable.ic_error_black_24dp);
        mBuilder.setLargeIcon(picture);
        mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture));

        mBuilder.setAutoCancel(true);

        Intent retryIntent = new Intent(NOTIFICATION_ACTION_RETRY);
        retryIntent.putExtra(EVENT, event.getId());
        // FLAG_ONE_SHOT lets this retry intent fire only once.
        PendingIntent pendingRetry = PendingIntent.getBroadcast(this, event.getId(), retryIntent, PendingIntent.FLAG_ONE_SHOT);

        // Open the product if it already exists, otherwise tapping retries the upload
        if (event.getProduct() == null || event.getProduct().getId() == null) {
            mBuilder.setContentIntent(pendingRetry);
        } else {
            String productId = event.getProduct().getId();
            Intent productIntent = MerchantProductActivity.createInstance(this, event.getStoreId(), productId);
            PendingIntent pendingProduct = PendingIntent.getActivity(this, event.getId(), productIntent, PendingIntent.FLAG_ONE_SHOT);

            mBuilder.setContentIntent(pendingProduct);
        }

        // The same cancel intent is used as the delete intent, so swiping the notification away
        // does the same as pressing Delete.
        Intent cancelIntent = new Intent(NOTIFICATION_ACTION_CANCEL);
        cancelIntent.putExtra(EVENT, event.getId());
        PendingIntent pendingCancel = PendingIntent.getBroadcast(this, event.getId(), cancelIntent, PendingIntent.FLAG_ONE_SHOT);

        mBuilder.addAction(0, getString(R.string.action_retry), pendingRetry);
        mBuilder.addAction(0, getString(R.string.action_delete), pendingCancel);
        mBuilder.setDeleteIntent(pendingCancel);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(event.getId(), mBuilder.build());
    }

    private void cancelNotification(Event event) {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(event.getId());
    }

    /**
     * The badge number counts every queued event, including the one in flight.
     */
    private void updateNotification() {
        if (events.size() == 0) {
            clearOngoingNotification();
        } else {
            String uploadingMessage = getString(R.string.merchant_image_uploading_title);
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this);
            mBuilder.setContentTitle(uploadingMessage);
            mBuilder.setNumber(events.size());

            mBuilder.setSmallIcon(R.drawable.ic_file_upload_black_24dp);
            mBuilder.setLargeIcon(icon);

            mBuilder.setOngoing(true);
            // Indeterminate progress bar, because no byte-level progress is tracked.
            mBuilder.setProgress(0, 0, true);

            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            mNotificationManager.notify(NOTIFICATION_ID_ONGOING, mBuilder.build());
        }
    }

    private void clearOngoingNotification() {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        mNotificationManager.cancel(NOTIFICATION_ID_ONGOING);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
        // Reset so that the next start registers the new instance on the bus again.
        running = false;
    }

    /**
     * Handles a request to upload an image for a product. The first event for a product creates
     * its progress from the product's existing images. If the URI is already an upload entry, it
     * is marked as uploading again and, when it is not already queued, moves from errorEvents back
     * to the queue. Otherwise a new entry is appended and the event is queued.
     */
    @Subscribe
    public void onEvent(Event event) {

        ProductImageProgress imageProgress = progressMap.get(event.getProductId());
        if (imageProgress == null) {
            imageProgress = new ProductImageProgress(event.getStoreId(), event.getProduct(), new ArrayList<ImageProgress>());

            // Existing images become finished entries that come before any new uploads.
            if (event.getProduct().getImages() != null) {
                for (int i = 0; i < event.getProduct().getImages().size(); i++) {
                    imageProgress.getImageProgress().add(new ImageProgress(null, event.getProduct().getImages().get(i)));
                }
            }

            progressMap.put(event.getProductId(), imageProgress);
        }

        boolean progressMapContainsUpload = false;
        for (ImageProgress image : imageProgress.getImageProgress()) {
            if (image.getUploadImage() != null && image.getUploadImage().getUri().equals(event.getUri())) {
                progressMapContainsUpload = true;
                updateUploadingImageState(event, 1);

                // Publishes the state-1 entry so observers see that the upload is active again.
                requestPublishEvents(ProductImageService.this, event.getStoreId(), event.getProduct());

                break;
            }
        }

        if (progressMapContainsUpload) {
            boolean isWaiting = false;
            // isWaiting is true when an event for the same URI is already queued or uploading, so
            // the same image is not queued twice.
            for (Event oldEvent : events) {
                if (oldEvent.getUri().equals(event.getUri())) {
                    isWaiting = true;
                }
            }
            if (!isWaiting) {
                Iterator<Event> iterator = errorEvents.iterator();
                while (iterator.hasNext()) {
                    Event oldEvent = iterator.next();
                    final String productId = oldEvent.getProductId();
                    if (TextUtils.equals(productId, event.getProductId()) && oldEvent.getUri().equals(event.getUri())) {
                        iterator.remove();
                        cancelNotification(oldEvent);
                        // The incoming event is queued in place of the failed one that matched.
                        events.add(event);
                    }
                }
            }

            handleNextEvent();
        } else {
            // The new upload goes at the end of the list with no image yet; uploadFinished swaps
            // it in place once the upload finishes.
            ImageProgress newImage = new ImageProgress(new UploadImage(event.getUri()), null);
            imageProgress.getImageProgress().add(newImage);

            handleEvent(event);
        }
    }

    /**
     * Removes the upload from both the queue and the failed list, together with its notification
     * and its progress entry.
     */
    @Subscribe
    public void onEventDeleteUploadImage(EventDeleteUploadImage event) {
        removeUploadFromEvents(events, event.getProduct(), event.getUploadImage());
        removeUploadFromEvents(errorEvents, event.getProduct(), event.getUploadImage());
    }

    @Subscribe
    public void onEventUpdateImageProgress(EventUpdateImageProgress event) {
        // The update is applied only to products that are already tracked; updates for other
        // products are ignored.
        ProductImageProgress imageProgress = progressMap.get(event.getProductId());
        if (imageProgress != null) {
            progressMap.put(event.getProductId(), new ProductImageProgress(event.getStoreId(), event.getProduct(), event.getImageProgress()));
        }
    }

    /**
     * Runs when a product that had a temp id is saved. If uploads are still pending, the entry
     * stays under the temp id but holds the saved product, so uploadFinished can patch it by its
     * new id. Otherwise tracking stops.
     */
    @Subscribe
    public void onEventNewProduct(EventNewProduct event) {
        ProductImageProgress imageProgress = progressMap.get(event.getTempId());
        if (imageProgress != null) {

            boolean unfinishedImageUploads = false;
            for (ImageProgress image : imageProgress.getImageProgress()) {
                if (image.getUploadImage() != null) {
                    unfinishedImageUploads = true;
                    break;
                }
            }

            if (unfinishedImageUploads) {
                imageProgress.setProduct(event.getProduct());
            } else {
                progressMap.remove(event.getTempId());
            }
        }
    }

    /**
     * Drops all tracking for an unsaved product, cancels its notifications and refreshes the
     * ongoing notification.
     */
    @Subscribe
    public void onEventCancelNewProduct(EventCancelNewProduct event) {
        progressMap.remove(event.getTempId());

        removeEventsForProductId(events, event.getTempId());
        removeEventsForProductId(errorEvents, event.getTempId());

        updateNotification();
    }

    /**
     * Removes every event whose product id matches and cancels the notification with that event's
     * id.
     */
    private void removeEventsForProductId(ArrayList<Event> events, String productId) {
        Iterator<Event> iterator = events.iterator();
        while (iterator.hasNext()) {
            Event event = iterator.next();
            if (TextUtils.equals(event.getProductId(), productId)) {
                cancelNotification(event);
                iterator.remove();
            }
        }
    }

    /**
     * Events are matched by product key (server id, else temp id) and URI. The matching upload
     * entry is also removed from the product's progress.
     */
    private void removeUploadFromEvents(ArrayList<Event> events, Product product, UploadImage uploadImage) {
        Iterator<Event> iterator = events.iterator();
        while (iterator.hasNext()) {
            Event oldEvent = iterator.next();
            final String productId = oldEvent.getProductId();
            if (TextUtils.equals(productId, product.getId() != null ? product.getId() : product.getTempId()) && oldEvent.getUri().equals(uploadImage.getUri())) {
                cancelNotification(oldEvent);

                ProductImageProgress imageProgress = progressMap.get(oldEvent.getProductId());
                for (int index = 0; index < imageProgress.getImageProgress().size(); index++) {
                    ImageProgress image = imageProgress.getImageProgress().get(index);

                    if (image.getUploadImage() != null && image.getUploadImage().getUri().equals(oldEvent.getUri())) {
                        imageProgress.getImageProgress().remove(index);

                        break;
                    }
                }

                iterator.remove();
            }
        }
    }

    /**
     * Handles the Delete action: the failed event with this id is forgotten, its upload entry is
     * removed and its notification is cancelled.
     */
    @Subscribe
    public void onEventCancel(EventCancel event) {
        Iterator<Event> iterator = errorEvents.iterator();
        while (iterator.hasNext()) {
            Event errorEvent = iterator.next();
            if (errorEvent.getId() == event.getId()) {
                removeEventFromProgressMap(errorEvent);

                cancelNotification(errorEvent);
                iterator.remove();
            }
        }
    }

    /**
     * Removes every upload entry with the event's URI and publishes only if something was removed.
     */
    private void removeEventFromProgressMap(Event event) {
        ProductImageProgress imageProgress = progressMap.get(event.getProductId());
        if (imageProgress != null) {
            boolean removed = false;
            Iterator<ImageProgress> iterator = imageProgress.getImageProgress().iterator();
            while (iterator.hasNext()) {
                ImageProgress image = iterator.next();
                if (image.getUploadImage() != null && image.getUploadImage().getUri().equals(event.getUri())) {
                    iterator.remove();
                    removed = true;
                }
            }

            if (removed) {
                requestPublishEvents(ProductImageService.this, event.getStoreId(), event.getProduct());
            }
        }
    }

    @Subscribe
    public void onEventRetry(EventRetry event) {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The notification uses FLAG_ONE_SHOT intents and a new id is assigned on upload, so the
        // old notification is cancelled here.
        mNotificationManager.cancel(event.getId());

        retryEvent(event);
    }

    /**
     * Moves the failed event with this id back to the end of the queue, marked as a retry. It then
     * requests a republish with the tracked product. An id that is not found does nothing.
     */
    private void retryEvent(EventRetry eventRetry) {
        int index = -1;
        for (int i = 0; i < errorEvents.size(); i++) {
            Event e = errorEvents.get(i);
            if (e.getId() == eventRetry.getId()) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            Event event = errorEvents.remove(index);
            event.setRetry(true);
            handleEvent(event);

            ProductImageProgress progress = progressMap.get(event.getProductId());
            if (progress != null) {
                requestPublishEvents(ProductImageService.this, event.getStoreId(), progress.getProduct());
            }
        }
    }

    /**
     * Answers the request from requestPublishEvents. An unknown product id gets an empty
     * ProductImageProgress for that id.
     */
    @Subscribe
    public void onRequestStatusEvent(RequestStatusEvent event) {
        ProductImageProgress imageProgress = progressMap.get(event.productId);
        if (imageProgress != null) {
            BusProvider.getInstance().post(imageProgress);
        } else {
            BusProvider.getInstance().post(new ProductImageProgress(event.productId));
        }
    }

    /**
     * Bus event that only this class posts and handles.
     */
    private static class RequestStatusEvent {

        String storeId;
        String productId;

        public RequestStatusEvent(String storeId, String productId) {
            this.storeId = storeId;
            this.productId = productId;
        }
    }

    /**
     * Result of one upload; the same event object is passed back so it can be taken off the queue.
     */
    interface Callback {
        public void onSuccess(Event event, List<ElletorImage> images);

        public void onFailure(Event event);
    }
}
