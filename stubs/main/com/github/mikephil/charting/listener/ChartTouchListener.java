// Stand-in for the MPAndroidChart API subset used by this app.
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {
    public enum ChartGesture { NONE, DRAG, SINGLE_TAP }
}
