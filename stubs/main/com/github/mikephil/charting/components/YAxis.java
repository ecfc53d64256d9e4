// Stand-in for the MPAndroidChart API subset used by this app.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
