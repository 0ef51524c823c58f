/*
 * Builds and starts share intents for products, stores and store discounts, each carrying a
 * subject and a marketplace URL made from MARKET_URL plus the store subdomain and, for products,
 * the slug. Plain text shares go through a system chooser. shareProductWithImage sends a bitmap
 * saved to MediaStore straight to a chosen app when it is installed. In showBottomSheet, the image
 * item starts ProductShareIntentService, which loads the image and calls back into
 * shareProductWithImage; the other items share the URL to a given app or through the chooser.
 */
package com.elletor.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.crashlytics.android.Crashlytics;
import com.elletor.android.R;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.merchant.model.Discount;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.model.Product;
import com.elletor.android.model.Store;

import io.fabric.sdk.android.Fabric;

/**
 * Helper to show Chooser to share a store Url
 */
public class ShareUtil {

    private static final String MARKET_URL = "https://www.marketplace.example/";

    public static void showChooser(Context context, Product product) {
        if (product != null) {
            // Logs an analytics event before opening the chooser.
            MixpanelHelper.track(context, "Product: Open Share", MixpanelHelper.getShareParam(product));

            Intent shareIntent = createIntent(context, product);

            Intent chooserIntent = Intent.createChooser(
                    shareIntent,
                    context.getResources().getText(R.string.label_chooser_share));
            // NEW_TASK lets this be called with a non-activity context, such as
            // ProductShareIntentService or the application context used by showBottomSheet.
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooserIntent);
        }
    }

    public static void showChooser(Context context, Store store) {
        if (store != null) {
            MixpanelHelper.track(context, "Store: Open Share", MixpanelHelper.getShareParam(store));

            Intent shareIntent = createIntent(store);

            Intent chooserIntent = Intent.createChooser(
                    shareIntent,
                    context.getResources().getText(R.string.label_chooser_share));

            context.startActivity(chooserIntent);
        }
    }

    /**
     * Shares the discount summary followed by the store URL as the text, with a subject naming the
     * store.
     */
    public static void showChooser(Context context, PrivateStore store, Discount discount) {
        if (store != null) {
            String title = context.getString(R.string.discount_share_subject, store.getName());
            String summary = DiscountsUtil.getSummaryString(context, discount).toString();
            summary = summary + " " + getStoreShareUrl(store);
            Intent shareIntent = createIntent(title, summary);
            Intent chooserIntent = Intent.createChooser(
                    shareIntent,
                    context.getResources().getString(R.string.discount_share));
            context.startActivity(chooserIntent);
        }
    }

    private static String getShareSubjectStore(Store store) {
        return store.getName();
    }

    private static String getShareBody(Store store) {
        return getStoreShareUrl(store);
    }

    private static String getStoreShareUrl(Store store) {
        return MARKET_URL + store.getSubdomain();
    }

    /**
     * Subject reads: title, the localized label_by word, then the store name.
     */
    private static String getShareSubjectProduct(Context context, Product product) {
        return product.getTitle() + " " + context.getString(R.string.label_by) + " " + product.getStoreName();
    }

    private static String getProductShareUrl(Product product) {
        // Example: subdomain "shop" and slug "red-mug" give MARKET_URL followed by "shop/red-mug".
        return MARKET_URL + product.getStoreSubdomain() + "/" + product.getSlug();
    }

    private static Intent createIntent(Context context, Product product) {
        return createIntent(getShareSubjectProduct(context, product), getProductShareUrl(product));
    }

    /**
     * Store shares use the store name as subject and the store URL as body.
     */
    private static Intent createIntent(Store store) {
        return createIntent(getShareSubjectStore(store), getShareBody(store));
    }

    /**
     * Shared by the product and store choosers: plain text, with the URL as EXTRA_TEXT.
     */
    private static Intent createIntent(String subject, String shareUrl) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);

        // On Lollipop and later the receiving app opens as a new document; earlier versions
        // instead clear it from the task when the task is reset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }

        return shareIntent;
    }

    /**
     * Launch a given package with a bitmap and a message. If the package does not exists or is
     * not set then show a chooser
     *
     * @param context
     * @param product
     * @param bitmap
     * @param packageName
     */
    public static void shareProductWithImage(Context context, Product product, Bitmap bitmap, String packageName) {
        // Built in place rather than through createIntent because the type and EXTRA_STREAM depend
        // on the bitmap.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getShareSubjectProduct(context, product));

        // Falls back to a text-only share when there is no bitmap or the MediaStore insertion
        // returns null; the URL is added as text in every case.
        if (bitmap != null) {
            shareIntent.setType("image/*");
            String inserted = MediaStore.Images.Media.insertImage(
                    context.getContentResolver(),
                    bitmap,
                    product.getTitle(),
                    product.getDescription()
            );

            if (inserted != null) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(inserted));
            } else {
                shareIntent.setType("text/plain");
            }
        } else {
            shareIntent.setType("text/plain");
        }
        shareIntent.putExtra(Intent.EXTRA_TEXT, getProductShareUrl(product));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }

        // A named, installed app is started directly; otherwise the chooser is shown, titled with
        // the product.
        if (packageName != null && AppUtil.hasApp(context, packageName)) {
            shareIntent.setPackage(packageName);

            // NEW_TASK together with CLEAR_TASK makes the target app start fresh in its task
            // rather than resume an earlier screen.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            try {
                context.startActivity(shareIntent);
            } catch (ActivityNotFoundException e) {
                if (Fabric.isInitialized()) {
                    Crashlytics.getInstance().core.logException(e);
                }
                // If no activity handles the intent, the call repeats with a null package, which
                // takes the chooser branch and so cannot loop.
                shareProductWithImage(context, product, bitmap, null);
            }
        } else {
            Intent chooserIntent = Intent.createChooser(shareIntent,
                    context.getResources().getString(R.string.label_chooser_share_object, product.getTitle()));
            // setFlags replaces the chooser's flags rather than adding to them.
            chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(chooserIntent);
        }
    }

    /**
     * Open a bottom sheet to share a product
     *
     * @param activity
     * @param product
     * @param hasWritePermission
     */
    public static void showBottomSheet(Activity activity, final Product product, boolean hasWritePermission) {
        String title = activity.getString(R.string.label_chooser_share_object, product.getTitle());
        final Context context = activity.getApplicationContext();
        BottomSheet bottomSheet = new BottomSheet.Builder(activity, R.style.BottomSheet_StyleDialog)
                .title(title)
                .sheet(R.menu.share_product_sheet)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The image item shares a picture through the service. Two other items
                        // share only the URL to a named app, and any other id falls back to the
                        // chooser.
                        switch (which) {
                            case R.id.action_share_instagram:
                                ShareUtil.shareProductWithImage(context, product, "com.instagram.android");
                                break;
                            case R.id.action_share_facebook:
                                ShareUtil.shareProductUrl(context, product, "com.facebook.katana");
                                break;
                            case R.id.action_share_twitter:
                                ShareUtil.shareProductUrl(context, product, "com.twitter.android");
                                break;
                            default:
                                ShareUtil.shareProductUrl(context, product, null);
                                break;
                        }
                    }
                })
                .grid()
                .build();

        // The image item is removed without write permission or when the product has no image URL,
        // since that path saves the image to MediaStore.
        if (!hasWritePermission || !product.hasImageUrl()) {
            bottomSheet.getMenu().removeItem(R.id.action_share_instagram);
        }

        bottomSheet.show();
    }

    /**
     * Share product with its image through the given package, or open the Play Store if the
     * package is not installed
     *
     * @param context
     * @param product
     * @param packageName
     */
    private static void shareProductWithImage(Context context, Product product, String packageName) {
        if (AppUtil.hasApp(context, packageName)) {
            // The toast covers the delay while the service downloads the image.
            Toast.makeText(context, R.string.merchant_share_prepare, Toast.LENGTH_SHORT).show();
            context.startService(ProductShareIntentService.createIntent(context, product, packageName));
        } else {
            AppUtil.launchPlayStore(context, packageName);
        }
    }

    /**
     * Share product containing only url
     *
     * @param context
     * @param product
     * @param packageName
     */
    private static void shareProductUrl(Context context, Product product, String packageName) {
        // A null package opens the generic chooser. A named, installed app gets a text-only share
        // through the four-argument shareProductWithImage with a null bitmap.
        if (packageName == null) {
            showChooser(context, product);
        } else {
            if (AppUtil.hasApp(context, packageName)) {
                shareProductWithImage(context, product, null, packageName);
            } else {
                AppUtil.launchPlayStore(context, packageName);
            }
        }

    }

}
