/*
 * Turns a deep-link Uri into the matching screen. onCreate reads the Uri from the extra that
 * createInstance sets and picks a loader by the first path segment: store, product, user or
 * collection. Each loader fetches its target through an API helper callback and then either
 * launches the matching activity or shows an error toast and finishes. Store and user links are
 * tracked as soon as they are routed, and collection links only once the collection is loaded. The
 * running flag is set in onCreate and onResume and cleared in onPause, and it gates both outcomes,
 * so a callback that arrives while the activity is paused neither starts a screen nor finishes.
 */
package com.elletor.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.elletor.android.api.DiscoverApiHelper;
import com.elletor.android.api.StorefrontApiHelper;
import com.elletor.android.api.UserApiHelper;
import com.elletor.android.consumer.ui.CollectionListActivity;
import com.elletor.android.discover.model.Collection;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.model.Product;
import com.elletor.android.model.Store;
import com.elletor.android.model.User;
import com.elletor.android.profile.ProfileActivity;
import com.elletor.android.storefronts.ProductsExplorerActivity;
import com.elletor.android.storefronts.StorefrontActivity;
import com.elletor.android.util.ActivityRedirectUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Activity used to handle deep-links to our various internal app links
 */
public class RedirectActivity extends AppCompatActivity {

    /**
     * Extra key under which createInstance stores the Uri and onCreate reads it back.
     */
    private static final String URI = "URI";

    public static final String STORE_PREFIX = "s";
    public static final String USER_PREFIX = "u";
    public static final String ORDER_PREFIX = "c";
    public static final String COLLECTION_PREFIX = "collections";
    public static final String TALK = "talk";
    public static final String TALK_OPEN = "open";
    public static final String TALK_REDIRECT = "redirect";

    /**
     * Holds exactly the three prefixes that onCreate routes on; the order and talk constants are
     * not in it.
     */
    public static final String[] SUPPORTED_PREFIXES = {STORE_PREFIX, USER_PREFIX, COLLECTION_PREFIX};

    /**
     * True between onCreate or onResume and onPause; launchActivity and finishWithLoadError check
     * it before acting.
     */
    private boolean running;

    /**
     * Builds the only intent shape onCreate accepts: without the Uri extra, onCreate throws.
     */
    public static Intent createInstance(Context context, Uri data) {
        Intent intent = new Intent(context, RedirectActivity.class);
        intent.putExtra(URI, data);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redirect);

        Uri data = this.getIntent().getParcelableExtra(URI);
        if (data == null) {
            throw new IllegalArgumentException("no uri data provided");
        }

        // Set here as well as in onResume so that callbacks from the loaders started below can act
        // while the activity is in the foreground.
        running = true;

        List<String> paths = data.getPathSegments();

        String uriAsString = data.toString();

        // Every route needs a prefix and an identifier, so a one-segment path such as "/s" fails
        // at once with the error toast.
        if (paths.size() < 2) {
            finishWithLoadError();
        } else if (TextUtils.equals(STORE_PREFIX, paths.get(0))) {
            // Example: the path "/s/shop/mug" gives storeSlug "shop" and productSlug "mug" and
            // loads the product, while "/s/shop" loads the store and is tracked with a null
            // product slug.
            String storeSlug = paths.get(1);
            String productSlug = null;
            if (paths.size() > 2) {
                productSlug = paths.get(2);
                loadProduct(storeSlug, productSlug);
            } else {
                loadStore(storeSlug);
            }

            // tracking
            MixpanelHelper.track(this, "Router: Open: URL",
                    MixpanelHelper.getOpenStoreTrackingUrlParams(STORE_PREFIX,
                            uriAsString, storeSlug, productSlug));
        } else if (TextUtils.equals(USER_PREFIX, paths.get(0))) {
            // The second segment is the bare username; loadUser adds the id prefix itself.
            String username = paths.get(1);
            loadUser(username);

            // tracking
            MixpanelHelper.track(this, "Router: Open: URL",
                    MixpanelHelper.getOpenUrlParams(USER_PREFIX, uriAsString));

        } else if (TextUtils.equals(COLLECTION_PREFIX, paths.get(0))) {
            String id = paths.get(1);
            loadCollection(uriAsString, id);
        }
    }

    /**
     * A collection that carries a non-empty action URL is followed as a new deep link instead of
     * being shown, and only the list case is tracked here.
     */
    private void loadCollection(final String uriAsString, String id) {
        DiscoverApiHelper.getCollection(id, new Callback<Collection>() {
            @Override
            public void success(Collection collection, Response response) {
                if (!TextUtils.isEmpty(collection.getAction())) {
                    ActivityRedirectUtil.redirectWithDeepLinking(RedirectActivity.this,
                            Uri.parse(collection.getAction()));
                } else {
                    // tracking
                    MixpanelHelper.track(RedirectActivity.this, "Router: Open: URL",
                            MixpanelHelper.getOpenUrlParams(COLLECTION_PREFIX, uriAsString));

                    // Reached only when the collection has no action, so the list screen gets the
                    // fetched collection itself.
                    launchActivity(CollectionListActivity.getIntent(RedirectActivity.this,
                            collection));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                finishWithLoadError();
            }
        });
    }

    private void loadStore(String storeSlug) {
        StorefrontApiHelper.getStoreInfoWithSubdomain(
                storeSlug,
                new Callback<Store>() {
                    @Override
                    public void success(Store store, Response response) {

                        // A store that exists but is hidden from the marketplace is treated the
                        // same as a failed load.
                        if (store.isVisibleInMarketplace()) {
                            // launch store
                            launchActivity(StorefrontActivity.createInstance(RedirectActivity.this,
                                    store));
                        } else {
                            finishWithLoadError();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        finishWithLoadError();
                    }
                });
    }

    private void loadProduct(String storeSlug, String productSlug) {
        StorefrontApiHelper.getProductInfoWithSubdomain(
                storeSlug,
                productSlug,
                new Callback<ArrayList<Product>>() {
                    @Override
                    public void success(ArrayList<Product> products, Response response) {
                        // Only the first product returned is shown; a null or empty list counts as
                        // a failed load.
                        if (products != null && !products.isEmpty()) {
                            Product product = products.get(0);
                            launchActivity(ProductsExplorerActivity.createInstance(
                                    RedirectActivity.this, product));
                        } else {
                            finishWithLoadError();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        finishWithLoadError();
                    }
                }
        );
    }

    private void loadUser(String username) {
        // The API id is the username with "s_" in front, so "jane" becomes "s_jane".
        String id = "s_" + username;

        UserApiHelper.getUser(id, new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                launchActivity(ProfileActivity.createIntent(RedirectActivity.this, user, -1));
            }

            @Override
            public void failure(RetrofitError error) {
                finishWithLoadError();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        running = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        running = true;
    }

    /**
     * Opens the target with fade animations; this activity is not finished here, so it stays
     * beneath the new screen.
     */
    private void launchActivity(Intent i) {
        if (running) {
            startActivity(i);
            overridePendingTransition(R.anim.in_fade, R.anim.out_fade);
        }
    }

    /**
     * Shows the error toast and closes the activity; does nothing while the activity is paused.
     */
    private void finishWithLoadError() {
        if (running) {
            Toast.makeText(this, R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
