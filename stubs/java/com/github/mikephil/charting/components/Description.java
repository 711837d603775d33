// Stand-in for the chart library's description label: keeps its text.
package com.github.mikephil.charting.components;

public class Description {
    private String text = "";

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
