/*
 * Draws nothing until setup supplies a color and a dash pattern given as fractions of the width.
 * After that, onDraw strokes a path across the canvas width using a dash effect that it scales
 * from those fractions.
 */
package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a horizontal line with a dash pattern
 */
public class DashesView extends View {

  private Paint paint;
  private DashPathEffect dashPathEffect;
  private Path path;
  /**
   * Dash and gap lengths as fractions of the canvas width, alternating on and off.
   */
  private float[] factors;


  public DashesView(Context context) {
    super(context);
    init();
  }


  public DashesView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }


  public DashesView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }


  private void init() {
    paint = new Paint();
    paint.setColor(Color.BLACK);
    paint.setStyle(Paint.Style.STROKE);
    path = new Path();
  }


  @Override
  protected void onDraw(Canvas canvas) {
    if (factors != null) {
      int w = canvas.getWidth();
      paint.setStrokeWidth(w);
      path.reset();
      path.moveTo(0, 0);
      path.lineTo(w, 0);
      // The dash effect is built on the first draw and then reused, so its lengths follow the
      // width at that draw. For example, factors {0.1, 0.05} and width 200 give 20-pixel dashes
      // and 10-pixel gaps.
      if (dashPathEffect == null) {
        float[] arr = new float[factors.length];
        for (int i = 0; i < factors.length; i++) {
          arr[i] = factors[i] * w;
        }
        dashPathEffect = new DashPathEffect(arr, 0);
        paint.setPathEffect(dashPathEffect);
      }
      canvas.drawPath(path, paint);
    }
  }


  public void setup(int color, float[] factors) {
    this.factors = factors;
    paint.setColor(color);
    // Schedules a redraw so the new color and pattern appear.
    invalidate();
  }
}
