// Small replacement for MPAndroidChart's line chart (not served here): draws each data set it is
// given as a line through its points, with a circle on each point, scaled to the view.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Draws each data set as a stroked path through its entries, with a filled circle and a smaller
 * hole circle on every point, scaling x and y to the view inside an inset of the largest circle
 * radius, then draws the x-axis line if it is enabled.
 */
public class LineChart extends View {

    private final XAxis xAxis = new XAxis();
    private final ComponentBase axisLeft = new ComponentBase();
    private final ComponentBase axisRight = new ComponentBase();
    private final ComponentBase legend = new ComponentBase();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public ComponentBase getAxisLeft() {
        return axisLeft;
    }

    public ComponentBase getAxisRight() {
        return axisRight;
    }

    public ComponentBase getLegend() {
        return legend;
    }

    /**
     * These setters do nothing in this stub, whereas MPAndroidChart changes its touch handling and
     * drawing according to them.
     */
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    public void setDescription(String description) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    /**
     * No axis labels, grid lines, legend or y axes are drawn here, unlike MPAndroidChart.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        float inset = 0;
        for (LineDataSet set : data.getDataSets()) {
            inset = Math.max(inset, set.getCircleRadius() * getResources().getDisplayMetrics().density);
            for (Entry entry : set.getEntries()) {
                minX = Math.min(minX, entry.getX());
                maxX = Math.max(maxX, entry.getX());
                minY = Math.min(minY, entry.getY());
                maxY = Math.max(maxY, entry.getY());
            }
        }
        if (minX > maxX) {
            return;
        }
        if (xAxis.getAxisMinimum() != null) {
            minX = xAxis.getAxisMinimum();
        }
        float width = getWidth() - 2 * inset;
        float height = getHeight() - 2 * inset;
        float spanX = maxX > minX ? maxX - minX : 1;
        float spanY = maxY > minY ? maxY - minY : 1;
        float density = getResources().getDisplayMetrics().density;
        for (LineDataSet set : data.getDataSets()) {
            Path path = new Path();
            float[] points = new float[set.getEntries().size() * 2];
            for (int i = 0; i < set.getEntries().size(); i++) {
                Entry entry = set.getEntries().get(i);
                points[2 * i] = inset + (entry.getX() - minX) / spanX * width;
                points[2 * i + 1] = inset + height - (entry.getY() - minY) / spanY * height;
                if (i == 0) {
                    path.moveTo(points[0], points[1]);
                } else {
                    path.lineTo(points[2 * i], points[2 * i + 1]);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < points.length; i += 2) {
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(points[i], points[i + 1], set.getCircleRadius() * density, paint);
                paint.setColor(set.getCircleColorHole());
                canvas.drawCircle(points[i], points[i + 1], set.getCircleHoleRadius() * density, paint);
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(0xff888888);
            float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? getHeight() - density : 0;
            canvas.drawRect(0, y, getWidth(), y + density, paint);
        }
    }
}
