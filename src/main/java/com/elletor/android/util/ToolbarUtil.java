/*
 * Styles toolbars and the status bar. Titles and subtitles are wrapped in a TypefaceSpan carrying
 * the app's regular font, icons are tinted, and on API 23 and up the status bar text is switched
 * between dark and light. hasPassedThreshold lets a scroll listener decide when a collapsing
 * toolbar is nearly collapsed. All methods are static and act directly on the views passed in.
 */
package com.elletor.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.elletor.android.R;

public class ToolbarUtil {

	public static void setToolbarTitle(Toolbar toolbar, String title) {
		// The title is replaced only when it differs from the current one, so a new span is not
		// built for the same text.
		if(toolbar.getTitle() == null || !toolbar.getTitle().equals(title)) {
			toolbar.setTitle(getWithTypeFace(toolbar.getContext(), title));
		}
	}

	public static void setToolbarTitle(CollapsingToolbarLayout toolbar, String title) {
		if(toolbar.getTitle() == null || !toolbar.getTitle().equals(title)) {
			// Sets the collapsed-title typeface from the shared TypefaceUtils instance in addition
			// to the span on the title text.
			toolbar.setCollapsedTitleTypeface(TypefaceUtils.getInstance(toolbar.getContext()).getRegularTypeface());
			toolbar.setTitle(getWithTypeFace(toolbar.getContext(), title));
		}
	}

	public static void setToolbarSubtitle(Toolbar toolbar, String subtitle) {
		if(toolbar.getSubtitle() == null || !toolbar.getSubtitle().equals(subtitle)) {
			toolbar.setSubtitle(getWithTypeFace(toolbar.getContext(), subtitle));
		}
	}

	private static CharSequence getWithTypeFace(Context context, String title) {
		CharSequence text = title;
		// On API 18 and below the plain string is returned unstyled; from API 19 a span covers the
		// whole text.
		if (Build.VERSION.SDK_INT > 18) {
			text = new SpannableString(title);
			((SpannableString) text).setSpan(new TypefaceSpan(context), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return text;
	}

	public static void setToolbarIconsColor(Toolbar toolbar, int color) {
		// SRC_ATOP keeps the icon's shape and fills it with the given colour. The navigation icon
		// is skipped when the toolbar has none.
		if(toolbar.getNavigationIcon() != null) {
			toolbar.getNavigationIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		}
		setMenuIconsColor(toolbar.getMenu(), color);
	}

	public static void setMenuIconsColor(Menu menu, int color) {
		int i = 0;
		// Walks the items by index. An IndexOutOfBoundsException ends the loop instead of
		// propagating, and items without icons are left alone.
		while(i < menu.size()) {
			try {
				MenuItem item = menu.getItem(i++);
				if(item.getIcon() != null) {
					item.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
				}
			} catch (IndexOutOfBoundsException e) {
				break;
			}
		}
	}

	/**
	 * Set the status bar with dark text
	 */
	public static void setLightStatusBar(Activity appCompatActivity){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			View view = appCompatActivity.getWindow().getDecorView();
			// Reads the current flags and ORs in the light-status-bar flag so other system UI
			// flags are kept.
			int flags = view.getSystemUiVisibility();
			flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			appCompatActivity.getWindow().getDecorView().setSystemUiVisibility(flags);
			appCompatActivity.getWindow().setStatusBarColor(ContextCompat.getColor(appCompatActivity, R.color.status_bar_bg));
		}
	}

	/**
	 * Clear the status bar back to with light text
	 */
	public static void clearLightStatusBar(Activity appCompatActivity){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Window window = appCompatActivity.getWindow();
			View view = window.getDecorView();
			int flags = view.getSystemUiVisibility();
			// Clears only the light-status-bar bit, leaving other flags as they were, then makes
			// the status bar background transparent.
			flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			appCompatActivity.getWindow().getDecorView().setSystemUiVisibility(flags);
			window.setStatusBarColor(ContextCompat.getColor(appCompatActivity, android.R.color.transparent));
		}
	}

	public static boolean hasPassedThreshold(CollapsingToolbarLayout collapsingToolbar, int verticalOffset) {
		int statusHeight = 0;
		// The top system inset counts only on API 23+ when insets are attached; otherwise it is 0.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && collapsingToolbar.getRootWindowInsets() != null) {
			statusHeight = collapsingToolbar.getRootWindowInsets().getSystemWindowInsetTop();
		}
		int minHeight = ViewCompat.getMinimumHeight(collapsingToolbar);

		// True once the visible height drops below twice the minimum height plus the status bar.
		// With height 600, minimum 56 and inset 24 the limit is 136, so an offset of -400 (200
		// left) gives false and -480 (120 left) gives true.
		return (collapsingToolbar.getHeight() + verticalOffset) < (minHeight * 2) + statusHeight;
	}

}
