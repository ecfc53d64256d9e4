/*
 * One screen-wide page of the Continental history chart; ContinentalHistory puts the pages side by
 * side in its scroll view.
 */
package com.minonex.liao.kline2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class ViewChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int page, width, height;
    private float zoom;
    private float[] pointX;
    private float[][] data;

    public ViewChart(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Each row of data holds values from 0 to 1 at the samples of pointX and its colour in the last
     * slot; x is pointX times zoom, shifted left by page widths so this page shows its own part.
     */
    public void set(int page, int width, int height, float zoom, float[] pointX, float[][] data) {
        this.page = page;
        this.width = width;
        this.height = height;
        this.zoom = zoom;
        this.pointX = pointX;
        this.data = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pointX == null || data == null) return;
        float offset = page * width;
        for (float[] row : data) {
            paint.setColor((int) row[row.length - 1]);
            for (int i = 1; i < pointX.length; i++) {
                canvas.drawLine(pointX[i - 1] * zoom - offset, height - row[i - 1] * height,
                        pointX[i] * zoom - offset, height - row[i] * height, paint);
            }
        }
    }
}
