/*
 * Adapts the shared bubble drawing to Picasso's Transformation. transform makes a new bitmap the
 * size of the source and draws the bubble from the source into it via MessageBubbleTransformation.
 * It then recycles the source and returns the new bitmap, and key names the result for Picasso's
 * cache.
 */
package com.elletor.android.inbox.ui.transform;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class PicassoMessageBubbleTransformation implements Transformation {

  private float radius;
  private boolean shouldDisplayTail;
  private boolean ltr;
  private float tailWidth;
  private float tailHeight;
  private float tailBottomMargin;


  public PicassoMessageBubbleTransformation(float radius, boolean shouldDisplayTail, boolean ltr,
      float tailWidth, float tailHeight, float tailBottomMargin) {
    this.radius = Math.round(radius);
    this.shouldDisplayTail = shouldDisplayTail;
    this.ltr = ltr;
    this.tailWidth = Math.round(tailWidth);
    this.tailHeight = Math.round(tailHeight);
    this.tailBottomMargin = Math.round(tailBottomMargin);
  }


  @Override
  public Bitmap transform(Bitmap source) {
    // Create bitmap to be drawn
    int w = source.getWidth();
    int h = source.getHeight();
    // Replace null config with a default
    Bitmap.Config c = source.isRecycled() ? null : source.getConfig();
    if (c == null) {
      c = Bitmap.Config.ARGB_8888;
    }
    Bitmap bubble = Bitmap.createBitmap(w, h, c);

    bubble = MessageBubbleTransformation
        .transform(bubble, source, w, h, radius, shouldDisplayTail, ltr, tailWidth, tailHeight,
            tailBottomMargin);

    // The source is recycled only after the bubble has been drawn, because the shader reads its
    // pixels while drawing.
    source.recycle();
    return bubble;
  }


  @Override
  public String key() {
    // Holds only the direction and tail flags; for example, ltr false with a tail gives
    // "PicassoMessageBubblefalsetrue".
    return "PicassoMessageBubble" + ltr + shouldDisplayTail;
  }
}
