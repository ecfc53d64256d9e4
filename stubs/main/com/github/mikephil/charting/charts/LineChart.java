// Stand-in for the MPAndroidChart API subset used by this app.
// A plain View: draws each data set as a line scaled to the view; drag pans x, a tap selects.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Unlike MPAndroidChart's LineChart, this stub draws only the data lines and a highlight bar: the
 * axis, legend and description objects are held and returned but never drawn.
 */
public class LineChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private LineData data;
    private Highlight highlight;
    private OnChartValueSelectedListener selectionListener;
    private OnChartGestureListener gestureListener;
    /**
     * These flags are stored and returned but nothing here reads them, so pinch and double-tap
     * zoom never happen, unlike the library, where they are on by default.
     */
    private boolean scaleEnabled = true, scaleYEnabled = true, doubleTapToZoomEnabled = true;
    private String noDataText = "No chart data available.";
    private float visibleXRangeMax, viewX, downX, lastX;
    private float xMin, xMax, yMin, yMax, left, span;

    public LineChart(Context context) { this(context, null); }
    public LineChart(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public LineData getData() { return data; }
    public void setData(LineData data) { this.data = data; highlight = null; invalidate(); }
    public void notifyDataSetChanged() { invalidate(); }
    public Description getDescription() { return description; }
    public void setDescription(Description description) { this.description = description; }
    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public ViewPortHandler getViewPortHandler() { return viewPortHandler; }
    public String getNoDataText() { return noDataText; }
    public void setNoDataText(String text) { noDataText = text; }
    public boolean isScaleEnabled() { return scaleEnabled; }
    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }
    public boolean isScaleYEnabled() { return scaleYEnabled; }
    public void setScaleYEnabled(boolean enabled) { scaleYEnabled = enabled; }
    public boolean isDoubleTapToZoomEnabled() { return doubleTapToZoomEnabled; }
    public void setDoubleTapToZoomEnabled(boolean enabled) { doubleTapToZoomEnabled = enabled; }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { selectionListener = l; }
    public OnChartGestureListener getOnChartGestureListener() { return gestureListener; }
    public void setOnChartGestureListener(OnChartGestureListener l) { gestureListener = l; }
    /**
     * minXRange is ignored here; in the library it also limits how far the view can be zoomed in.
     */
    public void setVisibleXRange(float minXRange, float maxXRange) { visibleXRangeMax = maxXRange; invalidate(); }
    public void moveViewToX(float xValue) { viewX = xValue; invalidate(); }
    public void highlightValue(Highlight h) { highlight = h; invalidate(); }

    /** Finds the x window and y range of the data; false when there is nothing to draw. */
    private boolean bounds() {
        if (data == null || data.getEntryCount() == 0) return false;
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) for (Entry e : set.getEntries()) {
            if (e == null) continue;
            xMin = Math.min(xMin, e.getX()); xMax = Math.max(xMax, e.getX());
            yMin = Math.min(yMin, e.getY()); yMax = Math.max(yMax, e.getY());
        }
        span = xMax - xMin;
        left = xMin;
        if (visibleXRangeMax > 0 && span > visibleXRangeMax) {
            span = visibleXRangeMax;
            left = Math.max(xMin, Math.min(viewX, xMax - span));
        }
        if (span <= 0) span = 1;
        if (yMax <= yMin) { yMin -= 1; yMax += 1; }
        return true;
    }

    private float[] toPixels(float x, float y) {
        float[] p = {(x - left) / span * getWidth(), getHeight() - (y - yMin) / (yMax - yMin) * getHeight()};
        viewPortHandler.getMatrixTouch().mapPoints(p);
        return p;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!bounds()) return;
        for (LineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            float[] last = null;
            for (Entry e : set.getEntries()) {
                if (e == null) continue;
                float[] p = toPixels(e.getX(), e.getY());
                if (last != null) canvas.drawLine(last[0], last[1], p[0], p[1], paint);
                last = p;
            }
        }
        if (highlight != null) {
            paint.setColor(0xFFBBBBBB);
            float x = toPixels(highlight.getX(), yMin)[0];
            canvas.drawLine(x, 0, x, getHeight(), paint);
        }
    }

    /**
     * Only a horizontal drag of more than 10 px pans and a shorter gesture selects an entry; the
     * library's touch handling also zooms and flings.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        float x = me.getX();
        switch (me.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(x - downX) > 10) {
                    viewPortHandler.getMatrixTouch().postTranslate(x - lastX, 0);
                    if (gestureListener != null) gestureListener.onChartTranslate(me, x - lastX, 0);
                    invalidate();
                }
                lastX = x;
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(x - downX) <= 10) select(x);
                return true;
            default:
                return super.onTouchEvent(me);
        }
    }

    /** Highlights the entry of the first data set nearest to the tapped pixel x. */
    private void select(float px) {
        Entry best = null;
        if (bounds()) {
            for (Entry e : data.getDataSets().get(0).getEntries()) {
                if (e != null && (best == null || Math.abs(toPixels(e.getX(), 0)[0] - px) < Math.abs(toPixels(best.getX(), 0)[0] - px))) best = e;
            }
        }
        if (best == null) {
            highlightValue(null);
            if (selectionListener != null) selectionListener.onNothingSelected();
            return;
        }
        Highlight h = new Highlight(best.getX(), best.getY(), 0);
        highlightValue(h);
        if (selectionListener != null) selectionListener.onValueSelected(best, h);
    }
}
