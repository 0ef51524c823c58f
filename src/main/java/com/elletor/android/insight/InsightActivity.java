/*
 * Shows a store's insights page inside a WebView and bridges it to native screens. onCreate wires
 * the drawer, toolbar, views and WebView, then firstLoad hides the content behind a loader and
 * loads the configured URL. The page reads the access token, locale and store id through the
 * JavaScript object named WEBVIEW. It then calls onPageReady with its filter list, which fills the
 * filter button and reveals the content. Picking a filter from the popup calls setDateFilter in
 * the page and shows an overlay until the page answers through onActionPerformed with the chosen
 * date range. The page can also open native product and profile screens.
 */
package com.elletor.android.insight;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.elletor.android.R;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.ConfigManager;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.merchant.MerchantActivity;
import com.elletor.android.merchant.MerchantProductActivity;
import com.elletor.android.model.User;
import com.elletor.android.profile.ProfileActivity;
import com.elletor.android.util.DateUtil;
import com.elletor.android.util.ToolbarUtil;
import com.elletor.android.util.UiUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class InsightActivity extends MerchantActivity {

    /**
     * Builds the launch intent; onCreate reads back the STORE_ID extra, and the drawer item id
     * travels alongside it under NAV_DRAWER_ITEM_ID.
     */
    public static Intent createIntent(Context context, String storeId, int navDrawerItemId) {
        Intent intent = new Intent(context, InsightActivity.class);
        intent.putExtra("STORE_ID", storeId);
        intent.putExtra("NAV_DRAWER_ITEM_ID", navDrawerItemId);
        return intent;
    }

    /**
     * Store whose insights are shown; it is sent to the page in getEnvironmentData and used when
     * opening a product.
     */
    private String storeId;

    private ActionBarDrawerToggle drawerToggle;
    private TextView loaderText;
    private View loader;
    private View overlay;
    private View layoutFilters;
    private Button spinnerFilters;
    private TextView filterDate;
    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Filters parsed from the page's onPageReady data, null until the first call. Popup item ids
     * are positions in this list, so its order must match between showing the menu and handling a
     * click.
     */
    private ArrayList<Filter> filters;
    private Gson gson;
    /**
     * Id of the filter last chosen here or reported by the page; while it is empty or null, the
     * first pick always reaches the page.
     */
    private String selectedFilterId;
    /**
     * Page address, taken from the loaded config or from the built-in fallback.
     */
    private String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insight);

        // get storeId from intent
        Intent intent = getIntent();
        storeId = intent.getStringExtra("STORE_ID");

        gson = new Gson();

        // Tracked only on a fresh start, so recreation after rotation or a restore does not count
        // another view.
        if (savedInstanceState == null) {
            MixpanelHelper.track(this, "Insights: Show",
                    MixpanelHelper.createJson("Store ID", storeId));
        }
        // setupToolbar builds the drawer toggle on the inherited drawerLayout, which the status
        // bar color call below also uses.
        setupDrawer();
        setupToolbar();
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.status_bar_bg));

        layoutFilters = findViewById(R.id.layoutFilters);
        filterDate = (TextView) findViewById(R.id.filterDate);
        spinnerFilters = (Button) findViewById(R.id.spinnerFilters);
        overlay = findViewById(R.id.overlay);
        loader = findViewById(R.id.loader);
        loaderText = (TextView) loader.findViewById(R.id.loaderText);
        webView = (WebView) findViewById(R.id.webView);

        // When loadConfig returns false, the fixed production address is used instead.
        if (ConfigManager.getInstance().loadConfig(this)) {
            url = ConfigManager.getInstance().getConfig().getInsightsWebViewUrl();
        } else {
            url = "https://insights.example/app/m-settings-app/production/index-webview.html#/insights";
        }

        // Settings and clients are applied before firstLoad, so the first load already has
        // JavaScript, the bridge and the error handling.
        setupWebView();

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.elletor_yellow));
        // A pull reloads the current page; the spinner is stopped only in onPageReady, so it keeps
        // spinning until the page reports ready again.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                webView.reload();
            }
        });

        firstLoad();
    }

    /**
     * Hides the page and filter bar behind the loader; onPageReady reveals them, while a
     * main-frame load error hides the loader and shows a snackbar instead.
     */
    private void firstLoad() {
        webView.setVisibility(View.GONE);
        layoutFilters.setVisibility(View.GONE);

        showLoader();

        webView.loadUrl(url);
    }

    private void showLoader() {
        loader.setVisibility(View.VISIBLE);
    }

    private void hideLoader() {
        UiUtil.fadeoutView(loader);
    }

    private void setupWebView() {
        WebSettings settings = webView.getSettings();

        settings.setDisplayZoomControls(false);
        // The page needs JavaScript and DOM storage to run and to reach the WEBVIEW bridge; the
        // application cache lives under the app's cache directory, and LOAD_DEFAULT keeps normal
        // HTTP caching.
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setDomStorageEnabled(true);
        settings.setAppCachePath(getCacheDir().getAbsolutePath());
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setWebChromeClient(new WebChromeClient() {});
        // Exposes a WebViewInterface to page scripts as the global WEBVIEW; only its
        // @JavascriptInterface methods can be called from the page.
        webView.addJavascriptInterface(new WebViewInterface(this), "WEBVIEW");
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    LogHelper.logExceptionToFabric(new Throwable(errorCode + " " + description));
                    webView.setVisibility(View.GONE);
                    layoutFilters.setVisibility(View.GONE);
                    hideLoader();
                    Snackbar.make(webView, R.string.error_something_went_wrong, Snackbar.LENGTH_LONG).show();
                }

            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    LogHelper.logExceptionToFabric(new Throwable(error.getErrorCode() + " " + error.getDescription()));
                }
                if (!request.isForMainFrame()) {
                    return;
                }
                webView.setVisibility(View.GONE);
                layoutFilters.setVisibility(View.GONE);
                hideLoader();
                Snackbar.make(webView, R.string.error_something_went_wrong, Snackbar.LENGTH_LONG).show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
    }

    private void setupToolbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.title_activity_insights));
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_menu);

        // The toggle is synced with the drawer state in onPostCreate and follows configuration
        // changes in onConfigurationChanged.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.label_open_drawer,
                R.string.label_close_drawer);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    private void openProduct(String productId) {
        startActivity(MerchantProductActivity.createInstance(this, storeId, productId));
    }

    /**
     * Reached on the UI thread from navigateToUserId; the profile screen gets a User built from
     * the id alone.
     */
    private void openProfile(String profileId) {
        User user = new User(profileId);
        startActivity(ProfileActivity.createIntent(this, user, 6547));
    }

    /**
     * Called once the filter list has arrived; it sets the button title from the default id and
     * makes the button open the popup.
     */
    private void setupFilters(String defaultFilterId) {
        setupCurrentFilterTitle(defaultFilterId);

        spinnerFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFiltersMenu();
            }
        });
    }

    private void setupCurrentFilterDateRange(String startDate, String endDate) {
        filterDate.setText(getDateLabel(startDate, endDate));
    }

    /**
     * Cleared while a new filter is pending, so the old range is not shown under the new title.
     */
    private void clearDateRange() {
        filterDate.setText(null);
    }

    private void setupCurrentFilterTitle(Filter filter) {
        if (filter != null) {
            spinnerFilters.setText(filter.getTitle());
        }
    }

    /**
     * Does nothing when the list is null or has no filter with that id, which leaves the previous
     * title in place.
     */
    private void setupCurrentFilterTitle(String filterId) {
        Filter filter = getFilter(filterId);
        if (filter != null) {
            setupCurrentFilterTitle(filter);
        }
    }

    /**
     * Linear search by id; returns null when filters has not arrived yet or no id matches.
     */
    private Filter getFilter(String filterId) {
        if (filters != null) {
            for (Filter filter : filters) {
                if (filter.getId().equals(filterId)) {
                    return filter;
                }
            }
        }
        return null;
    }

    private void showFiltersMenu() {
        PopupMenu popup = new PopupMenu(this, spinnerFilters);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                selectFilter(item.getItemId());
                return true;
            }
        });

        // Each item id is the filter's position in the list, and selectFilter uses it as the
        // index. Filters with an empty title are left out, but the others keep their positions:
        // titles "Week", "" and "Year" give items 0 and 2.
        for (int i = 0; i < filters.size(); i++) {
            Filter filter = filters.get(i);
            String filterTitle = filter.getTitle();
            if (!TextUtils.isEmpty(filterTitle)) {
                popup.getMenu().add(0, i, i, filterTitle);
            }
        }
        popup.show();
    }

    /**
     * position is an index into filters, as set in showFiltersMenu. Picking the filter that is
     * already selected sends nothing to the page.
     */
    private void selectFilter(int position) {
        // The tracked Filter ID is the list position, not the filter's own id.
        MixpanelHelper.track(this, "Insights: Select Date Range",
                MixpanelHelper.createJson("Filter ID", String.valueOf(position)));

        Filter filter = filters.get(position);
        if (TextUtils.isEmpty(selectedFilterId) || !filter.getId().equals(selectedFilterId)) {
            // The overlay stays visible until the page confirms through onActionPerformed, which
            // also writes the date range.
            overlay.setVisibility(View.VISIBLE);
            selectedFilterId = filter.getId();
            clearDateRange();
            setupCurrentFilterTitle(filter);
            // Calls the page's own setDateFilter through a javascript: URL; for an id of month
            // this loads javascript:window.WEBVIEW.INSIGHTS.setDateFilter('month').
            webView.loadUrl("javascript:window.WEBVIEW.INSIGHTS.setDateFilter('" + selectedFilterId + "')");
        }
    }

    /**
     * Fills the localized insights_label_dates template with both dates converted by
     * DateUtil.getDate, formatting with the app's supported locale.
     */
    public String getDateLabel(String startDate, String endDate) {
        return String.format(LocaleManager.getSupportedLocale(),
                getString(R.string.insights_label_dates),
                DateUtil.getDate(startDate),
                DateUtil.getDate(endDate));
    }


    /**
     * Bridge object whose methods the page calls by name. These calls run on a WebView background
     * thread rather than the UI thread, so all view work is posted with runOnUiThread; as an inner
     * class it reaches the activity's fields directly.
     */
    private class WebViewInterface {

        /**
         * Token read once, when setupWebView creates the bridge; the page keeps getting this value
         * for the life of the bridge.
         */
        String accessToken;

        public WebViewInterface(Context context) {
            accessToken = ApiUtil.getToken(context);
        }

        @JavascriptInterface
        public String getEnvironmentData() {
            JsonObject config = new JsonObject();
            config.addProperty("accessToken", accessToken);
            config.addProperty("locale", LocaleManager.getSupportedLocale().toString());
            config.addProperty("storeId", storeId);

            String data = gson.toJson(config);
            return data;
        }

        @JavascriptInterface
        public void navigateToProductId(final String productId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openProduct(productId);
                }
            });

        }

        @JavascriptInterface
        public void navigateToUserId(final String userId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openProfile(userId);
                }
            });

        }

        /*
                navigateToProductId	sent when a child view wants to navigate to a given product
                navigateToUserId	sent when a child view wants to navigate to a given user
                onPageReady	        sent when a view is ready
                onActionPerformed	sent when an update from the view is sent
            */
        @JavascriptInterface
        public void onPageReady(String pageName, String dataJson) {
            // dataJson must hold a filters array, whose objects map to Filter by field name, and a
            // string defaultFilterId; pageName is not read. The list is assigned here on the
            // bridge thread, while the views are updated on the UI thread.
            JsonObject data = gson.fromJson(dataJson, JsonObject.class);
            Type filterType = new TypeToken<ArrayList<Filter>>() {
            }.getType();
            filters = gson.fromJson(data.get("filters"), filterType);
            final String defaultFilterId = data.get("defaultFilterId").getAsString();

            // Reveals the content hidden by firstLoad and ends any pull-to-refresh; this runs on
            // every ready call, including after each reload.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupFilters(defaultFilterId);
                    hideLoader();
                    webView.setVisibility(View.VISIBLE);
                    layoutFilters.setVisibility(View.VISIBLE);
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }

        @JavascriptInterface
        public void onActionPerformed(String pageName, String action, String dataJson) {
            // Only setDateFilter actions are handled and others are ignored; their data must carry
            // selectedFilterId, startDate and endDate as strings.
            if ("setDateFilter".equals(action)) {
                JsonObject data = gson.fromJson(dataJson, JsonObject.class);
                final String filterId = data.get("selectedFilterId").getAsString();
                final String startDate = data.get("startDate").getAsString();
                final String endDate = data.get("endDate").getAsString();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hides the overlay shown by selectFilter and adopts the page's filter id,
                        // so the title follows the page even when the change started there.
                        overlay.setVisibility(View.GONE);
                        selectedFilterId = filterId;
                        if (selectedFilterId != null) {
                            setupCurrentFilterTitle(selectedFilterId);
                        }
                        setupCurrentFilterDateRange(startDate, endDate);
                    }
                });
            }
        }

    }

    /**
     * Date filter sent by the page; Gson fills its fields by name from the filters JSON. The
     * Parcel constructor reads the fields in exactly the order writeToParcel writes them (id,
     * interval, title, value), so the two must change together.
     */
    private static class Filter implements Parcelable {
        private String id;
        private String interval;
        private String title;
        private int value;

        protected Filter(Parcel in) {
            id = in.readString();
            interval = in.readString();
            title = in.readString();
            value = in.readInt();
        }

        public static final Creator<Filter> CREATOR = new Creator<Filter>() {
            @Override
            public Filter createFromParcel(Parcel in) {
                return new Filter(in);
            }

            @Override
            public Filter[] newArray(int size) {
                return new Filter[size];
            }
        };

        public String getId() {
            return id;
        }

        public String getInterval() {
            return interval;
        }

        public int getValue() {
            return value;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(interval);
            dest.writeString(title);
            dest.writeInt(value);
        }
    }
}
