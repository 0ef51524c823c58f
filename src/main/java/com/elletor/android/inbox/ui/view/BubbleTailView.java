package com.elletor.android.inbox.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The triangle tail of a message bubble, filling the view: its tip is the bottom left corner for
 * a bubble on the left (ltr) and the bottom right corner for a bubble on the right, and its
 * upright side touches the bubble.
 */
public class BubbleTailView extends View {

    private Paint paint;
    private Path path;
    private boolean ltr = true;

    public BubbleTailView(Context context) {
        super(context);
        init();
    }

    public BubbleTailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BubbleTailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        path = new Path();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setLtr(boolean ltr) {
        // Only the drawing direction changes; the view's own position is left as it is.
        this.ltr = ltr;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // inner is the upright side against the bubble and outer the tip's side. E.g. ltr with
        // w=10, h=20 gives the points (10,0), (10,20) and the tip (0,20).
        float inner = ltr ? w : 0;
        float outer = ltr ? 0 : w;

        // The path is reused on every draw, so the previous triangle must be cleared first.
        path.reset();
        path.moveTo(inner, 0);
        path.lineTo(inner, h);
        path.lineTo(outer, h);
        path.close();
        canvas.drawPath(path, paint);
    }
}
