/*
 * A lazily created singleton that loads the five app font files from assets once and applies them
 * to TextViews. The first call to getInstance builds it with the context passed then; later calls
 * return the same object and ignore their context. TypefaceSpan also uses the int and file-name
 * constants to choose a file.
 */
package com.elletor.android.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class TypefaceUtils {

	/**
	 * Typeface type codes. TypefaceSpan maps 1 to 3 to their files and treats every other value, 4
	 * included, as regular.
	 */
	public static final int TYPEFACE_REGULAR = 0;
	public static final int TYPEFACE_BOLD = 1;
	public static final int TYPEFACE_LIGHT = 2;
	public static final int TYPEFACE_SEMI_BOLD = 3;
	public static final int TYPEFACE_BLACK = 4;
	
	public static final String TYPEFACE_FILE = "ElletorSans-Regular.otf";
	public static final String TYPEFACE_BOLD_FILE = "ElletorSans-Bold.otf";
	public static final String TYPEFACE_LIGHT_FILE = "ElletorSans-Light.otf";
	public static final String TYPEFACE_SEMI_BOLD_FILE = "ElletorSans-SemiBold.otf";
	public static final String TYPEFACE_BLACK_FILE = "ElletorSans-Black.otf";
	
	
	private Typeface typeface;
	private Typeface typefaceBold;
	private Typeface typefaceLight;
	private Typeface typefaceSemiBold;
	private Typeface typefaceBlack;
	
	private static TypefaceUtils instance;
	
	/**
	 * All five fonts are read here, so the first getInstance call pays the whole loading cost and
	 * throws if any asset file is missing.
	 */
	private TypefaceUtils(Context context) {
		this.typeface = Typeface.createFromAsset(context.getAssets(), TYPEFACE_FILE);
		this.typefaceBold = Typeface.createFromAsset(context.getAssets(), TYPEFACE_BOLD_FILE);
		this.typefaceLight = Typeface.createFromAsset(context.getAssets(), TYPEFACE_LIGHT_FILE);
		this.typefaceSemiBold = Typeface.createFromAsset(context.getAssets(), TYPEFACE_SEMI_BOLD_FILE);
		this.typefaceBlack = Typeface.createFromAsset(context.getAssets(), TYPEFACE_BLACK_FILE);
	}
	
	public static TypefaceUtils getInstance(Context context) {
		if (instance == null) {
			instance = new TypefaceUtils(context);
		}
		return instance;
	}
	
	/**
	 * Each given view gets the same typeface; a call with no views changes nothing.
	 */
	public void applyTypeface(TextView... textview) {
		for (TextView child : textview) {
			child.setTypeface(this.typeface);
		}
	}
	
	public void applyBoldTypeface(TextView... textview) {
		for (TextView child : textview) {
			child.setTypeface(this.typefaceBold);
		}
	}
	
	public void applySemiBoldTypeface(TextView... textview) {
		for (TextView child : textview) {
			child.setTypeface(this.typefaceSemiBold);
		}
	}
	
	public void applyLightTypeface(TextView... textview) {
		for (TextView child : textview) {
			child.setTypeface(this.typefaceLight);
		}
	}

	public void applyBlackTypeface(TextView... textview) {
		for (TextView child : textview) {
			child.setTypeface(this.typefaceBlack);
		}
	}


	public Typeface getTypefaceBold() {
		return typefaceBold;
	}

	public Typeface getTypefaceLight() {
		return typefaceLight;
	}

	public Typeface getTypefaceSemiBold() {
		return typefaceSemiBold;
	}

	public Typeface getTypefaceBlack() {
		return typefaceBlack;
	}

	public Typeface getRegularTypeface() {
		return typeface;
	}
}
