// Small replacement for MPAndroidChart (not served here): the points of one line and its style.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/**
 * Keeps a line's entry list and its line and circle colours and radii, which LineChart scales by
 * density; the label and the value and highlight setters are ignored.
 */
public class LineDataSet {

    private final List<Entry> entries;
    private int color = Color.BLACK;
    private int circleColor = Color.BLACK;
    private int circleColorHole = Color.WHITE;
    private float circleRadius = 4f;
    private float circleHoleRadius = 2f;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleColorHole(int circleColorHole) {
        this.circleColorHole = circleColorHole;
    }

    public int getCircleColorHole() {
        return circleColorHole;
    }

    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    public float getCircleRadius() {
        return circleRadius;
    }

    public void setCircleHoleRadius(float radius) {
        circleHoleRadius = radius;
    }

    public float getCircleHoleRadius() {
        return circleHoleRadius;
    }

    public void setDrawValues(boolean drawValues) {
    }

    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
    }

    public void setDrawHighlightIndicators(boolean enabled) {
    }

    public void setHighlightEnabled(boolean enabled) {
    }
}
