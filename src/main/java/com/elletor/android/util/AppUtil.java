package com.elletor.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.elletor.android.R;
import com.elletor.android.helper.MixpanelHelper;

public class AppUtil {

    private static final String REFERRER_EVENT = MixpanelHelper.CATEGORY_ROUTER + ": Referrer";
    private static final String PARAM_REFERRER = "Referrer";

    public static boolean hasApp(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the store app's page of the package, or the web store page when no app handles the
     * market link. A context that is not an activity starts it in a new task.
     */
    public static void launchPlayStore(Context context, String packageName) {
        // Starts the store app's page; falls back to the web page below when no app handles market
        // links.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Starting an activity from a context that is not an activity, such as the application,
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The same intent is reused, so the new-task flag carries over. If nothing handles the
            // web link either, the second ActivityNotFoundException reaches the caller.
            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }

    public static void launchInternalUriFromActivity(Activity activity, String url) {
        ActivityRedirectUtil.redirectWithDeepLinking(activity, Uri.parse(url));
    }

    /**
     * Starts the screen for a result, sliding it in from the bottom over the scaled-down caller.
     */
    public static void launchIntentSlideInFromBottom(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
        // The transition applies only when called right after the start call.
        activity.overridePendingTransition(R.anim.in_slide_from_bottom, R.anim.out_scale_down);
    }

    /**
     * Tracks who launched the app. Launches from inside the app itself are not counted.
     */
    public static void checkReferrer(Context context, Uri referrer) {
        if (referrer != null && !TextUtils.equals(referrer.getHost(), context.getPackageName())) {
            MixpanelHelper.track(context, REFERRER_EVENT, MixpanelHelper.createJson(PARAM_REFERRER, referrer.toString()));
        }
    }

    /**
     * Reads the referrer the way Activity.getReferrer does on newer versions: the referrer extra,
     * then the referrer name extra.
     */
    public static void checkReferrer(Context context, Intent intent) {
        // The referrer extra is a Uri; the name extra holds the same referrer as a string.
        Uri referrer = intent.getParcelableExtra(Intent.EXTRA_REFERRER);
        if (referrer == null) {
            String referrerName = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
            if (referrerName != null) {
                referrer = Uri.parse(referrerName);
            }
        }
        checkReferrer(context, referrer);
    }
}
