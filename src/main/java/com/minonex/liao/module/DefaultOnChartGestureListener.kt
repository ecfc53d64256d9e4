/*
 * Funnels chart touch gestures into one overridable hook. Each gesture callback is final and only
 * logs, except scale and translate. Those two pass the chart to onChartViewChange, so subclasses
 * react whenever the visible range moves. The chart is held weakly, so the hook is skipped once
 * the chart has been collected.
 */
package com.minonex.liao.module

import android.util.Log
import android.view.MotionEvent
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener
import java.lang.ref.WeakReference

open class DefaultOnChartGestureListener(chartView: LineChart) : OnChartGestureListener {
    /**
     * A weak reference does not keep the chart view alive, and get() returns null once the chart
     * is gone.
     */
    private val chartReference: WeakReference<LineChart> = WeakReference(chartView)

    final override fun onChartGestureStart(me: MotionEvent?, lastPerformedGesture: ChartTouchListener.ChartGesture?) {
        Log.d("LineChart", "onChartGestureStart")
    }

    final override fun onChartGestureEnd(me: MotionEvent?, lastPerformedGesture: ChartTouchListener.ChartGesture?) {
        Log.d("LineChart", "onChartGestureEnd")
    }

    final override fun onChartLongPressed(me: MotionEvent?) {
        Log.d("LineChart", "onChartLongPressed")
    }

    final override fun onChartDoubleTapped(me: MotionEvent?) {
        Log.d("LineChart", "onChartDoubleTapped")
    }

    final override fun onChartSingleTapped(me: MotionEvent?) {
        Log.d("LineChart", "onChartSingleTapped")
    }

    final override fun onChartFling(me1: MotionEvent?, me2: MotionEvent?, velocityX: Float, velocityY: Float) {
        Log.d("LineChart", "onChartFling")
    }

    final override fun onChartScale(me: MotionEvent?, scaleX: Float, scaleY: Float) {
        Log.d("LineChart", "onChartScale")
        chartReference.get()?.let {
            onChartViewChange(it)
        }
    }

    /**
     * Forwards exactly like onChartScale but writes no log line.
     */
    final override fun onChartTranslate(me: MotionEvent?, dX: Float, dY: Float) {
        chartReference.get()?.let {
            onChartViewChange(it)
        }
    }

    /**
     * Empty by default; override to resync anything that depends on the chart's visible range
     * after a pinch or drag.
     */
    open fun onChartViewChange(chartView: LineChart) {

    }

}
