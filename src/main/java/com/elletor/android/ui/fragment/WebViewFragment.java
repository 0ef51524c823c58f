/*
 * Hosts a WebView that shows either a URL or an HTML string given in the arguments, optionally
 * stores a cookie first, and drives a progress bar while pages load. When a page finishes, the
 * host activity is told if it implements Listener. Each link navigation is routed by
 * shouldOverrideUrlLoading: to an override listener matched by key, to an in-app screen for the
 * app's own URIs, to an external viewer for PDFs, or else loaded in the same view. The host
 * activity forwards back presses to onBackPressed to step back through the page history.
 */
package com.elletor.android.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.elletor.android.R;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.util.AppUtil;
import com.elletor.android.util.URLUtil;

import io.fabric.sdk.android.Fabric;

public class WebViewFragment extends Fragment {
    public static final String ARGUMENT_URL_KEY = "ARGUMENT_URL_KEY";
    public static final String ARGUMENT_CHECKOUT_COOKIE = "ARGUMENT_CHECKOUT_COOKIE";
    public static final String ARGUMENT_HTML = "ARGUMENT_HTML";

    /**
     * Used only for HTML given as a string.
     */
    private static final String DEFAULT_MIME_TYPE = "text/html; charset=UTF-8";

    /**
     * When web view finished loading, listener is called with url
     */
    public interface Listener {
        public void onPageFinished(WebView webView, String url);
    }

    /**
     * Called with the first lookup key found in a navigated URL, instead of loading that URL.
     */
    public interface WebviewOverrideListener {
        public void onOverrideUrl(String key, String url);
    }
    private WebviewOverrideListener overrideListener;
    /**
     * Checked in array order; the first key contained in the URL wins.
     */
    private String[] lookupkeys;

    private Listener listener;
    private WebView webView;
    private String url;
    private String cookie;
    private String html;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        url = getArguments().getString(ARGUMENT_URL_KEY);
        cookie = getArguments().getString(ARGUMENT_CHECKOUT_COOKIE);
        html = getArguments().getString(ARGUMENT_HTML);

        // Page-finish events are reported only if the host activity implements Listener.
        if (activity instanceof Listener) {
            listener = (Listener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so pages finishing after detach are not reported to the old activity.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

        final ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progress);

        webView = (WebView) rootView.findViewById(R.id.webView);
        // A URL takes precedence over HTML; with neither argument the view stays empty.
        if (url != null) {
            webView.loadUrl(url);
        } else if (html != null) {
            webView.loadDataWithBaseURL(null, html, DEFAULT_MIME_TYPE, "UTF-8", null);
        }

        // The cookie is stored only when the argument is non-empty, and the sync call flushes it
        // to the cookie store.
        if (!TextUtils.isEmpty(cookie)) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie("store.example", "elletor = " + cookie);
            CookieSyncManager.getInstance().sync();
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView webView, int progressValue) {
                super.onProgressChanged(webView, progressValue);
                // Below 10 percent the bar is switched to indeterminate; from 10 upward the actual
                // percentage is shown.
                if (progressValue < 10) {
                    progress.setIndeterminate(true);
                }
                else {
                    progress.setProgress(progressValue);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                progress.setVisibility(View.GONE);

                if (listener != null) {
                    listener.onPageFinished(WebViewFragment.this.webView, url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogHelper.logMessage("Web View Load Url", url);

                boolean loadUrl = false;

                if(overrideListener != null){
                    // While an override listener is set, only key matching is done: a URL matching
                    // no key skips the in-app and PDF checks and is loaded in place below.
                    for(String key : lookupkeys){
                        if(url.contains(key)){
                            overrideListener.onOverrideUrl(key, url);
                            view.stopLoading();

                            return loadUrl;
                        }
                    }
                }else if (getActivity() != null && URLUtil.isElletorUri(url)) {
                    AppUtil.launchInternalUriFromActivity(getActivity(), url);
                    view.stopLoading();

                    return loadUrl;
                } else if (checkUrlForExternalLaunch(url)) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    return loadUrl;
                }
                // Loaded explicitly and true returned, so the WebView does not start the same
                // navigation a second time.
                view.loadUrl(url);
                return true;
            }
        });
        return rootView;
    }

    /**
     * lookupkeys must be non-null whenever the listener is non-null, since navigation iterates
     * over it.
     */
    public void setOverrideListener(WebviewOverrideListener overrideListener, String[] lookupkeys){
        this.overrideListener = overrideListener;
        this.lookupkeys = lookupkeys;
    }

    /**
     * Returns true after stepping back in the page history, and false when there is no history so
     * the host handles the back press; needs onCreateView to have run.
     */
    public boolean onBackPressed(){
        boolean isBackPressHandledByFragment = false;
        if (webView.canGoBack()) {
            webView.goBack();
            isBackPressHandledByFragment = true;
        }

        return isBackPressHandledByFragment;
    }

    /**
     * Returns true only when a viewer for a PDF URL was started; non-PDF URLs and a detached
     * fragment give false.
     */
    private boolean checkUrlForExternalLaunch(String url) {
        if (getActivity() != null && URLUtil.isPdfUri(url)) {
            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            pdfIntent.setData(Uri.parse(url));
            try {
                startActivity(pdfIntent);
                return true;
            } catch (Exception e) {
                // Starting the viewer failed, for example with no app able to open it: the user
                // sees an error and the exception is logged to Crashlytics only if Fabric was
                // initialized.
                Snackbar.make(webView, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT)
                        .show();
                // We also log something actually went wrong
                if (Fabric.isInitialized()) {
                    Crashlytics.getInstance().core.logException(e);
                }
                return false;
            }
        }

        return false;
    }

}
