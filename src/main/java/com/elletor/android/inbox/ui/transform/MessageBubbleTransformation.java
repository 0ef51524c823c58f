/*
 * Draws a chat bubble shape into a bitmap supplied by the caller. The first transform wraps the
 * source image in a clamped, anti-aliased bitmap shader and passes that paint to the second. The
 * second fills a rounded rectangle inset by the tail width on the tail's side and, when asked, a
 * triangular tail near the bottom. The target bitmap is drawn on in place and returned.
 */
package com.elletor.android.inbox.ui.transform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

public class MessageBubbleTransformation {

  public static Bitmap transform(Bitmap bubble, Bitmap source, int w, int h, float radius,
      boolean shouldDisplayTail, boolean ltr, float tailWidth, float tailHeight,
      float tailBottomMargin) {

    Paint paint = new Paint();
    BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    paint.setShader(shader);
    paint.setAntiAlias(true);

    return transform(bubble, paint, w, h, radius, shouldDisplayTail, ltr, tailWidth, tailHeight,
        tailBottomMargin);
  }


  public static Bitmap transform(Bitmap bubble, Paint paint, int w, int h, float radius,
      boolean shouldDisplayTail, boolean ltr, float tailWidth, float tailHeight,
      float tailBottomMargin) {
    Canvas canvas = new Canvas(bubble);

    // With ltr the rectangle starts tailWidth from the left and leaves that strip for the tail;
    // otherwise it ends tailWidth before the right edge. For example, w=100 and tailWidth=8 give
    // 8..100 for ltr and 0..92 otherwise.
    RectF rect = new RectF(ltr ? tailWidth : 0, 0, ltr ? w : w - tailWidth, h);
    canvas.drawRoundRect(rect, radius, radius, paint);

    if (shouldDisplayTail) {
      // Create the message bubble triangle image
      float x = ltr ? tailWidth : w - tailWidth;
      float xOut = ltr ? 0 : w;
      // The tail is a right triangle whose base runs from the bubble edge to the outer edge,
      // tailBottomMargin above the bottom, with its tip straight above on the bubble edge. For
      // example, h=50, margin 4 and height 10 give the points (x,46), (xOut,46) and (x,36).
      float yIn = h - tailBottomMargin;
      float yOut = yIn - tailHeight;
      Path triangle = new Path();
      triangle.moveTo(x, yIn);
      triangle.lineTo(xOut, yIn);
      triangle.lineTo(x, yOut);
      triangle.close();

      canvas.drawPath(triangle, paint);
    }

    return bubble;
  }
}
