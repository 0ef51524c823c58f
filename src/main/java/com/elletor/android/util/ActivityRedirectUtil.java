package com.elletor.android.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.elletor.android.BaseDrawerActivity;
import com.elletor.android.RedirectActivity;
import com.elletor.android.discover.NewForYouActivity;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.inbox.InboxChannelsActivity;
import com.elletor.android.merchant.MerchantOrdersActivity;
import com.elletor.android.storefronts.ProductsExplorerActivity;
import com.elletor.android.storefronts.StorefrontActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes links to screens. Web links (app links) go to RedirectActivity, which looks the target
 * up by slug. Links with the app scheme are read segment by segment, host included, e.g.
 * "elletor://inbox/store/{store_id}/channel/{channel_id}", "elletor://store/{store_id}/orders",
 * "elletor://{domain}/{owner}/store/{store_id}/product/{product_id}",
 * "elletor://{domain}/collection/{collection_id}" or "elletor://activity".
 */
public class ActivityRedirectUtil {

    private static final String INBOX = "inbox";
    private static final String STORE = "store";
    private static final String USER = "user";
    private static final String CHANNEL = "channel";
    private static final String ORDERS = "orders";
    private static final String PRODUCT = "product";
    private static final String COLLECTION = "collection";
    private static final String ACTIVITY = "activity";

    /**
     * Opens the screen for the data of the activity's launch intent. Returns true when a screen
     * was started for it.
     */
    public static boolean handleRedirectIntent(Activity activity) {
        Uri data = activity.getIntent().getData();
        // No data when the activity was launched without a link.
        if (data == null) {
            return false;
        }

        // Tracked before routing, even when no screen matches.
        MixpanelHelper.track(activity, MixpanelHelper.ROUTER_OPEN, MixpanelHelper.createParamsFromUri(data));
        return redirectWithDeepLinking(activity, data, null);
    }

    public static boolean redirectWithDeepLinking(Activity activity, Uri uri) {
        return redirectWithDeepLinking(activity, uri, null);
    }

    /**
     * The title is shown by screens that take one (the activity feed). Returns false when the
     * link matches no screen; nothing is started then.
     */
    public static boolean redirectWithDeepLinking(Activity activity, Uri uri, String title) {
        Intent intent;
        // Only app-scheme links are parsed here. All other links are left to RedirectActivity.
        if (!URLUtil.isElletorUri(uri.toString())) {
            intent = RedirectActivity.createInstance(activity, uri);
        } else {
            intent = getDeepLinkIntent(activity, uri, title);
        }

        if (intent == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }

    private static Intent getDeepLinkIntent(Activity activity, Uri uri, String title) {
        List<String> segments = new ArrayList<>();
        if (!TextUtils.isEmpty(uri.getHost())) {
            segments.add(uri.getHost());
        }
        segments.addAll(uri.getPathSegments());

        String storeId = getSegmentAfter(segments, STORE);
        Intent intent = null;
        String event = null;

        // The order of the checks matters. Inbox wins over any store id. Orders and product links
        // also carry a store id, so they are tested before the plain storefront.
        if (segments.contains(INBOX)) {
            String userId = getSegmentAfter(segments, USER);
            String channelId = getSegmentAfter(segments, CHANNEL);
            if (storeId != null) {
                intent = InboxChannelsActivity.createInstance(activity, storeId, channelId, STORE, storeId);
            } else if (userId != null) {
                intent = InboxChannelsActivity.createInstance(activity, null, channelId, USER, userId);
            }
        } else if (storeId != null && segments.contains(ORDERS)) {
            intent = MerchantOrdersActivity.createIntent(activity, storeId, BaseDrawerActivity.NAVDRAWER_ITEM_NONE);
            event = MixpanelHelper.ROUTER_ORDERS;
        } else if (storeId != null && getSegmentAfter(segments, PRODUCT) != null) {
            intent = ProductsExplorerActivity.createInstance(activity, storeId, getSegmentAfter(segments, PRODUCT));
            event = MixpanelHelper.ROUTER_PRODUCT;
        } else if (storeId != null) {
            intent = StorefrontActivity.createInstance(activity, storeId);
            event = MixpanelHelper.ROUTER_STORE;
        } else if (getSegmentAfter(segments, COLLECTION) != null) {
            // The collection is loaded by RedirectActivity, the same way as its web link.
            Uri collectionUri = new Uri.Builder()
                    .appendPath(RedirectActivity.COLLECTION_PREFIX)
                    .appendPath(getSegmentAfter(segments, COLLECTION))
                    .build();
            intent = RedirectActivity.createInstance(activity, collectionUri);
            event = MixpanelHelper.ROUTER_COLLECTION;
        } else if (segments.contains(ACTIVITY)) {
            // The title may be null.
            intent = NewForYouActivity.getIntent(activity, title);
            event = MixpanelHelper.ROUTER_ACTIVITY;
        }

        // An event is set only together with an intent.
        if (event != null) {
            MixpanelHelper.track(activity, event, MixpanelHelper.createParamsFromUri(uri));
        }
        return intent;
    }

    /**
     * The segment following the first occurrence of key, or null when there is none.
     */
    private static String getSegmentAfter(List<String> segments, String key) {
        int index = segments.indexOf(key);
        // The key is matched anywhere, host included. [store, 42] gives "42" for "store", and a
        // trailing "store" gives null.
        return index != -1 && index + 1 < segments.size() ? segments.get(index + 1) : null;
    }
}
