/*
 * Uploads image files to the media endpoint as multipart POSTs tagged with a media type and an
 * owner. Every public method ends in uploadFile, which reads the image's bounds and, if either
 * side reaches MAX_LENGTH, resizes it through BitmapUtil before uploadPreparedFile sends it. All
 * uploads share one Retrofit proxy, built once in the static initializer. Resize failures reach
 * the caller's failure method with a null error, so callers must handle a null RetrofitError.
 */
package com.elletor.android.api;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.squareup.okhttp.OkHttpClient;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.ElletorImage;
import com.elletor.android.util.BitmapUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public class ImageApiHelper {

    /**
     * Retrofit proxy for the Image interface, created once when the class loads and used by every
     * upload.
     */
    private static final Image restAdapter;

    /**
     * Upper bound on either side, in pixels. Because the check uses >=, a 2000x1500 image is
     * resized while 1999x1999 is sent as is.
     */
    private static final int MAX_LENGTH = 2000;

    private static final String UPLOAD_IMAGE = "/media/upload";

    /**
     * Values sent as the media_type query parameter.
     */
    private static final String MEDIA_TYPE_WALLPAPER = "wallpaper";
    private static final String MEDIA_TYPE_INBOX = "inbox";
    private static final String MEDIA_TYPE_PRODUCT = "product";
    private static final String MEDIA_TYPE_AVATAR = "avatar";

    /**
     * Values sent as the owner_type query parameter. The owner id then names a store or a user.
     */
    private static final String OWNER_TYPE_STORE = "store";
    private static final String OWNER_TYPE_USER = "user";

    /**
     * Gives uploads their own OkHttp client with 60-second read and write timeouts, on top of the
     * shared builder settings from ApiUtil.
     */
    private static Image createRestAdapter() {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(60, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(60, TimeUnit.SECONDS);

        RestAdapter.Builder builder = ApiUtil.getRestAdapterBuilder();
        RestAdapter adapter = builder.setEndpoint("https://shop.example")
                .setClient(new OkClient(okHttpClient))
                .build();

        return adapter.create(Image.class);
    }

    static {
        // Runs once at class load, so restAdapter is set before any static upload method can run.
        restAdapter = createRestAdapter();
    }

    /**
     * The owner is the logged-in user, read from UserManager, so a user must be present or the
     * getMe chain fails.
     */
    public static void uploadAvatar(Context context, File file, Callback<List<ElletorImage>> callback) {
        String userId = UserManager.getInstance().getMe().getUser().getId();
        uploadFile(context, file, MEDIA_TYPE_AVATAR, OWNER_TYPE_USER, userId, callback);
    }

    /**
     * Unlike the other uploads, the caller chooses both the owner type and the owner id.
     */
    public static void uploadInboxImage(Context context, File file, String ownerType, String ownerId,
                                        Callback<List<ElletorImage>> callback) {
        uploadFile(context, file, MEDIA_TYPE_INBOX, ownerType, ownerId, callback);
    }

    /**
     * Resizes to the requested width and height first. uploadFile then checks the result again and
     * resizes a second time if a side is still at least 2000.
     */
    public static void uploadWallpaperImage(final Context context, final String storeId, File file,
                                            int imageWidth, int imageHeight,
                                            final Callback<List<ElletorImage>> callback) {
        final Context applicationContext = context.getApplicationContext();
        BitmapUtil.resizeBitmapFile(context, file, imageWidth, imageHeight,
                new BitmapUtil.ResizeBitmapFileCallback() {
                    @Override
                    public void onSuccess(File newFile) {
                        uploadFile(applicationContext, newFile, MEDIA_TYPE_WALLPAPER,
                                OWNER_TYPE_STORE, storeId, callback);
                    }

                    @Override
                    public void onFailure() {
                        // A failed resize is reported with a null error, since no HTTP call was
                        // made.
                        callback.failure(null);
                    }
                });
    }

    public static void uploadProductImage(Context context,
                                          String storeId,
                                          File file,
                                          Callback<List<ElletorImage>> callback) {
        uploadFile(context, file, MEDIA_TYPE_PRODUCT, OWNER_TYPE_STORE, storeId, callback);
    }

    /**
     * Shared path for all uploads: check the size, resize if needed, then send.
     */
    private static void uploadFile(final Context context,
                                   File file,
                                   final String type,
                                   final String ownerType,
                                   final String ownerId,
                                   final Callback<List<ElletorImage>> callback) {
        // Check dimension
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the header, which fills outWidth and outHeight without loading pixels. If
        // decoding fails these are -1, so the file is uploaded unchanged.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        final Context applicationContext = context.getApplicationContext();
        // Example: a 3000x1000 image has width >= 2000, so it goes through the resize branch.
        if (options.outWidth >= MAX_LENGTH || options.outHeight >= MAX_LENGTH) {
            // Passes the original size and MAX_LENGTH so BitmapUtil can scale the image down to
            // that limit.
            BitmapUtil.resizeBitmapFile(context, file, options.outWidth, options.outHeight,
                    MAX_LENGTH, new BitmapUtil.ResizeBitmapFileCallback() {
                        @Override
                        public void onSuccess(File newFile) {
                            // A resize that reports success but returns no file is still treated
                            // as a failure.
                            if (newFile != null) {
                                uploadPreparedFile(applicationContext, newFile, type, ownerType,
                                        ownerId, callback);
                            } else {
                                callback.failure(null);
                            }
                        }

                        @Override
                        public void onFailure() {
                            if (callback != null) {
                                callback.failure(null);
                            }
                        }
                    });
        } else {
            // A small image is sent unchanged, with the caller's context rather than the
            // application context.
            uploadPreparedFile(context, file, type, ownerType, ownerId, callback);
        }
    }

    private static void uploadPreparedFile(Context context,
                                           File file,
                                           String type,
                                           String ownerType,
                                           String ownerId,
                                           Callback<List<ElletorImage>> callback) {
        // Construct request
        TypedFile typedFile = new TypedFile("image/*", file);

        restAdapter.uploadImage(ApiUtil.getAuthorization(context), type, ownerType, ownerId,
                typedFile, callback);
    }

    /**
     * Retrofit contract: multipart POST to /media/upload. The image goes in the images part, and
     * media and owner go as query parameters. The response is a list of ElletorImage.
     */
    interface Image {

        @Multipart
        @POST(UPLOAD_IMAGE)
        void uploadImage(@Header("Authorization") String authorization,
                         @Query("media_type") String mediaType,
                         @Query("owner_type") String ownerType,
                         @Query("owner_id") String ownerId,
                         @Part("images") TypedFile image,
                         Callback<List<ElletorImage>> callback);
    }

}
