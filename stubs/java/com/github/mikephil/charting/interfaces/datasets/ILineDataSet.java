// Stand-in for the chart library's line data set interface: what a reader of a data set needs.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public interface ILineDataSet {
    String getLabel();
    List<Entry> getEntries();
    ValueFormatter getValueFormatter();
    IFillFormatter getFillFormatter();
}
