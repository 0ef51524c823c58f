/*
 * A text span that applies one of the app's font files to both measuring and drawing. Fonts are
 * loaded from assets once per file name and kept in a static cache shared by all spans, so
 * creating many spans does not reload the file.
 */
package com.elletor.android.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

/**
 * Style text as defined by the typeface
 */
public class TypefaceSpan extends MetricAffectingSpan {

	/**
	 * Holds up to 12 typefaces keyed by asset file name.
	 */
	private static LruCache<String, Typeface> sTypefaceCache = new LruCache<>(12);

	private Typeface mTypeface;

	/**
	 * Load the {@link Typeface} and apply to a {@link CharSequence}
	 */
	public TypefaceSpan(Context context) {
		this(context, TypefaceUtils.TYPEFACE_REGULAR);
	}

	public TypefaceSpan(Context context, int typefaceType) {
		String typefaceName;
		// Bold, light and semi bold get their own files; TYPEFACE_BLACK and any other value fall
		// back to the regular file.
		switch (typefaceType) {
			case TypefaceUtils.TYPEFACE_BOLD:
				typefaceName = TypefaceUtils.TYPEFACE_BOLD_FILE;
				break;
			case TypefaceUtils.TYPEFACE_LIGHT:
				typefaceName = TypefaceUtils.TYPEFACE_LIGHT_FILE;
				break;
			case TypefaceUtils.TYPEFACE_SEMI_BOLD:
				typefaceName = TypefaceUtils.TYPEFACE_SEMI_BOLD_FILE;
				break;
			default:
				typefaceName = TypefaceUtils.TYPEFACE_FILE;
		}
		mTypeface = sTypefaceCache.get(typefaceName);
		if(mTypeface == null) {
			// On a cache miss the font is loaded through the application context's assets, then
			// stored for later spans.
			mTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), typefaceName);
			sTypefaceCache.put(typefaceName, mTypeface);
		}
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		p.setTypeface(mTypeface);
		// Both update methods add subpixel positioning on top of the existing flags and set the
		// same typeface, so measurement and drawing match.
		p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.setTypeface(mTypeface);
		tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
