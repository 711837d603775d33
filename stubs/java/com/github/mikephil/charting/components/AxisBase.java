// Stand-in for the chart library's axis settings: keeps what is set.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Keeps each axis setting as set; setLabelCount takes any count, unlike the library, which clamps
 * it to 2 through 25.
 */
public class AxisBase {
    private float axisMinimum;
    private float axisMaximum;
    private int textColor = Color.BLACK;
    private boolean enabled = true;
    private int labelCount = 6;

    public float getAxisMinimum() { return axisMinimum; }
    public void setAxisMinimum(float min) { axisMinimum = min; }
    public float getAxisMaximum() { return axisMaximum; }
    public void setAxisMaximum(float max) { axisMaximum = max; }
    public int getTextColor() { return textColor; }
    public void setTextColor(int color) { textColor = color; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public int getLabelCount() { return labelCount; }
    public void setLabelCount(int count) { labelCount = count; }
}
