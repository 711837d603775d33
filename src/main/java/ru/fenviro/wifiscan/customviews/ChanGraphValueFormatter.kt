package ru.fenviro.wifiscan.customviews

import com.github.mikephil.charting.formatter.ValueFormatter

/**
 * Writes the label only at the entry whose value is level, so each curve is labelled once; every
 * other entry shows nothing.
 */
class ChanGraphValueFormatter(private val label: String, private val level: Float) : ValueFormatter() {
    override fun getFormattedValue(value: Float): String = if (value == level) label else ""
}
