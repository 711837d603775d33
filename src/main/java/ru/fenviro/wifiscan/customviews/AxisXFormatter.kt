package ru.fenviro.wifiscan.customviews

import com.github.mikephil.charting.formatter.ValueFormatter
import kotlin.math.roundToInt

/**
 * Labels the channel graph's x axis, whose values are channel numbers, with those numbers.
 */
class AxisXFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float): String = value.roundToInt().toString()
}
