package ru.fenviro.wifiscan.customviews

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.formatter.IFillFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

/**
 * Fills each network's curve down to the bottom of the left axis (-100 dBm) instead of zero.
 */
class ChanGraphFillFormatter : IFillFormatter {
    override fun getFillLinePosition(dataSet: ILineDataSet, chart: LineChart): Float = chart.axisLeft.axisMinimum
}
