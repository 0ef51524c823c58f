/*
 * Stores a dominant and a refined color as hex strings without a leading '#', and turns them into
 * Android color ints. Each derived color takes the parsed refined color and swaps in a fixed
 * alpha, and a static helper darkens any color int.
 */
package com.elletor.android.inbox.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.graphics.ColorUtils;

import com.google.gson.annotations.SerializedName;

public class Colors implements Parcelable {

  @SerializedName("dominant_color")
  private String dominantColor;

  @SerializedName("refined_color")
  private String refinedColor;

  /**
   * Factor that getDarkerColor applies to the HSV value (brightness) component.
   */
  private static final float DARKEN_SATURATION = 0.80f;
  /**
   * Alpha components on the 0–255 scale: 140 is 0x8C, 33 is 0x21 and 179 is 0xB3.
   */
  private static final int BLEND_ALPHA = 140;
  private static final int BACKGROUND_ALPHA = 33;
  private static final int BODY_ALPHA = 179;

  public Colors() { }

  protected Colors(Parcel in) {
    dominantColor = in.readString();
    refinedColor = in.readString();
  }

  public Colors(Colors source) {
    dominantColor = source.dominantColor;
    refinedColor = source.refinedColor;
  }

  public String getRefinedColor() {
    return refinedColor;
  }

  public String getDominantColor() {
    return dominantColor;
  }

  public int getParsedDominantColor() {
    return getParsedColor(dominantColor);
  }

  public int getParsedRefinedColor() {
    return getParsedColor(refinedColor);
  }

  /**
   * Replaces only the alpha byte: refined "FF0000" parses to 0xFFFF0000 and becomes 0x8CFF0000.
   */
  public int getBlendColor() {
    return ColorUtils.setAlphaComponent(getParsedRefinedColor(), BLEND_ALPHA);
  }

  public int getDefaultBackgroundColor() {
    return ColorUtils.setAlphaComponent(getParsedRefinedColor(), BACKGROUND_ALPHA);
  }

  public int getDefaultBodyTextColor() {
    return ColorUtils.setAlphaComponent(getParsedRefinedColor(), BODY_ALPHA);
  }

  /**
   * Prepends '#' before Color.parseColor, which throws IllegalArgumentException for text it cannot
   * parse; a null field gives "#null" and fails, so check hasDominantColor or hasRefinedColor
   * first.
   */
  private int getParsedColor(String hexColor) {
    return Color.parseColor("#" + hexColor);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(dominantColor);
    dest.writeString(refinedColor);
  }

  public boolean hasColors() {
    return hasDominantColor() && hasRefinedColor();
  }

  public boolean hasDominantColor() {
    return dominantColor != null;
  }

  public boolean hasRefinedColor() {
    return refinedColor != null;
  }

  public static final Creator<Colors> CREATOR = new Creator<Colors>() {
    @Override
    public Colors createFromParcel(Parcel in) {
      return new Colors(in);
    }

    @Override
    public Colors[] newArray(int size) {
      return new Colors[size];
    }
  };

  /**
   * Scales brightness by 0.80, so pure red 0xFFFF0000 becomes 0xFFCC0000; HSVToColor returns an
   * opaque color, so any input alpha is dropped.
   */
  public static int getDarkerColor(int colorHex) {
    float[] hsv = new float[3];
    Color.colorToHSV(colorHex, hsv);
    hsv[2] *= DARKEN_SATURATION;
    return Color.HSVToColor(hsv);
  }
}
