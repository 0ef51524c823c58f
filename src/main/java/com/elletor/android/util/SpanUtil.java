/*
 * Rewrites a TextView's URL spans so links open inside the app: each URLSpan is replaced by an
 * InternalURLSpan over the same range, and a click on it starts WebViewActivity with the link.
 */
package com.elletor.android.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.elletor.android.WebViewActivity;

public class SpanUtil {

    public static void makeURLSpanInternal(TextView textView) {
        CharSequence text = textView.getText();
        if (text == null || text.length() < 1)
            return;

        // The copy makes the text mutable; the rebuilt text only takes effect through setText at
        // the end.
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);

        URLSpan[] spans = ssb.getSpans(0, textView.getText().length(), URLSpan.class);
        // Empty text or text without links leaves the TextView untouched.
        if (spans == null || spans.length < 1)
            return;

        for (URLSpan span : spans) {
            int start = ssb.getSpanStart(span);
            int end = ssb.getSpanEnd(span);

            ssb.removeSpan(span);
            ssb.setSpan(new InternalURLSpan(span.getURL()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(ssb);
    }

    /**
     * Opens the link in WebViewActivity
     */
    public static class InternalURLSpan extends URLSpan {

        public InternalURLSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            Context context = widget.getContext();
            // Passes the span's URL and an empty string to createInstance.
            context.startActivity(WebViewActivity.createInstance(
                    context,
                    getURL(),
                    ""
            ));
        }
    }

}
