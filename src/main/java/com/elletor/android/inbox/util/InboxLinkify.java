/*
 * addLinks reads a TextView's text and passes it to linkify. Only when at least one marker is
 * found does it replace the text and make sure links respond to taps. linkify turns each <...>
 * pair into a URL span, gives the span a scheme through addScheme and colors it.
 */
package com.elletor.android.inbox.util;

import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns text tagged with <> into links. I.e:
 * 'Hi! Check out this link: <www.example.com>' -> 'Hi! Check out this link: www.example.com'
 * The URL span covers the text between the tags, and the tags will be deleted.
 */
public class InboxLinkify {

    /**
     * Non-greedy, so "<a> and <b>" gives two matches instead of one that spans both.
     */
    private static final Pattern LINK_PATTERN = Pattern.compile("<.*?>");


    public static void addLinks(TextView textView) {
        // Using the view's default color makes links look like the surrounding text.
        int originalTextColor = textView.getTextColors().getDefaultColor();
        addLinks(textView, originalTextColor);
    }


    public static void addLinks(TextView textView, int color) {
        CharSequence text = textView.getText();

        if (!TextUtils.isEmpty(text)) {
            CharSequence linkifiedText = linkify(text.toString(), color);
            if (linkifiedText != null) {
                textView.setText(linkifiedText);

                MovementMethod movementMethod = textView.getMovementMethod();
                // Installs LinkMovementMethod only when one is not already set and the view allows
                // clickable links.
                if ((movementMethod == null || !(movementMethod instanceof LinkMovementMethod)) && textView
                    .getLinksClickable()) {
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }
    }


    public static CharSequence linkify(String text, int color) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);

        Matcher matcher = LINK_PATTERN.matcher(text);

        int matches = 0;
        while (matcher.find()) {
            // Start and end are taken inside the brackets, so the URL excludes the brackets.
            int start = matcher.start() + 1;
            int end = matcher.end() - 1;

            CharSequence url = text.subSequence(start, end);
            String withScheme = addScheme(url);
            URLSpan urlSpan = new URLSpan(withScheme);

            // Offsets are in the original text, but each earlier match removed two brackets.
            // Endpoints shift a further one because deleting the opening bracket moves the closing
            // one left. For "a<b>c<d>": the first match gives 1 and 2, and deleting leaves
            // "abc<d>" with a span over "b". The second match gives 6-2-1 = 3 and 4, leaving
            // "abcd" with a span over "d".
            int startOffset = start - matches * 2 - 1;
            int endOffset = end - matches * 2 - 1;

            ssb.delete(startOffset, startOffset + 1); // Remove the starting tag
            ssb.delete(endOffset, endOffset + 1); // Remove the ending tag

            ssb.setSpan(urlSpan, startOffset, endOffset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(color), startOffset, endOffset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            matches++;
        }

        // Null means no markers were found, so callers keep their original text.
        return matches > 0 ? ssb : null;
    }


    private static String addScheme(CharSequence url) {
        Uri uri = Uri.parse(url.toString());

        if (uri.getScheme() != null) {
            // Has a scheme, leave it be
            return url.toString();
        }
        else if (Patterns.EMAIL_ADDRESS.matcher(url).matches()) {
            return "mailto:" + url;
        }
        else if (Patterns.PHONE.matcher(url).matches()) {
            return "tel:" + url;
        }
        else {
            return "http://" + url.toString();
        }
    }
}
