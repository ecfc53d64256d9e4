// Stand-in for the MPAndroidChart API subset used by this app.
package com.github.mikephil.charting.components;

public abstract class AxisBase {
    private boolean drawLabels = true;
    private float granularity = 1f;
    private int textColor = 0xFF000000;

    // The stand-in chart draws no grid, axis line or labels; these change nothing drawn.
    public void setDrawGridLines(boolean enabled) { }
    public void setDrawAxisLine(boolean enabled) { }
    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }
    public boolean isDrawLabelsEnabled() { return drawLabels; }
    public float getGranularity() { return granularity; }
    public void setGranularity(float granularity) { this.granularity = granularity; }
    public int getTextColor() { return textColor; }
    public void setTextColor(int color) { textColor = color; }
}
