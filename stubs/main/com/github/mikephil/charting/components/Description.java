// Stand-in for the MPAndroidChart API subset used by this app.
package com.github.mikephil.charting.components;

public class Description {
    private String text = "";

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
