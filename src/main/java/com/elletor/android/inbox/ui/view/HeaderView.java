/*
 * Wizard header whose title and divider shrink and fade as a list scrolls. updateOffset takes the
 * first visible item's offset and clamps the header distance left to between zero and the header
 * height. It derives the title's scale, the alpha of both views and the title's translation from
 * that distance. Scale falls linearly while alpha falls with the fourth power, so the title fades
 * sooner than it shrinks.
 */
package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elletor.android.R;

public class HeaderView extends LinearLayout {

  public static final int VIEW_TYPE = 2;

  private static final float HEADER_ALPHA_EXPONENT = 4f;
  private static final float HEADER_OFFSET_FACTOR = 0.75f;

  private int headerFullHeight;

  private TextView title;
  private View divider;


  public HeaderView(Context context) {
    super(context);
    init();
  }


  public HeaderView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }


  public HeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }


  private void init() {
    LayoutInflater.from(getContext()).inflate(R.layout.view_wizard_header, HeaderView.this, true);

    // Header height in whole pixels, truncated; updateOffset treats it as the distance at full
    // size.
    headerFullHeight = (int) getResources().getDimension(R.dimen.inbox_segment_wizard_title_height);
    title = (TextView) findViewById(R.id.txtTitle);
    divider = findViewById(R.id.divider);
  }


  /**
   * @param offset The offset of first visible item
   */
  public void updateOffset(int offset) {
    // For example, a 100 px header and offset 50 give distance 50, progress 0.5, alpha 0.0625,
    // scale 0.5 and translationY 37.5. Offsets of 100 or more give zero, and negative offsets
    // clamp to full size.
    int distance = headerFullHeight - offset;
    if (distance < 0) {
      distance = 0;
    } else if (distance > headerFullHeight) {
      distance = headerFullHeight;
    }

    float headerProgress = (float) distance / headerFullHeight;
    float alpha = (float) Math.pow(headerProgress, HEADER_ALPHA_EXPONENT);

    ViewCompat.setAlpha(divider, alpha);
    ViewCompat.setAlpha(title, alpha);
    // A pivot at half the header height makes the title shrink toward that line instead of its top
    // edge.
    ViewCompat.setPivotY(title, headerFullHeight / 2);
    ViewCompat.setScaleY(title, headerProgress);
    ViewCompat.setScaleX(title, headerProgress);
    // Uses the raw offset rather than the clamped distance, so the title keeps moving at three
    // quarters of the scroll even after it has faded out.
    ViewCompat.setTranslationY(title, (float) offset * HEADER_OFFSET_FACTOR);
  }


  public void setText(CharSequence text) {
    title.setText(text);
  }


  public void setDividerVisible(boolean visible) {
    // INVISIBLE hides the divider but keeps its space in the layout.
    divider.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }
}
