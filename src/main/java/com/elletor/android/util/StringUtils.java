/*
 * Static string helpers for capitalising, joining and colouring text; the private constructor
 * keeps the class from being instantiated.
 */
package com.elletor.android.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.elletor.android.R;

public class StringUtils {
	private StringUtils(){}

	/**
	 * Null or empty input gives "". Only the first character changes, so "hello World" becomes
	 * "Hello World".
	 */
	public static String capitalizeFirstLetter(String s) {
		StringBuilder sb = null;
		if (!TextUtils.isEmpty(s)) {
			sb = new StringBuilder(s);
			sb.setCharAt(0, Character.toUpperCase(s.charAt(0)));
		}
		return sb == null ? "" : sb.toString();
	}

	/**
	 * Null and empty parts are skipped, and the separator goes only between kept parts: ", " with
	 * "a", null, "", "b" gives "a, b".
	 */
	public static String joinNonNull(String separator, String ... text) {
		StringBuilder sb = new StringBuilder();
		String loopSep = "";
		for(String s : text) {
			if(!TextUtils.isEmpty(s)) {
				sb.append(loopSep).append(s);
				loopSep = separator;
			}
		}
		return sb.toString();
	}

	public static CharSequence getErrorString(Context context, String errorMessage) {
		SpannableStringBuilder text = new SpannableStringBuilder(errorMessage);
		text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.btn_red)), 0, text.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return text;
	}
}
