/*
 * Adapts the shared bubble drawing to Glide's BitmapTransformation. The constructor rounds the
 * radius and tail sizes to whole pixels. transform takes an ARGB_8888 target of the requested
 * output size from the pool, creating one when the pool returns none. It hands that target and the
 * source to MessageBubbleTransformation, and getId gives Glide a cache key.
 */
package com.elletor.android.inbox.ui.transform;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class GlideMessageBubbleTransformation extends BitmapTransformation {

  private float radius;
  private boolean shouldDisplayTail;
  private boolean ltr;
  private float tailWidth;
  private float tailHeight;
  private float tailBottomMargin;
  private String id;

  private final BitmapPool bitmapPool;


  public GlideMessageBubbleTransformation(
      String id, float radius, boolean shouldDisplayTail, boolean ltr,
      float tailWidth, float tailHeight, float tailBottomMargin,
      BitmapPool pool) {
    super(pool);
    this.id = id;

    // Rounding is stored back into float fields, so edges fall on whole pixels; for example, a
    // radius of 7.6 becomes 8.0.
    this.radius = Math.round(radius);
    this.shouldDisplayTail = shouldDisplayTail;
    this.ltr = ltr;
    this.tailWidth = Math.round(tailWidth);
    this.tailHeight = Math.round(tailHeight);
    this.tailBottomMargin = Math.round(tailBottomMargin);
    this.bitmapPool = pool;
  }


  @Override
  protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {

    // Reads from the pool given to the constructor rather than the pool argument of this call.
    Bitmap dest = bitmapPool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);

    if (dest == null) {
      dest = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
    }
    return MessageBubbleTransformation.transform(
        dest, toTransform, outWidth, outHeight,
        radius, shouldDisplayTail, ltr, tailWidth, tailHeight, tailBottomMargin);
  }


  @Override
  public String getId() {
    // Joins the direction flag, the tail flag and the caller's id; for example, ltr true, no tail
    // and id "abc" give "GlideMessageBubbletruefalseabc".
    return "GlideMessageBubble" + ltr + shouldDisplayTail + id;
  }
}
