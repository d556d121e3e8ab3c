/*
 * Part of a renderer stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart 3.1), which no
 * registry reachable here serves. Written for this app: only the members it calls.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

/**
 * A ring of slices, one per entry in its data set's colours, with the centre text in the hole.
 */
public class PieChart extends Chart<PieData> {
    private CharSequence centerText = "";
    private final RectF box = new RectF();

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCenterText(CharSequence text) {
        this.centerText = text == null ? "" : text;
        invalidate();
    }

    public CharSequence getCenterText() {
        return centerText;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = size / 2f;
        if (mData != null && radius > 0) {
            PieDataSet set = mData.getDataSet();
            float total = 0f;
            for (PieEntry entry : set.getEntries()) total += entry.getValue();
            box.set(cx - radius, cy - radius, cx + radius, cy + radius);
            float angle = 270f;
            for (int i = 0; i < set.getEntries().size() && total > 0; i++) {
                float sweep = 360f * set.getEntries().get(i).getValue() / total;
                paint.setColor(set.getColor(i));
                canvas.drawArc(box, angle, sweep, true, paint);
                angle += sweep;
            }
            // The hole, half the radius as in the library's default.
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius * 0.5f, paint);
        }
        String[] lines = centerText.toString().split("\n");
        textPaint.setTextAlign(Paint.Align.CENTER);
        float lineHeight = textPaint.getFontSpacing();
        float y = cy - lineHeight * (lines.length - 1) / 2f - (textPaint.ascent() + textPaint.descent()) / 2f;
        for (String line : lines) {
            canvas.drawText(line, cx, y, textPaint);
            y += lineHeight;
        }
        super.onDraw(canvas);
    }
}
