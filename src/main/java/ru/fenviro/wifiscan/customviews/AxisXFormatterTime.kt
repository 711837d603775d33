package ru.fenviro.wifiscan.customviews

import com.github.mikephil.charting.formatter.ValueFormatter
import kotlin.math.roundToInt

/**
 * Labels the time graph's x axis, whose values are scan periods. The window starts below zero
 * before 20 scans; those periods had no scan and get no label.
 */
class AxisXFormatterTime : ValueFormatter() {
    override fun getFormattedValue(value: Float): String = if (value < 0) "" else value.roundToInt().toString()
}
