/*
 * Static helpers for rewriting and inspecting URL strings: swapping scheme or host, adding a
 * missing scheme, stripping schemes for display, and recognising the app's own scheme, PDF links
 * and store subdomains.
 */
package com.elletor.android.util;

import android.net.Uri;
import android.text.TextUtils;

import com.elletor.android.helper.LogHelper;

public class URLUtil {

	public static final String ELLETOR_SCHEME = "elletor";

	public static String getInsecureURL(String url) {
		// Every occurrence of the https prefix is replaced, not only the leading one; null passes
		// through.
		return url != null ? url.replace("https://", "http://") : null;
	}

	public static String getProductionURL(String url) {
		return url != null ? url.replace("storehq.example", "store.example") : null;
	}

	public static String getUrl(String link) {
		String returnUrl = link;
		if (TextUtils.isEmpty(link)) {
			returnUrl = "";
		} else if (!link.startsWith("http://") && !link.startsWith("https://")) {
			returnUrl = "http://" + link;
		}
		return returnUrl;
	}

	public static String getDisplayUrl(String url) {
        return url.replace("http://", "").replace("https://", "");
	}

	public static boolean isElletorUri(String url) {
		Uri uri = Uri.parse(url);
		return TextUtils.equals(ELLETOR_SCHEME, uri.getScheme());
	}

	public static boolean isPdfUri(String uriString) {
		boolean isPdfUri = false;
		if(uriString != null) {
			Uri uri = Uri.parse(uriString);
			if(uri != null && uri.getLastPathSegment() != null) {
				// The check on the last path segment is case-sensitive and needs no dot, so a
				// segment ending in "PDF" is not matched.
				isPdfUri = uri.getLastPathSegment().endsWith("pdf");
			}
		}
		return isPdfUri;
	}

	public static String getSubdomainFromLink(String link){
		try {
			if(link.contains("store.example") && (link.startsWith("http://") || link.startsWith("https://"))){
				// With a scheme, the subdomain is the text between "://" and the store domain;
				// without one it starts at index 0. If no dot precedes the domain, indexOf gives
				// -1 and substring throws, so the link is logged and null is returned.
				return link.substring(link.indexOf("://" )+3, link.indexOf(".store.example"));
			}
			else if(link.contains("store.example")) { // Contains the store domain but no http:// or https://
				return link.substring(0, link.indexOf(".store.example"));
			}
		} catch (StringIndexOutOfBoundsException e){
			LogHelper.logExceptionToFabric(new IllegalArgumentException("URL :" + link));
		}
		return null;
	}
}
