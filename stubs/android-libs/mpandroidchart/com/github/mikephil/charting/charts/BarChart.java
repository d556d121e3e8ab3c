/*
 * Part of a renderer stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart 3.1), which no
 * registry reachable here serves. Written for this app: only the members it calls.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * Stacked bars, one per entry at its x position, each part in the data set's colour for that
 * part, with the x axis labels under them.
 */
public class BarChart extends Chart<BarData> {
    private final XAxis xAxis = new XAxis();

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Unlike the library, which draws them by default, no value text, grid lines or axis lines
        // are drawn here.
        if (mData != null && !mData.getDataSets().isEmpty()) {
            float left = getPaddingLeft();
            float width = getWidth() - getPaddingLeft() - getPaddingRight();
            float labelSpace = textPaint.getFontSpacing() * 2;
            float bottom = getHeight() - getPaddingBottom() - labelSpace;
            float height = bottom - getPaddingTop();
            float maxX = 0f;
            float maxY = 0f;
            for (BarDataSet set : mData.getDataSets()) {
                for (BarEntry entry : set.getEntries()) {
                    maxX = Math.max(maxX, entry.getX());
                    maxY = Math.max(maxY, entry.getY());
                }
            }
            float slot = width / (maxX + 1);
            textPaint.setTextAlign(Paint.Align.CENTER);
            for (BarDataSet set : mData.getDataSets()) {
                for (BarEntry entry : set.getEntries()) {
                    float x = left + slot * entry.getX() + slot * 0.15f;
                    float y = bottom;
                    float[] parts = entry.getYVals();
                    for (int i = 0; i < parts.length && maxY > 0; i++) {
                        float h = height * parts[i] / maxY;
                        paint.setColor(set.getColor(i));
                        canvas.drawRect(x, y - h, x + slot * 0.7f, y, paint);
                        y -= h;
                    }
                    // Labels go under the bars here; the library's x axis puts them at the top by
                    // default.
                    String label = xAxis.getValueFormatter().getAxisLabel(entry.getX(), xAxis);
                    canvas.drawText(label, left + slot * entry.getX() + slot / 2f, bottom + textPaint.getFontSpacing(), textPaint);
                }
            }
        }
        super.onDraw(canvas);
    }
}
