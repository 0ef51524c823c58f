package com.elletor.android.util;

import android.app.Activity;
import android.net.Uri;
import android.text.util.Linkify;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * Linkifies web addresses and links of the app's own scheme. App links open the matching screen
 * in place, through ActivityRedirectUtil, instead of going out to the system.
 */
public class AppLinkify {

    private static final Pattern INTERNAL_LINK_PATTERN = Pattern.compile(URLUtil.ELLETOR_SCHEME + "://\\S+");

    public static void addInternalLinks(TextView textView, String text) {
        textView.setText(text);
        // This pass removes existing URLSpans before adding its own, so it must run before the
        // pattern pass.
        Linkify.addLinks(textView, Linkify.WEB_URLS);
        // The last argument is the scheme added to matches lacking it. Every match here already
        // starts with it.
        Linkify.addLinks(textView, INTERNAL_LINK_PATTERN, URLUtil.ELLETOR_SCHEME + "://");

        CharSequence linkified = textView.getText();
        // The text is Spannable only when Linkify added links to it.
        if (linkified instanceof Spannable) {
            Spannable spannable = (Spannable) linkified;
            for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
                // Other links keep their URLSpan and open through the system.
                if (URLUtil.isElletorUri(span.getURL())) {
                    int start = spannable.getSpanStart(span);
                    int end = spannable.getSpanEnd(span);
                    // The span is replaced over the same range.
                    spannable.removeSpan(span);
                    // Text typed at either edge does not join the link.
                    spannable.setSpan(new InternalLinkSpan(span.getURL()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    private static class InternalLinkSpan extends URLSpan {

        InternalLinkSpan(String url) {
            super(url);
        }

        /**
         * Outside an activity the link is handed to the system like any other.
         */
        @Override
        public void onClick(View widget) {
            // Starting a screen through ActivityRedirectUtil needs an Activity.
            if (widget.getContext() instanceof Activity) {
                ActivityRedirectUtil.redirectWithDeepLinking((Activity) widget.getContext(), Uri.parse(getURL()));
            } else {
                super.onClick(widget);
            }
        }
    }
}
